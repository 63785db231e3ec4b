/*
 * Shows an intro screen for linking an outside account. On creation it fetches display texts and a
 * store address from the server into the views and marketUrl. Later, the confirm button checks the
 * email and password fields and submits them, while the download button opens a store page.
 * onClick reads the address that onCreate's callback stores, so a tap before that request returns,
 * or after it fails, uses the built-in market address. Failed requests become toasts or alerts
 * gated by Util.isErrorAlertEnabled, and a successful link shows a dialog whose button closes this
 * activity.
 */
package net.ib.mn.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
 * Represents a coinplus activity
 * 코인플러스 소개 액티비티
 */
public class CoinplusActivity extends BaseActivity implements View.OnClickListener {
    private EditText emailInput;
    private EditText passwordInput;
    private Button confirmButton;
    private TextView accountPhraseText;
    private TextView introduceText;
    private Button downloadButton;
    /**
     * Stays null until getCoinplusInfo succeeds; onClick treats an empty string the same as null
     * and falls back to the built-in market address.
     */
    private String marketUrl;

    /**
     * These two fields are compared for equality only, not used as the bounds of a range: only a
     * failed link response whose gcode equals one of them goes through ErrorControl.
     */
    private static int errorCodeMin = 1990;
    private static int errorCodeMax = 9000;
    /**
     * Creates a intent
     * @param context
     * @return intent for coinplus activity
     */
    public static Intent createIntent(Context context) {
        // Carries no extras; everything the screen shows is fetched in onCreate.
        Intent intent = new Intent(context, CoinplusActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coinplus);

        // find views
        emailInput = (EditText)findViewById(R.id.input_email);
        passwordInput = (EditText)findViewById(R.id.input_passwd);
        confirmButton = (Button)findViewById(R.id.btn_confirm);
        accountPhraseText = (TextView) findViewById(R.id.text_cople_account_phrase);
        introduceText = (TextView)findViewById(R.id.cople_introduce);
        downloadButton = (Button)findViewById(R.id.btn_coinplus_down);


        // set actionbar title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_coinplus);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        confirmButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);

        // The request is sent once per onCreate; if it fails, the two text views keep whatever the
        // layout gives them and marketUrl stays null.
        ApiResources.getCoinplusInfo(CoinplusActivity.this,
                new RobustListener(CoinplusActivity.this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response.optBoolean("success")) {
                            marketUrl = response.optString("coinsplayer_market_url");
                            accountPhraseText.setText(response.optString("copl_account_phrase"));
                            introduceText.setText(response.optString("copl_phrase"));

                        } else {

                            // A response with success false shows the server's msg only when error
                            // alerts are enabled; otherwise the user sees nothing.
                            if (Util.isErrorAlertEnabled()) {
                                showAlert(response.optString("msg"));
                            }
                        }
                    }
                },
                new RobustErrorListener(CoinplusActivity.this) {
                    @Override
                    public void onErrorResponse(VolleyError error, String res) {
                        if (Util.isErrorAlertEnabled()) {
                            showAlert(res);
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // Because setDisplayHomeAsUpEnabled is on, the action bar arrow arrives here and acts
            // like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_coinplus_down) {
            // The server address is tried first; if no installed app can handle it, the
            // ActivityNotFoundException is caught and the web store page is opened instead, for
            // example when a market: link is given and no store app exists.
            if(marketUrl != null && !marketUrl.equals("")){
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.exodus.coinsplayer"));
                    startActivity(intent);
                }
            }else{
                try{
                    // No usable server address yet, so the fixed market: link is tried, with the
                    // web page as the fallback when nothing handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.exodus.coinsplayer"));
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.exodus.coinsplayer"));
                    startActivity(intent);
                }
            }

        } else if (id == R.id.btn_confirm) {
            // validate all inputs
            boolean valid = validateInputs();
            // validateInputs has already put error marks on the empty fields, so nothing is sent.
            if (valid == false) {
                return;
            }

            // The field text is sent exactly as typed, with no trimming, so surrounding spaces
            // reach the server.
            ApiResources.linkCoinplusAccount(this, emailInput.getText().toString(), passwordInput.getText().toString(),
                    new RobustListener(CoinplusActivity.this) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (response.optBoolean("success")) {
                                Util.showMessageDialog(CoinplusActivity.this, null, response.optString("msg"),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // dismiss dialog
                                                Util.closeMessageDialog();
                                                // The activity closes only when the user taps the
                                                // dialog's button, not as soon as the link succeeds.
                                                finish();
                                            }
                                        }
                                );
                            } else {
                                int code = response.optInt("gcode");
                                // Example: gcode 1990 or 9000 shows the text from
                                // ErrorControl.getErrorMessage, while any other code, or 0 when
                                // gcode is absent, shows the response's raw msg.
                                if(code == errorCodeMin || code == errorCodeMax){
                                    String message = ErrorControl.getErrorMessage(CoinplusActivity.this, response);
                                    Toast.makeText(CoinplusActivity.this, message, Toast.LENGTH_SHORT).show();

                                }else{
                                    String msg = response.optString("msg");
                                    Toast.makeText(CoinplusActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    },
                    new RobustErrorListener(CoinplusActivity.this) {
                        @Override
                        public void onErrorResponse(VolleyError error, String res) {
                            // A transport error always shows the generic toast, and also shows the
                            // raw response in an alert when error alerts are enabled.
                            Toast.makeText(CoinplusActivity.this, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                            if (Util.isErrorAlertEnabled()) {
                                showAlert(res);
                            }
                        }
                    });

        }
    }

    /**
     * validate all inputs
     * @return whether all inputs are filled
     */
    private boolean validateInputs() {
        // Both fields are checked every time with no early return, so two empty fields get their
        // error marks at once.
        boolean valid = true;

        // set error icon
        Drawable errorIcon = getResources().getDrawable(R.drawable.join_disapproval);
        // The two-argument setError draws the icon at its current bounds, so they are set to the
        // icon's natural size first.
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());

        // email
        if (TextUtils.isEmpty(emailInput.getText().toString())) {
            emailInput.setError(getString(R.string.required_field), errorIcon);
            valid = false;
        } else {
            // Clearing the error and the compound drawables removes a mark left by an earlier
            // failed attempt once the field is filled.
            emailInput.setError(null);
            emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // password
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            passwordInput.setError(getString(R.string.required_field), errorIcon);
            valid = false;
        } else {
            passwordInput.setError(null);
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }


        return valid;
    }
}
