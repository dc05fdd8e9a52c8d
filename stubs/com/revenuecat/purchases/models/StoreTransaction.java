// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/**
 * Only here because PurchaseCallback.onCompleted names it. The stand-in never completes a
 * purchase, so it never makes one.
 */
public final class StoreTransaction {
    /**
     * Unlike the library's transaction, this has no members.
     */
    private StoreTransaction() {
    }
}
