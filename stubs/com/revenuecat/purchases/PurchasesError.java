// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/**
 * Error handed to a callback's onError. Callers read getMessage()
 * (RestorePurchasesCallback, PremiumCheckCallback, PremiumRefreshCallback).
 */
public final class PurchasesError {
    private final PurchasesErrorCode code;
    private final String message;

    public PurchasesError(PurchasesErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PurchasesError(" + code + ", " + message + ")";
    }
}
