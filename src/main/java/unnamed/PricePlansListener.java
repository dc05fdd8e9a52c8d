package unnamed;

import com.revenuecat.purchases.Package;

/**
 * The host of the paywall: it loads the plans, buys the chosen one and tracks the purchase.
 */
public interface PricePlansListener {
    void onPricePlansShown();

    void loadPackages();

    boolean isPurchaseInProgress();

    void purchasePackage(Package offeringPackage);
}
