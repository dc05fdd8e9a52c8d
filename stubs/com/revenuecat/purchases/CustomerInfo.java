// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the customer owns. The stand-in's own answer is {@link #unpaid()}: no entitlements,
 * no expiration dates, no transactions. Anything else is built by a test (public constructor)
 * and handed in with Purchases.setTestCustomerInfo.
 */
public final class CustomerInfo {
    /**
     * Only these three parts exist, while RevenueCat's CustomerInfo also gives
     * activeSubscriptions, latestExpirationDate and originalAppUserId, among others.
     */
    private final EntitlementInfos entitlements;
    private final Map<String, Date> allExpirationDatesByProduct;
    private final List<Transaction> nonSubscriptionTransactions;

    /** Any argument may be null, meaning empty. */
    public CustomerInfo(EntitlementInfos entitlements,
                        Map<String, Date> allExpirationDatesByProduct,
                        List<Transaction> nonSubscriptionTransactions) {
        this.entitlements = entitlements == null ? new EntitlementInfos(null) : entitlements;
        this.allExpirationDatesByProduct = allExpirationDatesByProduct == null
                ? Collections.<String, Date>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(allExpirationDatesByProduct));
        this.nonSubscriptionTransactions = nonSubscriptionTransactions == null
                ? Collections.<Transaction>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(nonSubscriptionTransactions));
    }

    /** A customer with nothing: no entitlement, no expiration date, no transaction. */
    public static CustomerInfo unpaid() {
        return new CustomerInfo(null, null, null);
    }

    /** Application, RestorePurchasesCallback, PremiumCheckCallback, PremiumRefreshCallback. Never null. */
    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    /** Application.saveLatestExpiration. Never null. */
    public Map<String, Date> getAllExpirationDatesByProduct() {
        return allExpirationDatesByProduct;
    }

    /** Application (loops over them). Never null. */
    public List<Transaction> getNonSubscriptionTransactions() {
        return nonSubscriptionTransactions;
    }
}
