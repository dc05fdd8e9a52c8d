// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

/** BillingCore.acknowledgeListener. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
