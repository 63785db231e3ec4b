/*
 * Collects email, password, confirmation, nickname and an optional recommender, checks them
 * locally, then drives a chain of server calls. A tap on the button runs validateInput, locks the
 * button for three seconds, shows a progress indicator and asks GcmUtils for a token. The token
 * callback posts registerUser to the UI thread; its success calls signIn, and sign-in's success
 * stores the account and opens StartupActivity. Leaving the email or nickname field runs the local
 * check and, only if that passes, validateField. The views and the two icons are set in
 * onViewCreated and used by every later step.
 */
package net.ib.mn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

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
 * Sign-up with email and password, hosted by AuthActivity. Email and nickname are checked with the
 * server when focus leaves them; the sign-up itself runs push-token registration, sign-up,
 * sign-in and local account creation, and ends at StartupActivity.
 */
public class SignupFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Receives the push token that goes with a sign-up or sign-in (see GcmUtils).
     */
    public interface OnRegistered {
        void onRegistered(String token);
    }

    /**
     * Bound in onViewCreated; every later method dereferences them, so none of them may run before
     * the view exists.
     */
    private EditText emailInput;
    private EditText passwdInput;
    private EditText passwdConfirmInput;
    private EditText nicknameInput;
    private EditText recommenderInput;
    private Button signupButton;
    /**
     * Both icons are used as error icons, and approvalIcon is also used as the right-hand compound
     * drawable; onViewCreated sets their bounds before any use.
     */
    private Drawable approvalIcon;
    private Drawable disapprovalIcon;
    /**
     * The action bar title found before this fragment replaced it; onDetach puts it back.
     */
    private CharSequence savedTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailInput = (EditText) view.findViewById(R.id.input_email);
        passwdInput = (EditText) view.findViewById(R.id.input_passwd);
        passwdConfirmInput = (EditText) view.findViewById(R.id.input_passwd_confirm);
        nicknameInput = (EditText) view.findViewById(R.id.input_nickname);
        recommenderInput = (EditText) view.findViewById(R.id.input_recommender);
        signupButton = (Button) view.findViewById(R.id.btn_signup);

        // setError(CharSequence, Drawable) and setCompoundDrawables draw an icon at its own
        // bounds, so without setBounds the icons would have zero size and not show.
        approvalIcon = getResources().getDrawable(R.drawable.join_approval);
        approvalIcon.setBounds(0, 0, approvalIcon.getIntrinsicWidth(), approvalIcon.getIntrinsicHeight());
        disapprovalIcon = getResources().getDrawable(R.drawable.join_disapproval);
        disapprovalIcon.setBounds(0, 0, disapprovalIcon.getIntrinsicWidth(), disapprovalIcon.getIntrinsicHeight());

        signupButton.setOnClickListener(this);

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when focus leaves the field and only after the local check passes, so
                // the server is never asked about an empty or malformed email; a failed local
                // check leaves its own error on the field.
                if (!hasFocus && checkEmail()) {
                    validateField("email", emailInput.getText().toString().trim(), emailInput);
                }
            }
        });
        nicknameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && checkNickname()) {
                    // The nickname is sent untrimmed, as registerUser also sends it, while the
                    // email is trimmed in both places.
                    validateField("nickname", nicknameInput.getText().toString(), nicknameInput);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        savedTitle = actionBar.getTitle();
        actionBar.setTitle(R.string.title_signup);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(savedTitle);
    }

    @Override
    public void onClick(final View view) {
        // Only the sign-up button is handled; when validateInput fails it has already put its
        // errors on the fields, so nothing else happens.
        if (view.getId() != R.id.btn_signup || !validateInput()) {
            return;
        }
        // Blocks repeat taps for 3000 ms; the button is enabled again after that time whether or
        // not the requests have finished.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 3000);
        // registerUser's listeners close this, on success, on refusal and on error.
        Util.showProgress(getActivity());
        GcmUtils.registerToken(getBaseActivity(), new OnRegistered() {
            @Override
            public void onRegistered(final String token) {
                // The token may arrive after the fragment has left its activity; getActivity() is
                // then null and the chain stops here.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // registerUser reads the EditTexts, so it is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerUser(token);
                    }
                });
            }
        });
    }

    /**
     * Asks the server whether value is acceptable for field ("email" or "nickname").
     */
    private void validateField(String field, String value, final EditText view) {
        ApiResources.validateSignup(getActivity(), field, value,
                new RobustListener(getBaseActivity(), this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Approval clears the error and puts the approval icon to the right of the
                        // text; a refusal shows the server's message with the disapproval icon.
                        if (response.optBoolean("success")) {
                            view.setError(null);
                            view.setCompoundDrawables(null, null, approvalIcon, null);
                        } else {
                            view.setError(ErrorControl.getErrorMessage(getActivity(), response), disapprovalIcon);
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity(), this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        // A failed request is reported as the generic error on that same field
                        // rather than as a message dialog.
                        view.setError(getString(R.string.error_abnormal_exception), disapprovalIcon);
                    }
                });
    }

    private void registerUser(final String token) {
        // Email and recommender are trimmed, while password and nickname go as typed; signIn later
        // receives the same plain password and hashes it itself.
        final String email = emailInput.getText().toString().trim();
        final String passwd = passwdInput.getText().toString();
        String recommender = recommenderInput.getText().toString().trim();
        // The server keeps the password hashed, the same hash the account's token is.
        ApiResources.signUp(getActivity(), AuthActivity.DOMAIN_EMAIL, email, Util.hashPassword(passwd),
                nicknameInput.getText().toString(), recommender, token, "N", deviceId,
                new RobustListener(getBaseActivity()) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Closed before either branch, since signIn shows its own dialog and a
                        // refusal needs none.
                        Util.closeProgress();
                        if (response.optBoolean("success")) {
                            signIn(email, passwd, token);
                            return;
                        }
                        String message = ErrorControl.getErrorMessage(getActivity(), response);
                        // Code 1011 is about the nickname, 1012 about the recommender; any other
                        // refusal is shown as a message.
                        switch (response.optInt("gcode")) {
                            case 1011:
                                nicknameInput.setError(message, disapprovalIcon);
                                break;
                            case 1012:
                                recommenderInput.setError(message, disapprovalIcon);
                                break;
                            default:
                                showMessage(message);
                                break;
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        Util.closeProgress();
                        showMessage(getString(R.string.error_abnormal_exception));
                    }
                });
    }

    private void signIn(final String email, final String passwd, String token) {
        // Tagged "signin" and removed with dismissAll in both listeners, whether sign-in succeeds,
        // is refused or fails.
        ProgressDialogFragment.showWithResource(getBaseActivity(), "signin", R.string.wait_signin);
        ApiResources.signIn(getBaseActivity(), AuthActivity.DOMAIN_EMAIL, email, Util.hashPassword(passwd), token,
                new RobustListener(getBaseActivity()) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        ProgressDialogFragment.dismissAll(getBaseActivity());
                        if (response.optBoolean("success")) {
                            // The local account gets the plain password, not the hash sent to the
                            // server.
                            IdolAccount.createAccount(getBaseActivity(), email, passwd, AuthActivity.DOMAIN_EMAIL);
                            // RESULT_OK goes to whatever started the hosting activity, which
                            // finishes right after starting StartupActivity, so back does not
                            // return to sign-up.
                            getActivity().setResult(Activity.RESULT_OK);
                            Intent intent = StartupActivity.createIntent(getActivity());
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            showMessage(ErrorControl.getErrorMessage(getActivity(), response));
                        }
                    }
                },
                new RobustErrorListener(getBaseActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        ProgressDialogFragment.dismissAll(getBaseActivity());
                        showMessage(getString(R.string.error_abnormal_exception));
                    }
                });
    }

    private boolean checkEmail() {
        String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.required_field), disapprovalIcon);
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.invalid_format_email), disapprovalIcon);
            return false;
        }
        return true;
    }

    private boolean checkNickname() {
        // Only emptiness is checked and the text is not trimmed, so a nickname of spaces passes
        // here and is left to the server.
        if (TextUtils.isEmpty(nicknameInput.getText().toString())) {
            nicknameInput.setError(getString(R.string.required_field), disapprovalIcon);
            return false;
        }
        return true;
    }

    /**
     * Every field is checked, so each wrong one shows its error at once.
     */
    private boolean validateInput() {
        boolean valid = checkEmail();
        String passwd = passwdInput.getText().toString();
        if (TextUtils.isEmpty(passwd)) {
            passwdInput.setError(getString(R.string.required_field), disapprovalIcon);
            valid = false;
        } else if (passwd.length() < 6) {
            passwdInput.setError(getString(R.string.too_short_passwd), disapprovalIcon);
            valid = false;
        }
        // Checked even when the password itself failed; two empty fields are equal, so then only
        // the password field shows an error.
        if (!passwd.equals(passwdConfirmInput.getText().toString())) {
            passwdConfirmInput.setError(getString(R.string.passwd_confirm_not_match), disapprovalIcon);
            valid = false;
        }
        // checkNickname() comes first so that it always runs and shows its error; written as valid
        // && checkNickname(), it would be skipped once valid is false.
        valid = checkNickname() && valid;
        String recommender = recommenderInput.getText().toString().trim();
        // Both sides are trimmed and an empty recommender is allowed; nickname "kim " with
        // recommender "kim" is refused as self-recommendation.
        if (!recommender.isEmpty() && recommender.equals(nicknameInput.getText().toString().trim())) {
            recommenderInput.setError(getString(R.string.msg_no_enter_self), disapprovalIcon);
            valid = false;
        }
        return valid;
    }
}
