/*
 * Credits a consumed in-app purchase on the server. A failed consume stops with a toast, and
 * nothing is sent. Otherwise the purchase's original JSON and signature go to
 * ApiResources.paymentsGoogle, and every outcome closes the progress indicator. Only an answer
 * with "success" true refreshes the account, broadcasts "purchase_finished" locally and shows the
 * done dialog.
 */
package net.ib.mn.billing.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONObject;

/**
 * Runs when a purchase has been consumed: sends the purchase to the server, which credits the
 * hearts. On success the account is refreshed and a local "purchase_finished" broadcast makes the
 * store list reload.
 */
public class HeartRequestIAB implements IabHelper.OnConsumeFinishedListener {
    /**
     * The context for every toast, dialog, request and broadcast this listener makes.
     */
    private final BaseActivity activity;

    public HeartRequestIAB(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        if (result.isFailure()) {
            Util.closeProgress();
            Util.log("Consume failed: " + result);
            // The purchase was not consumed, so it is not reported to the server.
            Toast.makeText(activity, activity.getString(R.string.msg_iab_purchase_error) + " [4]", Toast.LENGTH_SHORT).show();
            return;
        }

        ApiResources.paymentsGoogle(activity, purchase.getOriginalJson(), purchase.getSignature(),
                new RobustListener(activity) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Util.closeProgress();
                        if (response.optBoolean("success")) {
                            IdolAccount account = IdolAccount.getAccount(activity);
                            if (account != null) {
                                // Passes no listener, so nothing here waits for or reacts to the
                                // refreshed user info.
                                account.fetchUserInfo(activity, null);
                            }
                            // Local broadcast only: it reaches receivers registered with
                            // LocalBroadcastManager in this process for the action
                            // "purchase_finished".
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("purchase_finished"));
                            Util.showDialog(activity, null, activity.getString(R.string.screens_purchase_done),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Util.closeDialog();
                                        }
                                    });
                        } else {
                            // A server answer without success shows ErrorControl's message; the
                            // account is not refreshed and nothing is broadcast.
                            String msg = ErrorControl.getErrorMessage(activity, response);
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new RobustErrorListener(activity) {
                    @Override
                    public void onErrorResponse(VolleyError error, String message) {
                        Util.closeProgress();
                        // Transport errors show a generic message rather than the message passed
                        // to this listener.
                        Toast.makeText(activity, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
