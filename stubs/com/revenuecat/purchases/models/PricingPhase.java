// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/** One phase of a subscription option. PricePlansDialog reads getBillingPeriod of the free phase. */
public final class PricingPhase {
    /**
     * Unlike the library's phase, no price is kept.
     */
    private final Period billingPeriod;

    public PricingPhase(Period billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public Period getBillingPeriod() {
        return billingPeriod;
    }
}
