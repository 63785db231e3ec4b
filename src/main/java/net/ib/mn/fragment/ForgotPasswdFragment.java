/*
 * Lets a user request a password-reset email by entering an email and a name. onCreateView
 * inflates the layout. onViewCreated binds the inputs, the confirm button and the error icon.
 * onActivityCreated swaps the action bar title, and onDetach restores the title saved in
 * previousTitle. Tapping confirm runs requestPasswordReset, which checks only the email locally,
 * calls ApiResources.forgotPassword and reports the outcome in a dialog or a toast.
 */
package net.ib.mn.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.activity.BaseActivity;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 비밀번호를 까먹었을 때 이메일을 받기 위한 프래그먼트
 */
public class ForgotPasswdFragment extends BaseFragment implements View.OnClickListener{

    private EditText emailInput;
    private EditText nameInput;
    private Button confirmButton;
    /**
     * Drawn beside the email field when validation fails; validateEmail passes it to setError
     * together with the message.
     */
    private Drawable errorIcon;
    /**
     * Action bar title captured in onActivityCreated before this screen replaces it, so onDetach
     * can put it back.
     */
    private CharSequence previousTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_passwd, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar ab = ((BaseActivity)getActivity()).getSupportActionBar();
        previousTitle = ab.getTitle();
        ab.setTitle(R.string.title_forgot_passwd);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailInput = (EditText)view.findViewById(R.id.input_email);
        nameInput = (EditText)view.findViewById(R.id.input_name);
        confirmButton = (Button)view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);

        errorIcon = getResources().getDrawable(R.drawable.join_disapproval);
        // setError with a drawable draws it at the bounds it already has, so the bounds are sized
        // once here to the icon's natural size; without this the icon would have empty bounds.
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
    }

    @Override
    public void onDetach() {
        // Puts back the title captured in onActivityCreated, undoing the title change this screen
        // made.
        super.onDetach();
        ((BaseActivity)getActivity()).getSupportActionBar().setTitle(previousTitle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the confirm button registers this fragment as its click listener; any other id
            // falls to the default branch and does nothing.
            case R.id.btn_confirm:
                requestPasswordReset();
                break;
            default:
                break;
        }
    }

    private void requestPasswordReset() {
        // Only the email is checked before sending; the name goes to the server exactly as typed,
        // even when it is empty.
        if (!validateEmail()) {
            return;
        }

        String email = emailInput.getText().toString();
        String name = nameInput.getText().toString();

        ApiResources.forgotPassword(getActivity(), email, name,
                // 성공시
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(final JSONObject response) {
                        // A response whose success flag is false is shown as the message
                        // ErrorControl builds from it, and the early return keeps the "mail sent"
                        // dialog from appearing. If reading the flag throws JSONException, the
                        // trace is printed and control falls through to the "mail sent" dialog.
                        try {
                            // 실패한 경우
                            if (!response.getBoolean("success")) {
                                String errorMsg = ErrorControl.getErrorMessage(ForgotPasswdFragment.this.getActivity(), response);
                                new AlertDialog.Builder(new ContextThemeWrapper(ForgotPasswdFragment.this.getActivity(), R.style.AlertDialogCustom))
                                        .setMessage(errorMsg)
                                        .setPositiveButton(R.string.confirm, null)
                                        .show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 전송 완료 메시지 출력.
                        new AlertDialog.Builder(new ContextThemeWrapper(ForgotPasswdFragment.this.getActivity(), R.style.AlertDialogCustom))
                                .setMessage(R.string.sent_find_pw_mail)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming the sent notice leaves this screen through
                                        // the activity's normal back handling.
                                        getActivity().onBackPressed();
                                    }
                                })
                                .show();
                    }
                },
                // 에러날 때
                new RobustErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error, String errorString) {
                        // Every transport error shows the same generic toast; the detailed
                        // errorString appears only when Util.isDebug is true.
                        Toast.makeText(ForgotPasswdFragment.this.getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebug()) { ForgotPasswdFragment.this.showMessage(errorString); }
                    }
                });

    }

    /**
     * Returns false and marks the field for empty text or text that Patterns.EMAIL_ADDRESS rejects
     * (for example "user@" has no domain and fails). For valid text it returns true, clears the
     * error and removes any compound drawables, which also removes the error icon from the field.
     */
    private boolean validateEmail() {
        boolean isValid = true;
        String email = emailInput.getText().toString();
        if(TextUtils.isEmpty(email)){
            isValid = false;
            emailInput.setError(getString(R.string.required_field), errorIcon);
        } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            isValid = false;
            emailInput.setError(getString(R.string.invalid_format_email), errorIcon);
        } else {
            emailInput.setError(null);
            emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        return isValid;
    }

}
