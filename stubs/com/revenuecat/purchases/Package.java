// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

/**
 * One purchasable package of an offering. Only ever built by a test (public constructor, the
 * real one's shape; the identifier is not kept); the stand-in itself never makes one.
 */
public final class Package {
    private final PackageType packageType;
    private final StoreProduct product;

    /**
     * Unlike the library's Package, this has no getIdentifier.
     */
    public Package(String identifier, PackageType packageType, StoreProduct product) {
        this.packageType = packageType;
        this.product = product;
    }

    /** MainActivity$OfferingsCallback, PricePlansDialog. */
    public PackageType getPackageType() {
        return packageType;
    }

    /** PricePlansDialog (getPrice, getSubscriptionOptions), PricePlansActivity (getTitle). */
    public StoreProduct getProduct() {
        return product;
    }
}
