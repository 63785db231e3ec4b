/*
 * Guards account deletion behind a six-character code that the user must retype. onCreate builds
 * the screen through unregisterCurrentActivity, which creates the code, shows it and watches the
 * input field. The watcher keeps captchaMatched and the delete button's enabled state in step with
 * whether the typed text equals the code, and onClick checks the same flag before sending the
 * delete request. On success, dismissing the dialog wipes the local account and user data, starts
 * StartupActivity and finishes both this and the held activity; failures show a toast.
 */
package net.ib.mn.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.app.activity.ActivityHolder;
import com.exodus.myloveidol.R;

import java.util.Random;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener {
    private EditText captchaInput;
    private TextView captchaText;
    private Button deleteButton;

    /**
     * Generated once per onCreate, so a recreated activity shows and expects a new code.
     */
    private String captchaCode;
    /**
     * Starts false, so the delete button is disabled until the typed text matches.
     */
    private boolean captchaMatched = false;
    private Drawable disapprovalIcon;
    private Drawable approvalIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        getSupportActionBar().setTitle(R.string.setting_menu06);
        unregisterCurrentActivity();
    }

    protected void unregisterCurrentActivity() {

        // set error icon
        approvalIcon = getResources().getDrawable(R.drawable.join_approval);
        // setCompoundDrawables draws with the bounds as given, so each icon is sized once here and
        // then reused on every keystroke.
        approvalIcon.setBounds(0, 0, approvalIcon.getIntrinsicWidth(), approvalIcon.getIntrinsicHeight());
        disapprovalIcon = getResources().getDrawable(R.drawable.join_disapproval);
        disapprovalIcon.setBounds(0, 0, disapprovalIcon.getIntrinsicWidth(), disapprovalIcon.getIntrinsicHeight());

        // set captcha
        captchaInput = (EditText)findViewById(R.id.input_captcha);
        captchaText = (TextView)findViewById(R.id.account_captcha);
        deleteButton = (Button)findViewById(R.id.btn_delete_account);
        deleteButton.setOnClickListener(this);
        deleteButton.setEnabled(captchaMatched);
        captchaCode = generateCaptcha();
        captchaText.setText(captchaCode);
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputCaptcha = captchaInput.getText().toString();
                // Matching is exact and case-sensitive: for code "K3Z09B", typing "k3z09b" or
                // "K3Z09B " leaves the button disabled and shows the disapproval icon.
                if (captchaCode.equals(inputCaptcha) == false) {
                    captchaMatched = false;
                    captchaInput.setCompoundDrawables(null, null, disapprovalIcon, null);
                    deleteButton.setEnabled(captchaMatched);
                } else {
                    captchaMatched = true;
                    deleteButton.setEnabled(captchaMatched);
                    captchaInput.setCompoundDrawables(null, null, approvalIcon, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }



    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        // The flag is checked again here even though the button is already disabled while it is
        // false.
        if (id == R.id.btn_delete_account && captchaMatched) {
            // The button is disabled for 3000 ms and then re-enabled whatever the response, so
            // taps within those three seconds send no second request, but a later tap can.
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.setEnabled(true);
                    } catch(Exception e) {}
                }
            }, 3000);

            ApiResources.deleteAccount(this,
                    new RobustListener(DeleteAccountActivity.this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Util.closeProgress();
                            if (response.optBoolean("success")) {
                                Util.showMessageDialog(DeleteAccountActivity.this, null, getString(R.string.dropout_done), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Util.closeMessageDialog();
                                        // The in-memory account is reset and the stored account
                                        // and user data are cleared before StartupActivity is
                                        // started.
                                        IdolAccount.initAccount();
                                        IdolAccount.removeAccount(DeleteAccountActivity.this);
                                        Util.clearUserData(DeleteAccountActivity.this);
                                        startActivity(new Intent(DeleteAccountActivity.this, StartupActivity.class));
                                        finish();

                                        try {
                                            // Also closes the activity kept by ActivityHolder; any
                                            // exception from that lookup is ignored so the
                                            // deletion flow still ends.
                                            ActivityHolder.getInstance(DeleteAccountActivity.this).getActivity().finish();
                                        } catch(Exception e) {}

                                    }
                                });
                            } else {
                                // A server-side refusal leaves the account and the screen as they
                                // are, so the user can tap again.
                                String message = ErrorControl.getErrorMessage(DeleteAccountActivity.this, response);
                                Toast.makeText(DeleteAccountActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new RobustErrorListener(DeleteAccountActivity.this) {
                        @Override
                        public void onErrorResponse(VolleyError error, String res) {
                            Util.closeProgress();
                            Toast.makeText(DeleteAccountActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                            if (Util.isErrorAlertEnabled()) {
                                showAlert(res);
                            }
                        }
                    }
            );
        }
    }

    /**
     * generate captcha text
     * @return captcha string
     */
    public String generateCaptcha() {
        StringBuffer captchaStringBuffer = new StringBuffer();
        Random rnd = new Random();

        // Each of the six positions is a letter or a digit with equal chance, giving codes such as
        // "K3Z09B".
        for (int i=0; i< 6; i++) {
            // can add more random char type
            switch (rnd.nextInt(2)) {
                case 0:
                    //  A - Z (inclusive)
                    captchaStringBuffer.append((char) (rnd.nextInt(26) + 65));
                    break;
                case 1:
                    // 0 - 9 (inclusive)
                    captchaStringBuffer.append(rnd.nextInt(10));
                    break;
            }
        }
        return captchaStringBuffer.toString();
    }
}
