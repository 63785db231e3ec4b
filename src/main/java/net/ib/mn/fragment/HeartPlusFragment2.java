/*
 * Shows a server-supplied list of store items and lets the user buy them through in-app billing,
 * or, for the "coinsplayer" item, through a server check followed by a password dialog.
 * onActivityCreated asks the server for a billing key, decodes it and sets up a static IabHelper
 * asynchronously, while it binds the Adapter and loads the list at once. The Adapter's buy button
 * reads that static helper and the static restriction fields when it is clicked. Billing results
 * come back through onActivityResult into the helper, then purchaseFinishedListener checks the
 * payload and hands the purchase to HeartRequestIAB. A local "purchase_finished" broadcast reloads
 * the list.
 */
package net.ib.mn.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.idol.app.IdolApplication;
import com.android.volley.VolleyError;
import com.exodus.myloveidol.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.ib.mn.account.IdolAccount;
import net.ib.mn.activity.BaseActivity;
import net.ib.mn.addon.ArrayAdapter;
import net.ib.mn.addon.IdolGson;
import net.ib.mn.billing.util.HeartRequestIAB;
import net.ib.mn.billing.util.IabHelper;
import net.ib.mn.billing.util.IabResult;
import net.ib.mn.billing.util.Purchase;
import net.ib.mn.model.StoreItemModel;
import net.ib.mn.remote.ApiResources;
import net.ib.mn.remote.RobustErrorListener;
import net.ib.mn.remote.RobustListener;
import net.ib.mn.utils.ErrorControl;
import net.ib.mn.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartPlusFragment2 extends BaseFragment {
    /**
     * Static, so the static Adapter can reach it. It is assigned only once the billing key
     * arrives, and it is null before that and after onDestroy.
     */
    private static IabHelper iabHelper;
    /**
     * Written by loadStoreList from the server's "restriction" flag; while it is true, every buy
     * button shows a message instead of buying.
     */
    private static boolean restricted;
    /**
     * The server's "message" field; when it is non-empty it is shown as-is for restricted
     * purchases.
     */
    private static String restrictionMessage;
    /**
     * Parsed from the server's "order_time" as Seoul time; it falls back to the current time when
     * parsing fails.
     */
    private static Date orderTime;
    private ListView listView;
    private Adapter adapter;
    /**
     * When a password reply has one of these two gcode values, the reply is shown through
     * ErrorControl.parseError instead of its raw "msg" field.
     */
    private static int passwordErrorCodeA = 1990;
    private static int passwordErrorCodeB = 9000;

    /**
     * Kept so that showPasswordDialog can refuse to open a second dialog while one is showing, and
     * so that both buttons can dismiss it.
     */
    private Dialog passwordDialog;
    /**
     * The fragment itself, handed to the Adapter so its click handlers can pass it to the request
     * listeners and call showPasswordDialog.
     */
    private Fragment fragment;


    /**
     * Each local broadcast with the action "purchase_finished" refetches the whole store list, so
     * the rows reflect the server state after a purchase.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadStoreList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_heartplus2, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(android.R.id.list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime, not just while it is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(purchaseReceiver
                , new IntentFilter("purchase_finished"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BaseActivity activity = getBaseActivity();
        // The request is asynchronous, so the code after it runs first; the Adapter is therefore
        // built and the list loaded while iabHelper may still be null.
        ApiResources.getBillingKey(activity, new RobustListener(activity) {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("success")) {
                    String encodedKey = response.optString("key");
                    // The server sends the key in encoded form; decodeKey splits off its salt and
                    // decodes the rest before IabHelper gets it.
                    String decodedKey = decodeKey(encodedKey);
                    iabHelper = new IabHelper(activity, decodedKey);
                    iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            // On failed setup the field keeps the helper that was just assigned,
                            // and only the toast with marker [00] tells the user.
                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                if (activity != null && isAdded()) {
                                    Util.log("BillingActivity Problem setting up In-app Billing: " + result);
                                    Toast.makeText(activity, getString(R.string.msg_error_ok) + " [00]", Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            // Have we been disposed of in the meantime? If so, quit.
                            if (iabHelper == null) {
                                if (activity != null && isAdded()) {
                                    Toast.makeText(activity, getString(R.string.msg_error_ok) + " [0]", Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            // IAB is fully set up.
                            Util.log("Setup successful.");
                        }
                    });
                } else {
                    String msg = ErrorControl.parseError(activity, response);
                    Toast.makeText(getActivity(), "[1] " + msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(activity) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                Toast.makeText(activity, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebugMode()) {
                    showMessage(message);
                }
            }
        });
        // The helper passed here may still be null, but the buy handler reads the outer static
        // iabHelper when clicked, so it sees the helper created later.
        adapter = new Adapter(getActivity(), fragment, iabHelper, purchaseFinishedListener);
        listView.setAdapter(adapter);
        // The list loads whether or not billing setup has finished or succeeded.
        loadStoreList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, so that disposing the helper below still
        // runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(purchaseReceiver);
        } catch (Exception e) {
        }
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        // Nulling the shared field lets a late setup callback and purchaseFinishedListener detect
        // that the fragment was destroyed.
        iabHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        //Pass on the activity result to the helper for handling
        if (iabHelper == null)
            return;
        // The helper returns false for results it did not handle; such results reach super, then a
        // toast shows both codes and the host activity is closed.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            // not handled by the helper, so report it and close
            Toast.makeText(getActivity(), getString(R.string.msg_error_ok) + " Error requestCode : "
                    + requestCode + "  resultCode:" + resultCode, Toast.LENGTH_SHORT).show();
            // Every unhandled result closes the host activity, not just this fragment.
            getActivity().finish();
        } else {
            Util.log("onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Runs at startup and on every purchase_finished broadcast. It replaces the adapter contents
     * and refreshes the three static restriction fields that the buy buttons read.
     */
    private void loadStoreList() {
        Util.log("================== getStoreList");
        ApiResources.getStoreList(getActivity(), new RobustListener(getBaseActivity()) {
            @Override
            public void onSuccess(JSONObject response) {
                boolean success = response.optBoolean("success");
                if (success) {
                    Util.closeProgress();
                    // Clearing first makes a reload replace the rows instead of appending
                    // duplicates; if parsing then throws, addAll is skipped and the list stays
                    // empty.
                    adapter.clear();
                    ArrayList<StoreItemModel> list = new ArrayList<StoreItemModel>();
                    Gson gson = IdolGson.getInstance();
                    try {
                        JSONArray objArr = response.getJSONArray("objects");
                        for (int i = 0; i < objArr.length(); i++) {
                            // Each element of "objects" goes through the shared Gson instance one
                            // at a time, in server order, so row order matches the response.
                            StoreItemModel temp = gson.fromJson(objArr.getJSONObject(i).toString(), StoreItemModel.class);
                            list.add(temp);
                        }
                        adapter.addAll(list);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // optBoolean gives false when the key is missing, so a response without
                    // "restriction" leaves purchases allowed.
                    restricted = response.optBoolean("restriction");
                    restrictionMessage = response.optString("message");

                    // 구매시간
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // The server time is read as Seoul time, so "T09:00:00" in the response
                    // becomes 00:00 UTC in the stored Date.
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                    try {
                        // A missing "order_time" becomes an empty string through optString, which
                        // fails to parse and takes the fallback below.
                        orderTime = sdf.parse(response.optString("order_time"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // Falls back to the current device time, so orderTime is not left at a
                        // stale value from an earlier load.
                        orderTime = new Date(new Date().getTime());
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // The progress indicator is closed on both branches and in the error listener,
                    // since the caller may have shown it before this request.
                    Util.closeProgress();
                    String msg = ErrorControl.parseError(getActivity(), response);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new RobustErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error, String message) {
                Util.closeProgress();
                Toast.makeText(getActivity(), R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                if (Util.isDebugMode()) {
                    showMessage(message);
                }
            }
        });
    }


    // Listener that's called when a purchase flow finishes.
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs when a purchase flow launched from the Adapter ends. The helper must still exist,
        // the result must succeed and the payload must match the account before the purchase is
        // consumed.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Util.log("Purchase finished: ");
            // If the fragment was destroyed during the flow, the purchase cannot be consumed here,
            // so the activity closes after the toast with marker [2].
            if (iabHelper == null) {
                Util.closeProgress();
                Toast.makeText(getActivity(), getString(R.string.msg_iab_purchase_error) + " [2]", Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return;
            }

            // Failure codes -1005 and 1 end with no toast; code 7 shows msg_iab_error; any other
            // code shows the purchase error with the code appended.
            if (result.isFailure()) {
                Util.closeProgress();
                Util.log("Purchase finished: " + result + ", purchase: " + purchase);
                // Handle error
                if (result.getResponse() != -1005 && result.getResponse() != 1) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(getActivity(), getString(R.string.msg_iab_error) + "purchase code: " + result.getResponse(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_iab_purchase_error) + "purchse code: " + result.getResponse(), Toast.LENGTH_SHORT).show();
                    }
                    Util.log("Purchase is fail." + "code: " + result.getResponse());
                }
                return;
            }
            // A purchase whose payload does not match the signed-in account is neither consumed
            // nor recorded and only shows marker [3].
            if (!verifyPurchase(purchase)) {
                Toast.makeText(getActivity(), getString(R.string.msg_iab_purchase_error) + " [3]", Toast.LENGTH_SHORT).show();
                return;
            }

            Util.log("Purchase successful.");
            // The purchase time is stored before consumption starts, so it is saved even if
            // consumption later fails.
            Util.setPreference(getActivity(), "purchase_date", new Date().getTime());
            // Consumption, and whatever follows it, is left to HeartRequestIAB with the current
            // activity.
            iabHelper.consumeAsync(purchase, new HeartRequestIAB(getBaseActivity()));

        }
    };

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyPurchase(Purchase purchase) {
        // 1. decode payload
        byte[] decoded = Base64.decode(purchase.getDeveloperPayload(), Base64.DEFAULT);

        // 2. get my account
        IdolAccount ia = IdolAccount.getAccount(getActivity());

        // 3. compare decoded payload and my account e-mail
        if (new String(decoded).equals(ia.getEmail())) {
            // The payload is the Base64 of the account email that bindView encodes before
            // launching the flow, so a match means the same account started the purchase.
            return true;
        }
        return false;
    }

    /**
     * The last seven characters are the salt and everything before them is the data passed to
     * Util.decode; for a 20-character key, characters 0 to 12 are data and 13 to 19 are salt. A
     * key shorter than seven characters makes substring throw.
     */
    private String decodeKey(String encodedKey) {
        String salt = encodedKey.substring(encodedKey.length() - 7, encodedKey.length());
        String targetString = encodedKey.substring(0, encodedKey.length() - 7);
        byte[] decoded = Util.decode(targetString.getBytes(), salt.getBytes());
        return new String(decoded);
    }

    /**
     * Opens a modal dialog asking for the coin player password, then posts the password to the
     * server and shows its reply. It is reached only after checkCoinsPlayer succeeds in the
     * Adapter.
     */
    private void showPasswordDialog(final Context context, final Fragment fragment) {
        // A second tap while the dialog is open reuses the open one instead of stacking another.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            return;
        }

        // A translucent, untitled theme plus the dim settings below give a centered, content-sized
        // box over a 70% dimmed screen.
        passwordDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.7f;
        lp.gravity = Gravity.CENTER;
        passwordDialog.getWindow().setAttributes(lp);
        passwordDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        passwordDialog.setContentView(R.layout.dialog_ask_password);

        // Outside taps and the back key cannot close it, so only the two buttons do.
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setCancelable(false);

        final EditText passwordInput = passwordDialog.findViewById(R.id.input_passwd);

        final Button okButton = passwordDialog.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the request is sent, so a second OK tap finds it
                // closed and cannot send the password twice.
                if (null != passwordDialog && null != passwordDialog && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();

                    // 서버에 패스워드 전송
                    Util.showProgress(context);
                    String password = passwordInput.getText().toString();
                    // The casts require the context to be a BaseActivity and the fragment to be a
                    // BaseFragment.
                    ApiResources.sendCoinsPlayerPassword(context, password, new RobustListener((BaseActivity) context, fragment) {
                        @Override
                        public void onSuccess(JSONObject response) {
                            Util.closeProgress();
                            if (response.optBoolean("success")) {
                                Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                // optInt gives 0 when gcode is missing, which matches neither
                                // listed code, so the raw "msg" is shown.
                                int gcode = response.optInt("gcode");
                                if (gcode == passwordErrorCodeA || gcode == passwordErrorCodeB) {
                                    String msg = ErrorControl.parseError(context, response);
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }, new RobustErrorListener((BaseActivity) context, (BaseFragment) fragment) {
                        @Override
                        public void onErrorResponse(VolleyError error, String message) {
                            Util.closeProgress();
                            // Debug builds show the full error text in an alert; release builds
                            // show only a generic toast.
                            if (Util.isDebugMode()) {
                                ((BaseActivity) context).showAlert(message);
                            } else {
                                Toast.makeText(context, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        final Button cancelButton = passwordDialog.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != passwordDialog && null != passwordDialog && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
            }
        });

        // The transparent window background leaves only the layout's own drawing visible around
        // the dialog content.
        passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        passwordDialog.show();
    }


    /**
     * A static nested class, so it reaches the outer static fields directly but calls
     * showPasswordDialog through the fragment reference it holds.
     */
    private static class Adapter extends ArrayAdapter<StoreItemModel> {
        private Context context;
        private IabHelper.OnIabPurchaseFinishedListener purchaseListener;
        private ImageLoader imageLoader;
        private Fragment fragment;

        public Adapter(Context context, Fragment fragment, IabHelper iabHelper, IabHelper.OnIabPurchaseFinishedListener purchaseListener) {
            super(context, R.layout.heartplus2_item);
            this.context = context;
            this.fragment = fragment;
            this.purchaseListener = purchaseListener;
            // Uses the application-wide image loader, so row images share one cache.
            imageLoader = IdolApplication.getInstance(context).getGlobalImageLoader();
        }

        /**
         * Called for each row as it is shown; the click listener is set again on every bind, so a
         * recycled row always acts on its current entry.
         */
        @Override
        protected void bindView(View row, final StoreItemModel entry, int index) {
            final ImageView image = row.findViewById(com.vungle.warren.R.id.image);
            TextView heart = row.findViewById(R.id.heart);
            TextView price = row.findViewById(R.id.price);
            ImageView priceImage = row.findViewById(R.id.money_icon);
            final Button btnBuy = row.findViewById(R.id.btn_buy);
            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restriction is checked on every click against the values from the latest
                    // loadStoreList, before either purchase path starts.
                    if(restricted){
                        if(restrictionMessage != null && restrictionMessage.length() > 0){
                            Util.showMessageDialog(context, restrictionMessage);
                        }else{
                            SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
                            Date closingTime = new Date(orderTime.getTime()+(1000 * 60 * 60 * 3));
                            timeFormat.setTimeZone(TimeZone.getDefault());
                            String closingTimeString = timeFormat.format(closingTime);
                            // With no server message, a fixed resource string is shown.
                            String msg = context.getResources().getString(R.string.iab_restricted);
                            Util.showMessageDialog(context, msg);
                        }
                        return;
                    }
                    // 코인 플레이어 일때 따로 처리
                    if (entry.getSkuCode().equalsIgnoreCase("coinsplayer")) {

                        // The progress indicator stays up until checkCoinsPlayer answers, and both
                        // of its listeners close it.
                        Util.showProgress(context);

                        // Only a successful check opens the password dialog; a failed check shows
                        // the parsed server error.
                        ApiResources.checkCoinsPlayer(context, new RobustListener((BaseActivity) context, fragment) {
                            @Override
                            public void onSuccess(JSONObject response) {
                                Util.closeProgress();
                                if (response.optBoolean("success")) {
                                    // 비밀번호 입력하는 창 띄우기
                                    ((HeartPlusFragment2) fragment).showPasswordDialog(context, fragment);
                                } else {
                                    String msg = ErrorControl.parseError(context, response);
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new RobustErrorListener((BaseActivity) context, (BaseFragment) fragment) {
                            @Override
                            public void onErrorResponse(VolleyError error, String message) {
                                Util.closeProgress();
                                if (Util.isDebugMode()) {
                                    ((BaseActivity) context).showAlert(message);
                                } else {
                                    Toast.makeText(context, R.string.error_abnormal_exception, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // Other items go to in-app billing; the payload is the account email in
                        // Base64, which verifyPurchase later decodes and compares.
                        Util.showLoading(context, false);
                        String devPayload = Base64.encodeToString(IdolAccount.getAccount(context)
                                .getEmail().getBytes(), Base64.DEFAULT);
                        // Marks any async operation the helper still has pending as ended, so the
                        // new purchase flow can start.
                        iabHelper.flagEndAsync();
                        // Request code 10001 brings the billing result back through
                        // onActivityResult; the context must be an Activity for this cast.
                        iabHelper.launchPurchaseFlow((Activity) context, entry.getSkuCode(), 10001, purchaseListener, devPayload);
                    }
                }
            });

            imageLoader.displayImage(entry.getImageUrl(), image);
            // An amount of 100 with a bonus of 20 shows "100[+20]"; with a bonus of 0 only "100"
            // is shown.
            if (entry.getBonusAmount() == 0) {
                heart.setText(String.valueOf(entry.getAmount()));
            } else {
                heart.setText(String.valueOf(entry.getAmount()) + "[+" + String.valueOf(entry.getBonusAmount()) + "]");
            }

            // The coinsplayer item is priced in coins with its own icon, button background and
            // label, whatever the system language.
            if (entry.getSkuCode().equalsIgnoreCase("coinsplayer")) {
                priceImage.setImageResource(R.drawable.heart_price_info_coin);
                btnBuy.setBackgroundResource(R.drawable.btn_small_y_off);
                btnBuy.setText(R.string.lable_coinsplayer_buy);
                price.setText(String.valueOf(entry.getPrice()) + context.getString(R.string.lable_coin_unit));
            } else {
                btnBuy.setBackgroundResource(R.drawable.btn_small_off);
                btnBuy.setText(R.string.lable_buy);
                // A system language starting with "ko" shows getPrice with the default price icon;
                // any other language shows getPriceEn with the dollar icon.
                if (Util.getSystemLanguage(context).startsWith("ko")) {
                    priceImage.setImageResource(R.drawable.heart_price_info);
                    price.setText(String.valueOf(entry.getPrice()));
                } else {
                    priceImage.setImageResource(R.drawable.heart_price_info_dollar);
                    price.setText(String.valueOf(entry.getPriceEn()));
                }
            }
        }
    }
}
