/*
 * Decides where the app opens and preloads what the main screen needs. start runs a fixed chain of
 * server calls, and each step starts the next from its success callback: configuration, then the
 * word filter, then the user's info, and only then MainActivity. statusText and retryButton are
 * the only state; showFailure reveals the retry button, which reruns start from the top, and start
 * hides it again. A user-info call that the server rejects removes the stored account and opens
 * AuthActivity instead.
 */
package net.ib.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.model.ConfigModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. Without a stored sign-in it opens the sign-in screen. With one, it loads the
 * server's configuration, the word filter and the user's data, then opens the main screen. A
 * sign-in the server no longer knows is removed and the sign-in screen opens; a failed connection
 * can be retried.
 */
public class StartupActivity extends BaseActivity implements View.OnClickListener {

    private TextView statusText;
    private Button retryButton;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, StartupActivity.class);
        // NEW_TASK lets this be started from a non-activity context; CLEAR_TOP, as used from
        // SettingActivity.signOut, drops activities stacked above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        statusText = (TextView) findViewById(R.id.startup_status);
        retryButton = (Button) findViewById(R.id.startup_retry);
        retryButton.setOnClickListener(this);

        // The first attempt runs immediately; later attempts come only from the retry button.
        start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startup_retry) {
            start();
        }
    }

    /**
     * Entry point of every attempt; hiding the button first means it cannot be tapped again while
     * this chain is still running.
     */
    private void start() {
        retryButton.setVisibility(View.GONE);
        IdolAccount account = IdolAccount.getAccount(this);
        // With no stored account, no request is made and this activity finishes into AuthActivity.
        if (account == null) {
            openAuth();
            return;
        }
        statusText.setText(R.string.startup_loading);
        loadConfig(account);
    }

    private void loadConfig(final IdolAccount account) {
        ApiResources.getConfig(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // The chain continues only from here, so the configuration is parsed before the
                // word filter or the user is requested.
                if (response.optBoolean("success")) {
                    ConfigModel.getInstance(StartupActivity.this).parse(response);
                    loadBadWords(account);
                } else {
                    String message = ErrorControl.getErrorMessage(StartupActivity.this, response);
                    // When ErrorControl yields no message, nothing changes: the loading text stays
                    // and the retry button remains hidden.
                    if (message != null) {
                        showFailure(message);
                    }
                }
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                // Any transport error shows the same generic message and offers a retry, whatever
                // its cause.
                showFailure(getString(R.string.error_abnormal_exception));
            }
        });
    }

    /**
     * The word filter that Util.filterMessage masks talk messages, articles and comments with, kept
     * in the preference "bad_words" (a failed load keeps the one stored before); then the user.
     */
    private void loadBadWords(final IdolAccount account) {
        ApiResources.getBadWords(this, new RobustListener(this) {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray words = response.optJSONArray("objects");
                // Needs both success and a non-null "objects" array; otherwise the stored
                // "bad_words" value is left unchanged.
                if (response.optBoolean("success") && words != null) {
                    Util.setPreference(StartupActivity.this, "bad_words", words.toString());
                }
                // Success and failure both move on to the user, so a missing filter never blocks
                // startup.
                loadUser(account);
            }
        }, new RobustErrorListener(this) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                loadUser(account);
            }
        });
    }

    private void loadUser(final IdolAccount account) {
        account.fetchUserInfo(this, new IdolAccount.FetchUserInfoListener() {
            @Override
            public void onSuccess() {
                // The activity may have closed while the request ran; without this check it would
                // still start MainActivity or AuthActivity.
                if (isFinishing()) {
                    return;
                }
                startActivity(MainActivity.createIntent(StartupActivity.this, false));
                finish();
            }

            @Override
            public void onFailure(VolleyError error, String message) {
                if (isFinishing()) {
                    return;
                }
                // The server answered that this sign-in is not valid: sign in again.
                boolean rejected = error == null
                        || (error.networkResponse != null
                        && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403));
                // Traced: a null error, or a 401 or 403 status, counts as rejected; a 500, or an
                // error with no networkResponse such as a timeout, keeps the account and offers a
                // retry.
                if (rejected) {
                    // Removing the account first means the next launch also goes to sign-in
                    // instead of retrying the same account.
                    IdolAccount.removeAccount(StartupActivity.this);
                    openAuth();
                } else {
                    showFailure(getString(R.string.error_abnormal_exception));
                }
            }
        });
    }

    /**
     * Replaces the loading text with the message and shows the button that reruns start.
     */
    private void showFailure(String message) {
        statusText.setText(message);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void openAuth() {
        // finish keeps this launcher out of the back stack, so pressing back from sign-in does not
        // return to it.
        startActivity(new Intent(this, AuthActivity.class));
        finish();
    }
}
