// Stand-in for Google Play Billing Library (not served by Maven); answers unpaid.
package com.android.billingclient.api;

/** BillingCore: QueryPurchasesParams.newBuilder().setProductType(type).build(). */
public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Accepts a null product type, where the Play Billing Library's build throws instead.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
