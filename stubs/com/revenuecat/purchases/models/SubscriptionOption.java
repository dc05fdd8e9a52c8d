// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/** One way to subscribe to a product. Only ever built by a test. */
public final class SubscriptionOption {
    /**
     * Unlike the library, only the free phase is kept.
     */
    private final PricingPhase freePhase;

    /** @param freePhase the free-trial phase, or null when this option has none */
    public SubscriptionOption(PricingPhase freePhase) {
        this.freePhase = freePhase;
    }

    /** PricePlansDialog. Null when the option has no free phase. */
    public PricingPhase getFreePhase() {
        return freePhase;
    }
}
