// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Play Billing client. Nothing is sent anywhere and nothing can be bought:
 * <ul>
 *   <li>startConnection: ready, onBillingSetupFinished(OK);</li>
 *   <li>querySkuDetailsAsync: OK with an empty list (only SkuDetails a test set are listed);</li>
 *   <li>queryPurchasesAsync: OK with an empty list (only purchases a test set are listed);</li>
 *   <li>launchBillingFlow: BILLING_UNAVAILABLE, and the PurchasesUpdatedListener is called with
 *       that result and null purchases;</li>
 *   <li>acknowledgePurchase: ITEM_NOT_OWNED (only a test-set purchase's token is accepted);</li>
 *   <li>after endConnection (or before startConnection) every call answers SERVICE_DISCONNECTED.</li>
 * </ul>
 * Listeners are called at once, on the calling thread.
 *
 * <p>TEST HOOK, for tests only: {@link #setTestSkuDetails}, {@link #setTestPurchases} and
 * {@link #resetTestState}. No context, setting or call of the app turns on "paid".
 */
public final class BillingClient {

    /** Response codes (BillingResult.getResponseCode()). */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Product kinds, as used by SkuDetailsParams.setType and QueryPurchasesParams.setProductType. */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    // ---------------------------------------------------------------- test hook state

    private static final Object TEST_LOCK = new Object();
    private static List<SkuDetails> testSkuDetails = Collections.emptyList();
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();
    private static final Set<String> acknowledgedTokens = new HashSet<>();

    /**
     * TEST HOOK, for tests only: the products querySkuDetailsAsync lists (each answered when its
     * type and sku match the query). Null or empty: none.
     */
    public static void setTestSkuDetails(List<SkuDetails> skuDetails) {
        synchronized (TEST_LOCK) {
            testSkuDetails = skuDetails == null
                    ? Collections.<SkuDetails>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(skuDetails));
        }
    }

    /**
     * TEST HOOK, for tests only: the purchases queryPurchasesAsync answers for productType
     * (SkuType.INAPP or SkuType.SUBS). A launchBillingFlow for a SkuDetails whose sku is among
     * these purchases' products completes with OK and those purchases, and acknowledgePurchase
     * accepts their tokens. Null or empty: none for that type.
     */
    public static void setTestPurchases(String productType, List<Purchase> purchases) {
        synchronized (TEST_LOCK) {
            if (purchases == null || purchases.isEmpty()) {
                testPurchases.remove(productType);
            } else {
                testPurchases.put(productType, Collections.unmodifiableList(new ArrayList<>(purchases)));
            }
        }
    }

    /** TEST HOOK, for tests only: forgets all SkuDetails, purchases and acknowledged tokens. */
    public static void resetTestState() {
        synchronized (TEST_LOCK) {
            testSkuDetails = Collections.emptyList();
            testPurchases.clear();
            acknowledgedTokens.clear();
        }
    }

    static boolean isAcknowledgedByTest(String purchaseToken) {
        synchronized (TEST_LOCK) {
            return purchaseToken != null && acknowledgedTokens.contains(purchaseToken);
        }
    }

    private static List<Purchase> allTestPurchases() {
        List<Purchase> all = new ArrayList<>();
        for (List<Purchase> list : testPurchases.values()) {
            all.addAll(list);
        }
        return all;
    }

    // ---------------------------------------------------------------- client

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** BillingCore: newBuilder(context).enablePendingPurchases().setListener(this).build(). */
    public static Builder newBuilder(Context context) {
        // The context is dropped and build never needs one, whereas the library's builder keeps
        // the context to bind to the Play Store service.
        return new Builder();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    /** BillingCore. True between startConnection and endConnection. */
    public boolean isReady() {
        return ready;
    }

    /** BillingCore. Becomes ready and answers onBillingSetupFinished(OK). */
    public void startConnection(BillingClientStateListener listener) {
        // Setup here always succeeds and onBillingServiceDisconnected is never called; the library
        // connects to the Play Store service asynchronously and can report a failed setup or a
        // later disconnection.
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    /** BillingCore.disconnect. No longer ready; no listener is called. */
    public void endConnection() {
        ready = false;
    }

    /** BillingCore. OK with the test SkuDetails matching type and skus; empty list if none. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(disconnected(), new ArrayList<SkuDetails>());
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (TEST_LOCK) {
            for (SkuDetails details : testSkuDetails) {
                boolean typeMatches = params.getSkuType() == null
                        || params.getSkuType().equalsIgnoreCase(details.getType());
                if (typeMatches && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /** BillingCore. OK with the test purchases of that product type; empty list if none. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
            return;
        }
        List<Purchase> found;
        synchronized (TEST_LOCK) {
            List<Purchase> set = testPurchases.get(params.getProductType());
            found = set == null ? new ArrayList<Purchase>() : new ArrayList<>(set);
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * BillingCore. Unpaid: calls the PurchasesUpdatedListener with BILLING_UNAVAILABLE and null
     * purchases, then returns that result. Only when a test set a purchase of the flow's sku:
     * calls the listener with OK and those purchases, then returns OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult outcome;
        List<Purchase> bought = new ArrayList<>();
        if (!ready) {
            outcome = disconnected();
        } else {
            SkuDetails details = params.getSkuDetails();
            if (details != null) {
                synchronized (TEST_LOCK) {
                    for (Purchase purchase : allTestPurchases()) {
                        if (purchase.getProducts().contains(details.getSku())) {
                            bought.add(purchase);
                        }
                    }
                }
            }
            outcome = bought.isEmpty()
                    ? result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device")
                    : result(BillingResponseCode.OK, "");
        }
        if (purchasesUpdatedListener != null) {
            // The library shows a purchase screen and calls this listener later with the user's
            // outcome; here no screen is shown and the listener runs before launchBillingFlow
            // returns.
            purchasesUpdatedListener.onPurchasesUpdated(outcome,
                    outcome.getResponseCode() == BillingResponseCode.OK ? bought : null);
        }
        return outcome;
    }

    /**
     * BillingCore. ITEM_NOT_OWNED, except for the token of a test-set purchase: OK, and from then
     * on that Purchase reports isAcknowledged() == true.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            listener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        String token = params.getPurchaseToken();
        boolean owned = false;
        synchronized (TEST_LOCK) {
            for (Purchase purchase : allTestPurchases()) {
                if (token != null && token.equals(purchase.getPurchaseToken())) {
                    owned = true;
                    acknowledgedTokens.add(token);
                    break;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(owned
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned"));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted; changes nothing. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked here; the library's build throws IllegalArgumentException when no
         * PurchasesUpdatedListener was set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
