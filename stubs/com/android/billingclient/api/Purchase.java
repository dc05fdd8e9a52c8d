// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A purchase, read from its JSON. The stand-in never makes one: it only hands back what a test
 * gave to BillingClient.setTestPurchases. JSON fields read: "orderId", "productIds" (array) or
 * "productId", "purchaseTime", "purchaseState" (0 = purchased, 4 = pending, anything else or
 * absent = unspecified), "purchaseToken", "acknowledged" (absent = false). Example:
 * {"orderId":"GPA.1","productId":"yearly_subscription","purchaseTime":1700000000000,
 *  "purchaseState":0,"purchaseToken":"tok-1","acknowledged":true}
 */
public final class Purchase {

    /** Values of getPurchaseState() (BillingCore switches on them). */
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final ArrayList<String> products;
    private final long purchaseTime;
    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.orderId = json.optString("orderId");
        ArrayList<String> ids = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } else if (json.has("productId")) {
            ids.add(json.getString("productId"));
        }
        this.products = ids;
        this.purchaseTime = json.optLong("purchaseTime");
        // Here only 0 gives PURCHASED and only 4 gives PENDING, with any other value or no field
        // giving UNSPECIFIED_STATE; the library's Purchase reads every value but 4, and an absent
        // field, as PURCHASED.
        if (!json.has("purchaseState")) {
            this.purchaseState = PurchaseState.UNSPECIFIED_STATE;
        } else {
            switch (json.optInt("purchaseState", -1)) {
                case 0:
                    this.purchaseState = PurchaseState.PURCHASED;
                    break;
                case 4:
                    this.purchaseState = PurchaseState.PENDING;
                    break;
                default:
                    this.purchaseState = PurchaseState.UNSPECIFIED_STATE;
            }
        }
        this.purchaseToken = json.optString("purchaseToken");
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    /** BillingCore. */
    public String getOriginalJson() {
        return originalJson;
    }

    /** BillingCore. */
    public String getSignature() {
        return signature;
    }

    /** BillingCore. A Purchase.PurchaseState value. */
    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * BillingCore. True when the JSON says so, or once BillingClient.acknowledgePurchase
     * accepted this purchase's token (the stand-in remembers it).
     */
    public boolean isAcknowledged() {
        // The library's isAcknowledged reads only the JSON, so a Purchase there does not change
        // after acknowledgePurchase; here the tokens BillingClient remembers also make it true.
        return acknowledged || BillingClient.isAcknowledgedByTest(purchaseToken);
    }

    /** BillingCore. */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** BillingCore, PricePlansActivity. Product ids (same as getProducts). */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(products);
    }

    /** BillingCore. Product ids. */
    public List<String> getProducts() {
        return Collections.unmodifiableList(products);
    }

    /** BillingCore (logged). */
    public String getOrderId() {
        return orderId;
    }

    /** BillingCore. Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
