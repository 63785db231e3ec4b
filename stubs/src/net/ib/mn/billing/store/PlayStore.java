/*
 * STAND-IN for the Google Play Store's in-app billing service (the store side that the app's
 * net.ib.mn.billing.util.IabHelper talks to). Google Play can't be had here, so this plain
 * stand-in answers every request itself: billing is always supported, and every purchase ends
 * unpaid, as if the buyer cancelled on the Play purchase screen. Nothing is charged and nothing
 * is owned. Only test code may set {@link #paid} to true, to follow the app's paid path.
 */
package net.ib.mn.billing.store;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PlayStore {
    /** Response codes of the billing service. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Test-only switch. Default false: every purchase ends unpaid (cancelled). */
    public static boolean paid = false;

    /** Tokens of purchases made while {@link #paid} was set, until they are consumed. */
    private static final Set<String> owned = new HashSet<>();

    private PlayStore() {
    }

    /** In-app billing is reported as supported, so the helper's setup succeeds. */
    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * What the Play purchase screen hands back for one purchase: an Intent with RESPONSE_CODE,
     * and for a paid purchase INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
     */
    public static synchronized Intent buy(String packageName, String sku, String developerPayload) {
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return data;
        }
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "STANDIN." + token);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.add(token);
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    /** Consumes an owned purchase; an unknown token is not owned. */
    public static synchronized int consume(String packageName, String purchaseToken) {
        if (purchaseToken != null && owned.remove(purchaseToken)) {
            return RESULT_OK;
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
