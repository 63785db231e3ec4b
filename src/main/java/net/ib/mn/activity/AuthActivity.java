/*
 * Runs the sign-in screen. onCreate wires every button to onClick. Email sign-in first validates
 * the form, then gets a push token from GcmUtils, then sends ApiResources.signIn; on success it
 * stores the account with IdolAccount.createAccount and starts StartupActivity. Sign-up,
 * forgot-password and the Kakao extra-info step go through showFragment onto the fragment back
 * stack, and a back-stack listener hides the form while any step is shown. The id lookup asks for
 * a nickname in a dialog and shows the server's answer in FindIdDialogFragment.
 */
package net.ib.mn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.dialog.FindIdDialogFragment;
import net.ib.mn.dialog.ProgressDialogFragment;
import net.ib.mn.fragment.ForgotPasswdFragment;
import net.ib.mn.fragment.KakaoMoreFragment;
import net.ib.mn.fragment.SignupFragment;
import net.ib.mn.gcm.GcmUtils;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Sign-in screen. It also hosts the sign-up (SignupFragment), forgot-password
 * (ForgotPasswdFragment) and extra-info (KakaoMoreFragment) steps over the form, and the id
 * lookup (FindIdDialogFragment). A successful sign-in stores the account and goes back to
 * StartupActivity.
 */
public class AuthActivity extends BaseActivity implements View.OnClickListener {

    /** Sign-up type of an account made with email and password. */
    public static final String DOMAIN_EMAIL = "email";

    private View signinForm;
    private EditText emailInput;
    private EditText passwdInput;
    private Button signinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        getSupportActionBar().setTitle(R.string.title_signin);

        signinForm = findViewById(R.id.auth_signin_form);
        emailInput = (EditText) findViewById(R.id.auth_email);
        passwdInput = (EditText) findViewById(R.id.auth_passwd);
        signinButton = (Button) findViewById(R.id.auth_btn_signin);

        signinButton.setOnClickListener(this);
        findViewById(R.id.auth_btn_signup).setOnClickListener(this);
        findViewById(R.id.auth_btn_forgot_passwd).setOnClickListener(this);
        findViewById(R.id.auth_btn_find_id).setOnClickListener(this);
        findViewById(R.id.auth_btn_kakao).setOnClickListener(this);

