/*
 * Changes the account password after local checks. validatePasswd hashes the typed current
 * password with Util.hashPassword and compares it to the token stored in IdolAccount; it also
 * requires a new password of at least six characters and an identical confirmation, marking every
 * failing field at once. requestPasswordChange uses the submit button's enabled state as an
 * in-flight flag and sends the new password with ApiResources.changePassword. On success it stores
 * the password's hash as the account token, so later local checks compare against the new
 * password.
 */
package net.ib.mn.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Activity to change password
 */
public class ChangePasswdActivity extends BaseActivity implements View.OnClickListener {

    private EditText currentPasswdInput;
    private EditText newPasswdInput;
    private EditText confirmPasswdInput;
    private Button submitButton;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ChangePasswdActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_paswd);

        currentPasswdInput = (EditText) findViewById(R.id.input_passwd);
        newPasswdInput = (EditText) findViewById(R.id.input_new_passwd);
        confirmPasswdInput = (EditText) findViewById(R.id.input_new_passwd_confirm);
        submitButton = (Button) findViewById(R.id.btn_submit);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_change_passwd);

        submitButton.setOnClickListener(this);
    }

    /**
     * Every click goes to requestPasswordChange whatever the view; the submit button is the only
     * view that registers this listener.
     */
    @Override
    public void onClick(View v) {
        requestPasswordChange();
    }

    /**
     * Checks all three fields without stopping at the first failure, so each field shows its own
     * error; a passing field has its error and icons cleared.
     */
    private boolean validatePasswd() {
        boolean isValid = true;
        // Check current passwd
        String currentPasswd = currentPasswdInput.getText().toString();
        String currentPasswdHash = Util.hashPassword(currentPasswd);
        if (TextUtils.isEmpty(currentPasswd)) {
            currentPasswdInput.setError(getString(R.string.required_field));
            isValid = false;
        } else {
            // The current password is verified locally, without a request, against the hash saved
            // as the account token.
            if (currentPasswdHash.equals(IdolAccount.getAccount(this).getToken())) {
                currentPasswdInput.setError(null);
                currentPasswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                currentPasswdInput.setError(getString(R.string.passwd_not_match));
                isValid = false;
            }
        }

        // Check if new passwd has been input.
        String newPasswd = newPasswdInput.getText().toString();
        if (TextUtils.isEmpty(newPasswd)) {
            newPasswdInput.setError(getString(R.string.required_field));
            isValid = false;
        } else {
            // The length counts characters of the untrimmed text: "abc12" (5) fails with
            // too_short_passwd, while "abc123" (6) passes.
            if (newPasswd.length() >= 6) {
                newPasswdInput.setError(null);
                newPasswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                newPasswdInput.setError(getString(R.string.too_short_passwd));
                isValid = false;
            }
        }

        // Check if confirmation passwd has been input.
        String confirmPasswd = confirmPasswdInput.getText().toString();
        if (TextUtils.isEmpty(confirmPasswd)) {
            confirmPasswdInput.setError(getString(R.string.required_field));
            isValid = false;
        } else {
            // Exact, case-sensitive comparison with the new password and no trimming, so a
            // trailing space makes the two differ.
            if (newPasswd.equals(confirmPasswd)) {
                confirmPasswdInput.setError(null);
                confirmPasswdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                confirmPasswdInput.setError(getString(R.string.passwd_confirm_not_match));
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * The disabled button marks a request in flight: a second click returns early, and every exit
     * path (invalid input, success, server failure, request error) enables it again.
     */
    private void requestPasswordChange() {
        //버튼 disable
        //버튼에 대해서 혹시모를 상황을 대비해서 동기화..
        synchronized(this) {
            if(!submitButton.isEnabled()) {
                return;
            }else{
                submitButton.setEnabled(false);
            }
        }
        boolean isValid = validatePasswd();

        if (!isValid) {
            submitButton.setEnabled(true);
            return;
        }

        final String newPasswd = newPasswdInput.getText().toString();
        // Hashed before the request so the success handler can store the hash as the new token;
        // the server receives the plain new password.
        final String hashed = Util.hashPassword(newPasswd);
        ApiResources.changePassword(ChangePasswdActivity.this, newPasswd, new RobustListener(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            // Updating the token keeps validatePasswd matched to the server, so on
                            // the next change the new password is accepted as the current one.
                            IdolAccount.getAccount(ChangePasswdActivity.this).setToken(ChangePasswdActivity.this, hashed);
                            new AlertDialog.Builder(new ContextThemeWrapper(ChangePasswdActivity.this, R.style.AlertDialogCustom))
                                    .setMessage(getString(R.string.applied))
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ChangePasswdActivity.this.finish();
                                        }
                                    })
                                    .show();
                            submitButton.setEnabled(true); //요청 완료
                        } else {
                            String errorMessage = ErrorControl.getErrorMessage(ChangePasswdActivity.this, response);
                            Toast.makeText(ChangePasswdActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            submitButton.setEnabled(true); //요청 완료
                        }
                    }
                }, new RobustErrorListener(this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String msg) {
                        Toast.makeText(ChangePasswdActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                        if (Util.isDebugMode()) {
                            showAlert(msg);
                        }
                        submitButton.setEnabled(true); //요청 완료
                    }
                });
    }
}
