/*
 * STAND-IN for the Google Play Store's in-app billing service (the store side that the app's
 * net.ib.mn.billing.util.IabHelper talks to). Google Play can't be had here, so this plain
 * stand-in answers every request itself: billing is always supported, and every purchase ends
 * unpaid, as if the buyer cancelled on the Play purchase screen. Nothing is charged and nothing
 * is owned.
 */
package net.ib.mn.billing.store;

import android.content.Intent;

public class PlayStore {
    /** Response codes of the billing service. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private PlayStore() {
    }

    /** In-app billing is reported as supported, so the helper's setup succeeds. */
    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /** What the Play purchase screen hands back for one purchase: an Intent with RESPONSE_CODE cancelled. */
    public static Intent buy(String packageName, String sku, String developerPayload) {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        return data;
    }

    /** Nothing is owned, so nothing can be consumed. */
    public static int consume(String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
