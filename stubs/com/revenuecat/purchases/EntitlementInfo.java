// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/** One entitlement of a CustomerInfo. Only ever built by a test. */
public final class EntitlementInfo {
    private final String identifier;
    private final boolean active;

    public EntitlementInfo(String identifier, boolean active) {
        this.identifier = identifier;
        this.active = active;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** Application, PremiumCheckCallback, PremiumRefreshCallback. */
    public boolean isActive() {
        return active;
    }
}
