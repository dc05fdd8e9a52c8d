// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/** A one-time (non-subscription) purchase in a CustomerInfo. Only ever built by a test. */
public final class Transaction {
    /**
     * No id or date, unlike the library's Transaction.
     */
    private final String productIdentifier;

    public Transaction(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    /** Application (compared with "cuaderno_profesor_premium"). */
    public String getProductIdentifier() {
        return productIdentifier;
    }
}
