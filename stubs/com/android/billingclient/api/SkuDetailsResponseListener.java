// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** BillingCore (querySkuDetailsAsync; lambdas and an anonymous class). */
public interface SkuDetailsResponseListener {
    /** @param skuDetailsList never null; empty unless a test set SkuDetails */
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
