// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/** A product's price as shown to the user. Only ever built by a test. */
public final class Price {
    /**
     * No amount or currency, unlike the library.
     */
    private final String formatted;

    public Price(String formatted) {
        this.formatted = formatted;
    }

    /** PricePlansDialog. */
    public String getFormatted() {
        return formatted;
    }
}
