/*
 * Drives in-app billing through guarded stages: startSetup must succeed before launchPurchaseFlow
 * or consumeAsync, and after dispose every guarded call throws. launchPurchaseFlow and
 * consumeAsync share one busy flag, so only one of them can be pending at a time; a purchase
 * clears the flag in handleActivityResult, and a consume clears it in its posted callback.
 * handleActivityResult checks the signature with the stored key before it builds a Purchase. That
 * Purchase is then what consumeAsync takes and hands on to its OnConsumeFinishedListener.
 */
package net.ib.mn.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import net.ib.mn.billing.store.PlayStore;
import net.ib.mn.utils.Util;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * In-app billing helper: sets up billing, runs the purchase flow and consumes purchases. The store
 * side is reached through net.ib.mn.billing.store.PlayStore. Results reach the caller only through
 * the listeners, on the main thread; a purchase result is delivered through handleActivityResult,
 * the same path the store's purchase screen result takes.
 */
public class IabHelper {
    /**
     * Codes in the store's own numbering; IabResult.isSuccess treats only
     * BILLING_RESPONSE_RESULT_OK as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The helper's own error codes are negative, so they cannot collide with the store's codes
     * inside an IabResult.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Extra keys read from the purchase result Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context context;
    /** Public key of the app's store listing (Base64 X.509 RSA): the store's purchase signatures verify with it. */
    private String signatureBase64;
    /**
     * Every listener callback is posted through this handler onto the main looper, whatever thread
     * produced the result.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * setupDone gates each operation and disposed is permanent; asyncInProgress and asyncOperation
     * track the one pending purchase or consume, whose name appears in the exception that a second
     * start throws.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    /**
     * Set by launchPurchaseFlow so that handleActivityResult can tell its own result from others;
     * it is 0 until the first launch.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context instead of the one passed in, so the helper holds no
        // reference to an activity.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Only a successful setup blocks a repeat; after a failed check, startSetup may be called
        // again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        // The support check runs synchronously on the calling thread; only the listener call is
        // deferred.
        int response = PlayStore.isBillingSupported(context.getPackageName());
        final IabResult result;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            setupDone = true;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } else {
            // With any nonzero response, setupDone stays false and the result's isFailure is true,
            // so later launchPurchaseFlow or consumeAsync calls throw IllegalStateException.
            result = new IabResult(response, "Error checking for billing v3 support.");
        }
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    /**
     * Irreversible: guarded methods throw afterwards, and purchase or consume callbacks that
     * arrive later are dropped by their disposed checks.
     */
    public void dispose() {
        setupDone = false;
        disposed = true;
        purchaseListener = null;
        context = null;
    }

    /**
     * Public, so callers can clear the busy flag themselves; handleActivityResult and the consume
     * callback also call it.
     */
    public void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        // Throws if a consume or another purchase is still pending; the flag stays set until
        // handleActivityResult runs.
        flagStartAsync("launchPurchaseFlow");

        this.requestCode = requestCode;
        this.purchaseListener = listener;
        // Every purchase started here is of type "inapp"; the type is copied into the Purchase
        // built from the result.
        this.purchasingItemType = ITEM_TYPE_INAPP;

        // The store's purchase screen answers with a result Intent; it is handed to
        // handleActivityResult as that screen's result would be.
        final Intent data = PlayStore.buy(act.getPackageName(), sku, extraData);
        // Traced: a missing RESPONSE_CODE extra counts as 0 and gives RESULT_OK; any other code
        // gives RESULT_CANCELED, which handleActivityResult reports as IABHELPER_USER_CANCELLED.
        final int resultCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        final int code = requestCode;
        // Posting makes the listener run after this method returns, as a real activity result
        // would.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A helper disposed in the meantime drops the result, so the busy flag is not
                // cleared and the listener is never called.
                if (!disposed) {
                    handleActivityResult(code, resultCode, data);
                }
            }
        });
    }

    /**
     * Returns false when the result is not this helper's purchase request. A purchase is reported
     * as a success only when its signature verifies with the key this helper was given.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the disposed and setup guards, so an unrelated activity result returns
        // false even on a disposed helper.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // Cleared before any outcome is reported, so the purchase listener can start consumeAsync
        // at once.
        flagEndAsync();

        IabResult result;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            notifyPurchase(result, null);
            return true;
        }

        // Traced by branch: RESULT_OK with code 0 verifies and parses the purchase, RESULT_OK with
        // another code reports that code, RESULT_CANCELED reports IABHELPER_USER_CANCELLED, and
        // any other resultCode reports IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData");
                notifyPurchase(result, null);
                return true;
            }
            // Verification runs on the raw purchaseData string before parsing, so a Purchase is
            // built only from data that has passed verification.
            if (!verifySignature(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                notifyPurchase(result, null);
                return true;
            }
            Purchase purchase;
            try {
                // Keeps purchaseData and dataSignature unchanged, so HeartRequestIAB can send the
                // exact signed text to the server.
                purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                notifyPurchase(result, null);
                return true;
            }
            notifyPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            notifyPurchase(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Util.log("Purchase canceled - Response: " + getResponseDesc(responseCode));
            notifyPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            notifyPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        // Read on the calling thread, before the worker starts.
        final String packageName = context.getPackageName();
        // The store consume call runs off the main thread; its result comes back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result;
                String token = purchase.getToken();
                // A purchase whose JSON had neither token field has an empty token, and it is
                // reported as IABHELPER_MISSING_TOKEN without contacting the store.
                if (token == null || token.length() == 0) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    int response = PlayStore.consume(packageName, token);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                    } else {
                        result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even after dispose, unlike on the purchase path, before the
                        // disposed check drops the listener call.
                        flagEndAsync();
                        if (!disposed && listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Formats codes as "code:text" for logs and IabResult messages; an unlisted code such as 5
     * gives "5:Unknown".
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE:
                return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED:
                return "-1003:Purchase signature verification failed";
            case IABHELPER_USER_CANCELLED:
                return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            case IABHELPER_MISSING_TOKEN:
                return "-1007:Missing token";
            case IABHELPER_UNKNOWN_ERROR:
                return "-1008:Unknown error";
            default:
                return code + ":Unknown";
        }
    }

    /** True when signature (Base64) is the SHA1withRSA signature of purchaseData under the app's public key. */
    private boolean verifySignature(String purchaseData, String signature) {
        // A missing key or signature fails verification instead of throwing.
        if (signatureBase64 == null || signature == null) {
            return false;
        }
        try {
            // The key is decoded from signatureBase64 on every call; a malformed key or signature
            // ends in the catch below and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the purchase JSON, so the string must
            // not be reformatted before this point.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Util.log("Purchase signature not verified: " + e);
            return false;
        }
    }

    /**
     * Does nothing when no listener is set, as after dispose.
     */
    private void notifyPurchase(IabResult result, Purchase purchase) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws, naming both operations, e.g. when "consume" starts while "launchPurchaseFlow" is
     * pending.
     */
    private void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }
}
