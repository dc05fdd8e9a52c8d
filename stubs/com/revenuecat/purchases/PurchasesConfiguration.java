// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import android.content.Context;

/**
 * Holds what Purchases.configure is given; the stand-in reads none of it, so no key or
 * context can turn on "paid".
 * Used by Application.onCreate: new PurchasesConfiguration.Builder(this, key).build().
 */
public final class PurchasesConfiguration {
    private final Context context;
    private final String apiKey;

    private PurchasesConfiguration(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static final class Builder {
        private final Context context;
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context, apiKey);
        }
    }
}
