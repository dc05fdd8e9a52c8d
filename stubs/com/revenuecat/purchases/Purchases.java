// Stand-in for RevenueCat purchases-android (not served by Maven); answers unpaid.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;

import java.util.Map;

/**
 * Entry point. Nothing is sent anywhere and nothing can be bought:
 * <ul>
 *   <li>restorePurchases answers onReceived with a CustomerInfo that has no
 *       entitlement ({@link CustomerInfo#unpaid()});</li>
 *   <li>getOfferings answers onReceived with an Offerings that has no current offering;</li>
 *   <li>purchasePackage answers onError("Purchases are not available on this device",
 *       userCancelled=false);</li>
 *   <li>syncPurchases, logIn, logOut, setAttributes do nothing.</li>
 * </ul>
 * Callbacks are called at once, on the calling thread.
 *
 * <p>TEST HOOK: only {@link #setTestCustomerInfo} and {@link #setTestOfferings}, called by a
 * test, change those answers. No configuration, key, user id or attribute does.
 */
public final class Purchases {
    /** Message of the error a purchase attempt ends with. */
    public static final String NOT_AVAILABLE_MESSAGE = "Purchases are not available on this device";

    /**
     * The configured instance, null before configure. Public because Kotlin callers write
     * Purchases.sharedInstance (LoginActivity.kt) and Kotlin does not turn a Java static getter
     * into a property; Java callers use getSharedInstance(). Set only by configure.
     */
    public static volatile Purchases sharedInstance;

    // Test hook state; null means "nothing set by a test".
    private static volatile CustomerInfo testCustomerInfo;
    private static volatile Offerings testOfferings;

    private volatile UpdatedCustomerInfoListener updatedCustomerInfoListener;

    private Purchases() {
    }

    /**
     * Application.onCreate. Makes (or replaces) the shared instance; returns it. The
     * configuration (context, API key) is not used and cannot turn on "paid".
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        // The configuration is dropped here, while the library uses its API key for every backend
        // call.
        Purchases purchases = new Purchases();
        sharedInstance = purchases;
        return purchases;
    }

    /**
     * Application, PricePlansDialog, BillingCore, SettingsFragment. Like the real library,
     * fails (IllegalStateException) before configure.
     */
    public static Purchases getSharedInstance() {
        Purchases purchases = sharedInstance;
        if (purchases == null) {
            throw new IllegalStateException(
                    "Purchases.configure must be called before Purchases.getSharedInstance()");
        }
        return purchases;
    }

    // ---------------------------------------------------------------- test hook

    /**
     * TEST HOOK, for tests only: makes restorePurchases answer this
     * CustomerInfo, and hands it at once to the shared instance's UpdatedCustomerInfoListener
     * if one is set. Pass null to go back to the unpaid answer (the listener is then not called).
     */
    public static void setTestCustomerInfo(CustomerInfo customerInfo) {
        testCustomerInfo = customerInfo;
        Purchases purchases = sharedInstance;
        if (customerInfo != null && purchases != null) {
            UpdatedCustomerInfoListener listener = purchases.updatedCustomerInfoListener;
            if (listener != null) {
                listener.onReceived(customerInfo);
            }
        }
    }

    /**
     * TEST HOOK, for tests only: makes getOfferings answer these Offerings. Pass null to go
     * back to the default answer (an Offerings with no current offering).
     */
    public static void setTestOfferings(Offerings offerings) {
        testOfferings = offerings;
    }

    private static CustomerInfo currentCustomerInfo() {
        CustomerInfo info = testCustomerInfo;
        return info != null ? info : CustomerInfo.unpaid();
    }

    // ---------------------------------------------------------------- instance API

    /** Application.onCreate. Remembered; called only from setTestCustomerInfo. */
    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        this.updatedCustomerInfoListener = listener;
    }

    /** PricePlansDialog (RestorePurchasesCallback). Finds nothing: onReceived with the unpaid CustomerInfo unless a test set one. */
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        // The library asks the store and its backend and answers later, possibly through onError;
        // here the answer is at once and onError is never called.
        callback.onReceived(currentCustomerInfo());
    }

    /** For MainActivity$OfferingsCallback. onReceived with the test Offerings, else one with no current offering. */
    public void getOfferings(ReceiveOfferingsCallback callback) {
        Offerings offerings = testOfferings;
        // No fetch is made, while the library loads offerings from its backend and may answer
        // onError.
        callback.onReceived(offerings != null ? offerings : new Offerings(null));
    }

    /** Never completes: onError(NOT_AVAILABLE_MESSAGE), userCancelled false. */
    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        // The library opens the store's purchase screen; here the error comes before any screen is
        // shown.
        callback.onError(new PurchasesError(NOT_AVAILABLE_MESSAGE), false);
    }

    /** BillingCore. Does nothing. */
    public void syncPurchases() {
    }

    /** LoginActivity.kt. Does nothing; grants nothing. */
    public void logIn(String newAppUserId) {
    }

    /** SettingsFragment. Does nothing; does not touch the test hook state. */
    public void logOut() {
    }

    /** LoginActivity.kt (uid, email; values may be null). Does nothing; grants nothing. */
    public void setAttributes(Map<String, String> attributes) {
    }
}
