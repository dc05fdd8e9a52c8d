// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;

/** Implemented in Application.onCreate. */
public interface UpdatedCustomerInfoListener {
    void onReceived(CustomerInfo customerInfo);
}
