// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

/** The error kinds this stand-in reports. */
public enum PurchasesErrorCode {
    /** A purchase was attempted; purchases cannot be made here. */
    PurchaseNotAllowedError,
    /** The store cannot be reached. */
    StoreProblemError
}
