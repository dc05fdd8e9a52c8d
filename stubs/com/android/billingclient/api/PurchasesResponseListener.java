// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** BillingCore (queryPurchasesAsync). */
public interface PurchasesResponseListener {
    /** @param purchases never null; empty unless a test set purchases */
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