        // The form is hidden while a step fragment covers it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateFormVisibility();
            }
        });
        // The listener only fires on later changes, so the first state is set here. After the
        // activity is recreated, the restored back stack may already hold a step that has to cover
        // the form.
        updateFormVisibility();
    }

    private void updateFormVisibility() {
        // For example, opening sign-up makes the count 1 and hides the form; pressing Back pops
        // the step, the count falls to 0 and the form shows again.
        boolean covered = getSupportFragmentManager().getBackStackEntryCount() > 0;
        signinForm.setVisibility(covered ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a step (sign-up, forgot password, extra info) over the sign-in form; Back returns to
     * the form.
     */
    public void showFragment(Fragment fragment, String tag) {
        // replace swaps out any step already in the container. addToBackStack makes Back pop the
        // step, which fires the listener set in onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void showMessage(String message) {
        if (message != null) {
            showAlert(message);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auth_btn_signin:
                if (validateInput()) {
                    // The email is trimmed, just as validateInput checked it. The password is sent
                    // untrimmed, so leading or trailing spaces are part of it.
                    signIn(emailInput.getText().toString().trim(), passwdInput.getText().toString());
                }
                break;
            case R.id.auth_btn_signup:
                showFragment(new SignupFragment(), "signup");
                break;
            case R.id.auth_btn_forgot_passwd:
                showFragment(new ForgotPasswdFragment(), "forgot_passwd");
                break;
            case R.id.auth_btn_find_id:
                askNickname();
                break;
            case R.id.auth_btn_kakao:
                signInWithKakao();
                break;
            default:
                break;
        }
    }

    private boolean validateInput() {
        // Every field is checked even after one fails, so all errors are shown at once.
        boolean valid = true;
        String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.required_field));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.invalid_format_email));
            valid = false;
        }
        if (TextUtils.isEmpty(passwdInput.getText().toString())) {
            passwdInput.setError(getString(R.string.required_field));
            valid = false;
        }
        return valid;
    }

    /**
     * Push token first (it goes with the sign-in), then the sign-in request.
     */
    private void signIn(final String email, final String passwd) {
        // The button stays disabled until the server answers. Both the success and the error
        // listener turn it back on, which keeps a second tap from sending a second request.
        signinButton.setEnabled(false);
        ProgressDialogFragment.showWithResource(this, "signin", R.string.wait_signin);
        GcmUtils.registerToken(this, new SignupFragment.OnRegistered() {
            @Override
            public void onRegistered(final String token) {
                // The registration callback is not bound to a thread, so requestSignIn is moved
                // onto the UI thread. It touches views and dialogs there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestSignIn(email, passwd, token);
                    }
                });
            }
        });
    }

    private void requestSignIn(final String email, final String passwd, String token) {
        // The server keeps the password hashed, the same hash the account's token is.
        ApiResources.signIn(this, DOMAIN_EMAIL, email, Util.hashPassword(passwd), token,
                new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        ProgressDialogFragment.dismissAll(AuthActivity.this);
                        signinButton.setEnabled(true);
                        if (response.optBoolean("success")) {
                            // The plain password is passed on because createAccount hashes it
                            // itself for DOMAIN_EMAIL. The stored token then equals the hash sent
                            // above; hashing it here would store a double hash.
                            IdolAccount.createAccount(AuthActivity.this, email, passwd, DOMAIN_EMAIL);
                            setResult(Activity.RESULT_OK);
                            startActivity(StartupActivity.createIntent(AuthActivity.this));
                            // finish removes the sign-in screen, so Back from StartupActivity does
                            // not return to it.
                            finish();
                        } else {
                            // null: ErrorControl has already sent the app back to its start.
                            String message = ErrorControl.getErrorMessage(AuthActivity.this, response);
                            if (message != null) {
                                // The server says why (unknown email, wrong password ...).
                                String reason = response.optString("msg");
                                // A blank or missing "msg" falls back to the generic message from
                                // ErrorControl.
                                showMessage(TextUtils.isEmpty(reason) ? message : reason);
                            }
                        }
                    }
                },
                new RobustErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        ProgressDialogFragment.dismissAll(AuthActivity.this);
                        signinButton.setEnabled(true);
                        showMessage(getString(R.string.error_abnormal_exception));
                        // Debug builds also show the technical message after the generic one.
                        // showMessage skips it when it is null.
                        if (Util.isDebug()) {
                            showMessage(message);
                        }
                    }
                });
    }

    /**
     * Kakao sign-in needs an open Kakao session; the extra-info step (KakaoMoreFragment) follows
     * it with the Kakao user's id (as an "@kakao.com" email), nickname and picture, and the
     * session's access token as the password. Without a session or user the sign-in fails here.
     */
    private void signInWithKakao() {
        Session session = Session.getCurrentSession();
        if (!session.isOpened()) {
            Toast.makeText(this, R.string.kakao_signin_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The access token is read before the asynchronous profile request, so the step receives
        // the token of the session that was checked as open.
        final String accessToken = session.getAccessToken();
        UserManagement.requestMe(new MeResponseCallback() {
            @Override
            public void onSuccess(UserProfile userProfile) {
                showFragment(KakaoMoreFragment.newInstance(userProfile.getId() + "@kakao.com",
                        userProfile.getNickname(), accessToken, userProfile.getProfileImagePath()), "kakao_more");
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                // A closed session and a user who has not signed up both end in onFailure and show
                // the same toast as any other failure.
                onFailure(errorResult);
            }

            @Override
            public void onNotSignedUp() {
                onFailure(null);
            }

            @Override
            public void onFailure(ErrorResult errorResult) {
                Toast.makeText(AuthActivity.this, R.string.kakao_signin_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Id lookup: the nickname of the account is asked, the server answers with its email.
     */
    private void askNickname() {
        final EditText nicknameInput = new EditText(this);
        nicknameInput.setHint(R.string.hint_find_id_nickname);
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(R.string.title_find_id)
                .setView(nicknameInput)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nickname = nicknameInput.getText().toString().trim();
                        // An empty nickname sends no request, but the dialog still closes.
                        if (!nickname.isEmpty()) {
                            findId(nickname);
                        }
                    }
                })
                .show();
    }

    private void findId(String nickname) {
        ApiResources.findId(this, nickname,
                new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A failed lookup shows the dialog's own "not found" form.
                        String email = response.optBoolean("success") ? response.optString("email") : null;
                        FindIdDialogFragment.newInstance(email).show(getSupportFragmentManager(), "find_id");
                    }
                },
                new RobustErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        // Network errors get only the generic message here, not the detail given
                        // to the listener.
                        showMessage(getString(R.string.error_abnormal_exception));
                    }
                });
    }
}
