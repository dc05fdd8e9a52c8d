// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from its JSON (fields "productId", "type", "price").
 * The stand-in never makes one: it only hands back what a test gave to
 * BillingClient.setTestSkuDetails. Example JSON:
 * {"productId":"yearly_subscription","type":"subs","price":"9.99 EUR"}
 */
public final class SkuDetails {
    private final String originalJson;
    private final String sku;
    private final String type;
    private final String price;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.originalJson = jsonSkuDetails;
        this.sku = json.optString("productId");
        this.type = json.optString("type");
        this.price = json.optString("price");
    }

    /** BillingCore, PricePlansActivity. */
    public String getSku() {
        return sku;
    }

    /** BillingCore, PricePlansActivity ("inapp" or "subs"). */
    public String getType() {
        return type;
    }

    /** BillingCore, PricePlansActivity (formatted price text). */
    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
