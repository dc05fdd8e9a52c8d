// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/** One entitlement of a CustomerInfo. Only ever built by a test (the real constructor's shape; the identifier is not kept). */
public final class EntitlementInfo {
    private final boolean active;

    /**
     * Unlike the library's EntitlementInfo, no identifier, expiry or renewal state is kept.
     */
    public EntitlementInfo(String identifier, boolean active) {
        this.active = active;
    }

    /** Application, PremiumCheckCallback, PremiumRefreshCallback. */
    public boolean isActive() {
        return active;
    }
}
