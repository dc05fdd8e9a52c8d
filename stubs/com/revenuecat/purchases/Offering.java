// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A set of packages. Only ever built by a test (the real constructor's shape; the identifier is not kept). */
public final class Offering {
    private final List<Package> availablePackages;

    /**
     * Unlike the library's Offering, this has no getMonthly or getAnnual.
     */
    public Offering(String identifier, List<Package> availablePackages) {
        this.availablePackages = availablePackages == null
                ? Collections.<Package>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(availablePackages));
    }

    /** MainActivity$OfferingsCallback. Never null. */
    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
