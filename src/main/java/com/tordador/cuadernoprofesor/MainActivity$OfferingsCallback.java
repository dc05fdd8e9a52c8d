/*
 * Receives the purchases library's offerings and, on the main thread, adds a
 * DiscountedYearlyFragment for the first annual package in the current offering. Errors are posted
 * to a method that does nothing.
 */
package com.tordador.cuadernoprofesor;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentTransaction;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.List;

import unnamed.DiscountedYearlyFragment;

public class MainActivity$OfferingsCallback implements ReceiveOfferingsCallback {
    public final MainActivity activity;

    public MainActivity$OfferingsCallback(MainActivity activity) {
        this.activity = activity;
    }

    public static void onOfferingsFailed() {
    }

    // Shows the discounted yearly offer for the first annual package found
    private void showDiscountedYearly(Offerings offerings) {
        // Skips the offer when the activity is finishing or destroyed, since a fragment cannot be
        // added then, or when there is no current offering.
        if (!activity.isFinishing() && !activity.isDestroyed() && offerings.getCurrent() != null) {
            List packages = offerings.getCurrent().getAvailablePackages();

            for (Object icommpackage : packages) {
                com.revenuecat.purchases.Package offeringPackage = (com.revenuecat.purchases.Package) icommpackage;
                if (offeringPackage.getPackageType().equals(PackageType.ANNUAL)) {
                    // Flushes queued transactions first; the break below means at most one
                    // fragment is added per call.
                    activity.getSupportFragmentManager().executePendingTransactions();
                    DiscountedYearlyFragment offeringFragment = new DiscountedYearlyFragment();
                    offeringFragment.setPackage(offeringPackage);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.add(offeringFragment, "discounted_yearly");
                    transaction.commit();
                    break;
                }
            }

        }
    }

    @Override
    public void onError(PurchasesError error) {
        // Posting to the main looper keeps fragment work on the UI thread, whatever thread
        // delivers the callback.
        new Handler(Looper.getMainLooper()).post(() -> onOfferingsFailed());
    }

    @Override
    public void onReceived(Offerings offerings) {
        new Handler(Looper.getMainLooper()).post(() -> showDiscountedYearly(offerings));
    }
}
