// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/** Implemented by BillingCore (the stand-in never calls it: no history query is offered). */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
