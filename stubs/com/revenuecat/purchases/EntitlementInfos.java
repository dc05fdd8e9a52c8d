// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Entitlements of a CustomerInfo, by name (e.g. "Premium access"). Empty unless a test filled it. */
public final class EntitlementInfos {
    private final Map<String, EntitlementInfo> all;

    public EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all == null
                ? Collections.<String, EntitlementInfo>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(all));
    }

    /** Application, RestorePurchasesCallback, PremiumCheckCallback, PremiumRefreshCallback. Null when absent. */
    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
