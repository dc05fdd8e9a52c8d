// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The subscription options of a product. Only ever built by a test. */
public final class SubscriptionOptions {
    /**
     * The library's SubscriptionOptions is itself a List; here only getFreeTrial reads the
     * options.
     */
    private final List<SubscriptionOption> options;

    public SubscriptionOptions(List<SubscriptionOption> options) {
        this.options = options == null
                ? Collections.<SubscriptionOption>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(options));
    }

    /** PricePlansDialog. The first option that has a free phase, or null when none has. */
    public SubscriptionOption getFreeTrial() {
        for (SubscriptionOption option : options) {
            if (option != null && option.getFreePhase() != null) {
                return option;
            }
        }
        return null;
    }
}
