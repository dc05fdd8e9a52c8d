// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

/** The store product behind a Package. Only ever built by a test. */
public final class StoreProduct {
    /**
     * The library's StoreProduct is an interface that also gives id and period; here, three
     * fields.
     */
    private final String title;
    private final Price price;
    private final SubscriptionOptions subscriptionOptions;

    /** @param subscriptionOptions null for a one-time product */
    public StoreProduct(String title, Price price, SubscriptionOptions subscriptionOptions) {
        this.title = title;
        this.price = price;
        this.subscriptionOptions = subscriptionOptions;
    }

    /** PricePlansActivity.onPricePlanPurchase (logged). */
    public String getTitle() {
        return title;
    }

    /** PricePlansDialog (getFormatted). */
    public Price getPrice() {
        return price;
    }

    /** PricePlansDialog (getFreeTrial, annual package). Null for a one-time product. */
    public SubscriptionOptions getSubscriptionOptions() {
        return subscriptionOptions;
    }
}
