/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw text and the
 * signature unchanged beside the parsed fields. Text that is not a JSON object throws
 * JSONException, which IabHelper reports as IABHELPER_BAD_RESPONSE.
 */
package net.ib.mn.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data JSON the store returns.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" for a missing key, so sku and developerPayload are never null.
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken"; with neither present the token is "",
        // which consumeAsync rejects as a missing token.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
