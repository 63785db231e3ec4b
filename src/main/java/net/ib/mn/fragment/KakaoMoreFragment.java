package net.ib.mn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.kakao.auth.Session;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.AuthActivity;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.activity.StartupActivity;
import net.ib.mn.dialog.ProgressDialogFragment;
import net.ib.mn.gcm.GcmUtils;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Extra-info step of a social-account signup. It collects a nickname and an optional recommender,
 * then runs push-token registration, sign-up, sign-in, local account creation and profile-image
 * upload, and ends at StartupActivity.
 */
public class KakaoMoreFragment extends BaseFragment implements View.OnClickListener {

    public String loginType;
    private EditText nicknameInput;
    private EditText recommenderInput;
    private Button signupButton;
    private Drawable approvalIcon;
    private Drawable disapprovalIcon;
    private CharSequence savedTitle;
    private String email;
    private String passwd;
    private String name;
    private String profileUrl;

    /**
     * The values travel in the arguments Bundle so they survive fragment re-creation. The four
     * keys must match the ones loadArguments reads.
     */
    public static KakaoMoreFragment newInstance(
            String email, String name, String passwd, String profileUrl) {
        KakaoMoreFragment fragment = new KakaoMoreFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("name", name);
        args.putString("passwd", passwd);
        args.putString("profileUrl", profileUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onViewCreated, so the fields are filled before name prefills the nickname box.
     */
    private void loadArguments() {
        email = getArguments().getString("email");
        name = getArguments().getString("name");
        passwd = getArguments().getString("passwd");
        profileUrl = getArguments().getString("profileUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kakao_more, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nicknameInput = (EditText) view.findViewById(R.id.input_nickname);
        recommenderInput = (EditText) view.findViewById(R.id.input_recommender);
        signupButton = (Button) view.findViewById(R.id.btn_signup);

        // setError(CharSequence, Drawable) and setCompoundDrawables draw a drawable at its
        // existing bounds, so both icons get their intrinsic size here once, before either is
        // used.
        approvalIcon = getResources().getDrawable(R.drawable.join_approval);
        approvalIcon.setBounds(0, 0, approvalIcon.getIntrinsicWidth(),
                approvalIcon.getIntrinsicHeight());
        disapprovalIcon = getResources().getDrawable(R.drawable.join_disapproval);
        disapprovalIcon.setBounds(0, 0, disapprovalIcon.getIntrinsicWidth(),
                disapprovalIcon.getIntrinsicHeight());

        signupButton.setOnClickListener(this);
        // The nickname is checked only when focus leaves the box. An empty value is flagged
        // locally and never sent to validateField.
        nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                String str = nicknameInput.getText().toString();
                boolean valid = true;
                if (TextUtils.isEmpty(str)) {
                    valid = false;
                    nicknameInput.setError(getString(R.string.required_field), disapprovalIcon);
                }
                if (valid) {
                    validateField("nickname", str, nicknameInput);
                }
            }
        });

        // The recommender is optional, so an empty value is skipped. A value equal to the nickname
        // after trimming, such as " bob" against "bob ", is rejected locally without a server
        // call.
        recommenderInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) return;
                String str = recommenderInput.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    if (str.trim().equals(nicknameInput.getText().toString().trim())) {
                        recommenderInput.setError(
                                getString(R.string.msg_no_enter_self), disapprovalIcon);
                    } else {
                        validateField("recommender", str, recommenderInput);
                    }
                }
            }
        });

        loadArguments();
        nicknameInput.setText(name);
        // Puts the cursor after the prefilled name.
        nicknameInput.setSelection(nicknameInput.length());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity. The current title is kept so onDetach can put it back.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        savedTitle = actionBar.getTitle();
        actionBar.setTitle(R.string.title_info_more);
    }

    @Override
    public void onDetach() {
        // Restores the title and closes the current Kakao session on every detach, whether signup
        // finished or not.
        super.onDetach();
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(savedTitle);
        Session session = Session.getCurrentSession();
        session.close();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_signup:
                if (validateInput()) {
                    // Disables the button for 3000 ms to absorb repeated taps. The timer
                    // re-enables it whatever the request outcome, and any exception thrown while
                    // re-enabling is swallowed.
                    view.setEnabled(false);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setEnabled(true);
                            } catch (Exception e) {
                            }
                        }
                    }, 3000);
                    // The progress shown here is closed by Util.closeProgress in either signUp
                    // callback.
                    Util.showProgress(getActivity());
                    GcmUtils.registerToken(getBaseActivity(), onRegisteredListener);
                }
                break;
        }
    }

    /**
     * Signup starts only after GcmUtils hands back a token, which is then sent with the sign-up
     * request.
     */
    SignupFragment.OnRegistered onRegisteredListener = new SignupFragment.OnRegistered() {
        @Override
        public void onRegistered(String token) {
            registerUser(token);
        }
    };

    /**
     * Asks the server whether value is acceptable for field ("nickname" or "recommender").
     * Acceptance clears the error and shows the approval icon. A rejection or a network error
     * shows the disapproval icon with a message, and debug builds also show the raw error.
     */
    private void validateField(final String field, final String value, final EditText view) {
        RobustListener listener = new RobustListener(getBaseActivity(), this) {
            @Override
            public void onSuccess(JSONObject response) {
                Util.log("KakaoMoreFragment " + response.toString());
                if (response.optBoolean("success")) {
                    view.setError(null);
                    view.setCompoundDrawables(null, null, approvalIcon, null);
                } else {
                    String message = ErrorControl.getErrorMessage(getActivity(), response);
                    view.setError(message, disapprovalIcon);
                }
            }
        };
        RobustErrorListener errorListener = new RobustErrorListener(getBaseActivity(), this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                view.setError(getString(R.string.error_abnormal_exception), disapprovalIcon);
                if(Util.isDebug()) {
                    showMessage(message);
                }
            }
        };
        ApiResources.validateSignup(getActivity(), field, value, listener, errorListener);
    }

    private void registerUser(final String token) {
        String recommender = recommenderInput.getText().toString();
        if (recommender == null) {
            recommender = "";
        }
        if (email.endsWith("@kakao.com")) {
            loginType = "kakao";
        } else if (email.endsWith("@line.com")) {
            loginType = "line";
        }
        ApiResources.signUp(
                getActivity(),
                loginType,
                email,
                passwd,
                nicknameInput.getText().toString(),
                recommender,
                token,
                "N",
                deviceId,
                new RobustListener(getBaseActivity()) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Util.closeProgress();
                        // On success the steps run strictly in order: signIn, then createAccount,
                        // then onDone uploads the image to resource_uri. StartupActivity opens
                        // from the upload's callback, whether the upload succeeds or fails.
                        if (response.optBoolean("success")) {
                            final String resourceUri = response.optString("resource_uri");
                            final Runnable onDone = new Runnable() {
                                @Override
                                public void run() {
                                    uploadProfile(resourceUri, new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().setResult(Activity.RESULT_OK);
                                            Intent intent = StartupActivity.createIntent(getActivity());
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    });
                                }
                            };
                            signIn(email, passwd, token, onDone);
                        } else {
                            int gcode = response.optInt("gcode");
                            String message = ErrorControl.getErrorMessage(getActivity(), response);
                            // Code 1011 puts the message on the nickname box and 1012 on the
                            // recommender box. Anything else becomes a toast.
                            switch (gcode) {
                                case 1011:
                                    nicknameInput.setError(message, disapprovalIcon);
                                    break;
                                case 1012:
                                    recommenderInput.setError(message, disapprovalIcon);
                                    break;
                                default:
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
                                            .show();
                                    if(Util.isDebug()) {
                                        showMessage(response.optString("msg"));
                                    }
                                    break;
                            }
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        Util.closeProgress();
                        Toast.makeText(getActivity(), R.string.error_abnormal_exception,
                                Toast.LENGTH_SHORT).show();
                        if(Util.isDebug()) {
                            ((AuthActivity)getBaseActivity()).showMessage(message);
                        }
                    }
                });
    }

    /**
     * Shows the "signin" dialog. A failed or rejected sign-in dismisses it; a successful one
     * leaves it up while createAccount continues.
     */
    public void signIn(final String email, final String passwd, String token, final Runnable onDone) {
        ProgressDialogFragment.showWithResource(getBaseActivity(), "signin", R.string.wait_signin);
        ApiResources.signIn(
                getBaseActivity(),
                loginType,
                email,
                passwd,
                token,
                new RobustListener(getBaseActivity()) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            createAccount(email, passwd, onDone);
                        } else {
                            ProgressDialogFragment.dismissAll(getBaseActivity());
                            String message = ErrorControl.getErrorMessage(getActivity(), response);
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        ProgressDialogFragment.dismissAll(getBaseActivity());
                        Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if(Util.isDebug()) {
                            showMessage(message);
                        }
                    }
                }
        );
    }

    /**
     * Saves the password and creates the local account under the current loginType. A null onDone
     * sets RESULT_OK and finishes the host; otherwise onDone decides what happens next.
     */
    public void createAccount(final String email, String password, Runnable onDone) {
        ProgressDialogFragment.showWithResource(getBaseActivity(), "userinfo", R.string.wait_userinfo);
        Util.savePassword(password);
        IdolAccount.createAccount(getBaseActivity(), email, password, loginType);
        if (onDone == null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            onDone.run();
        }
    }

    /**
     * Sends profileUrl for resourceUri. done runs from the success callback; errors are logged
     * and then done runs as well.
     */
    private void uploadProfile(String resourceUri, final Runnable done) {
        ApiResources.updateImageUrl(getBaseActivity(), resourceUri, profileUrl,
                new RobustListener(getBaseActivity()) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        done.run();
                    }
                },
                new RobustErrorListener(getBaseActivity()) {
                    @Override
                    protected boolean onNoConnectionError(VolleyError error) {
                        done.run();
                        return true;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        Util.log("TEST" + message);
                        done.run();
                    }
                }
        );
    }

    /**
     * The same local checks as the focus listeners, run at tap time. An empty nickname returns
     * false before the recommender is looked at, and an empty recommender passes.
     */
    private boolean validateInput() {
        String nickname = nicknameInput.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            nicknameInput.setError(getString(R.string.required_field), disapprovalIcon);
            return false;
        }
        boolean valid = true;
        String recommender = recommenderInput.getText().toString();
        if (!TextUtils.isEmpty(recommender)) {
            if (recommender.trim().equals(nickname.trim())) {
                valid = false;
                recommenderInput.setError(getString(R.string.msg_no_enter_self), disapprovalIcon);
            }
        }
        return valid;
    }
}
