// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import android.content.Context;

/**
 * What Purchases.configure is given; the stand-in keeps none of it, so no key or context can
 * turn on "paid".
 * Used by Application.onCreate: new PurchasesConfiguration.Builder(this, key).build().
 */
public final class PurchasesConfiguration {
    private PurchasesConfiguration() {
    }

    public static final class Builder {
        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
