// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** Implemented by BillingCore. */
public interface PurchasesUpdatedListener {
    /** @param purchases null when the purchase did not happen */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
