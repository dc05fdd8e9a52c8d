// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/**
 * What getOfferings answers. Unless a test set one with Purchases.setTestOfferings, the
 * stand-in answers an Offerings with no current offering (getCurrent() == null).
 */
public final class Offerings {
    /**
     * Unlike the library's Offerings, no map of all offerings is kept.
     */
    private final Offering current;

    /** @param current the current offering, or null for none */
    public Offerings(Offering current) {
        this.current = current;
    }

    /** MainActivity$OfferingsCallback. Null when there is no current offering. */
    public Offering getCurrent() {
        return current;
    }
}
