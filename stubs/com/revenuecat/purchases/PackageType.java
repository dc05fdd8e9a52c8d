// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/** Kinds of package; PricePlansDialog switches on MONTHLY / THREE_MONTH / ANNUAL / LIFETIME. */
public enum PackageType {
    /**
     * The library's enum has more kinds, such as WEEKLY and SIX_MONTH.
     */
    LIFETIME,
    ANNUAL,
    THREE_MONTH,
    MONTHLY
}
