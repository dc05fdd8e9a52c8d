// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/**
 * Error handed to a callback's onError. Callers read getMessage()
 * (RestorePurchasesCallback, PremiumCheckCallback, PremiumRefreshCallback, MainActivity).
 */
public final class PurchasesError {
    /**
     * Unlike the library's PurchasesError, this carries no error code.
     */
    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
