// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A set of packages. Only ever built by a test. */
public final class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    public Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = availablePackages == null
                ? Collections.<Package>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(availablePackages));
    }

    public String getIdentifier() {
        return identifier;
    }

    /** MainActivity$OfferingsCallback. Never null. */
    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
