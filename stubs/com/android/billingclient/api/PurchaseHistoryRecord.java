// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

/** Named by BillingCore.onPurchaseHistoryResponse only; the stand-in never makes one. */
public final class PurchaseHistoryRecord {
}
