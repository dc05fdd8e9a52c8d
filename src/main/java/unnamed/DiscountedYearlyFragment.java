/*
 * Builds an alert dialog for the package set before it is shown, with the package's formatted
 * price in the message. Buy hands the package to the host activity; Cancel only closes the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.revenuecat.purchases.Package;
import com.tordador.cuadernoprofesor.R;

/**
 * The discounted yearly offer: shows the annual package it is given and buys it through the host.
 */
public class DiscountedYearlyFragment extends DialogFragment {
    public Package offeringPackage;

    /**
     * Must be called before the dialog is created, because onCreateDialog reads the package's
     * product price.
     */
    public void setPackage(Package offeringPackage) {
        this.offeringPackage = offeringPackage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.discounted_yearly_title)
                .setMessage(getString(R.string.discounted_yearly_price, offeringPackage.getProduct().getPrice().getFormatted()))
                .setPositiveButton(R.string.buy, (dialog, which) -> ((PricePlansListener) requireActivity()).purchasePackage(offeringPackage))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
