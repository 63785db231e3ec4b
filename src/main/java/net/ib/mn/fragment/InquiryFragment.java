/*
 * Lets the user type an inquiry and send it to the server, with the device model, OS release and
 * app version appended to the text. A blank input is rejected with a field error before any
 * request is made. If the response's success flag is true, the field is cleared and a confirmation
 * shown; any other response shows a server-derived error toast. A request error shows a generic
 * toast, plus the error code in debug mode. When the page stops being visible, the soft keyboard
 * is dismissed.
 */
package net.ib.mn.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * 문의사항 페이지
 */
public class InquiryFragment extends BaseFragment implements View.OnClickListener {

    private EditText inputText;
    private Button submitButton;

    public static InquiryFragment newInstance() {
        InquiryFragment fragment = new InquiryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inquiry, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputText = (EditText) view.findViewById(R.id.input);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Blank text stops here with an inline error, so no request is sent.
        if(TextUtils.isEmpty(inputText.getText())) {
            inputText.setError(getString(R.string.required_field));
            return;
        }

        // A blank line separates the user's text from the device line, e.g. "hello" becomes
        // "hello", an empty line, then MODEL/RELEASE/v followed by the app_version string.
        String content =
                inputText.getText().toString()
                        + "\n\n" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/v" + getString(R.string.app_version)
        ;

        ApiResources.doInquiry(getActivity(), content, new RobustListener(getBaseActivity(), this) {

            @Override
            public void onSuccess(JSONObject response) {
                // A missing success field counts as false and takes the error branch.
                if(response.optBoolean("success")) {
                    inputText.setText("");
                    InquiryFragment.this.showMessage(getString(R.string.registered));
                } else {
                    String errMessage = ErrorControl.getErrorMessage(getActivity(), response);
                    Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
                }

            }
        }, new RobustErrorListener(getBaseActivity(), this) {

            @Override
            public void onErrorResponse(VolleyError error, String code) {
                Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if(Util.isDebugMode()) {
                    InquiryFragment.this.showMessage(code);
                }
            }
        });
    }


    @Override
    protected void onUserVisibilityChanged(boolean isVisibleToUser) {
        // Hides the keyboard before the base class handles the change; it uses the input field's
        // window token, which onViewCreated must already have set.
        if(isVisibleToUser == false) {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
        super.onUserVisibilityChanged(isVisibleToUser);
    }
}
