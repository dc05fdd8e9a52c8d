/*
 * Handles the result of the restorePurchases call that PricePlansDialog starts. It dismisses the
 * spinner it was given and shows a short toast with either the error message, a success message or
 * a no-subscription message.
 */
package unnamed;

import android.app.ProgressDialog;

import com.microsoft.identity.msal.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

public class RestorePurchasesCallback implements ReceiveCustomerInfoCallback {
    public final PricePlansDialog dialog;
    public final ProgressDialog progressDialog;

    public RestorePurchasesCallback(PricePlansDialog dialog, ProgressDialog progressDialog) {
        this.dialog = dialog;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onError(PurchasesError purchasesError) {
        // On error the message comes straight from RevenueCat's PurchasesError, and the spinner is
        // dismissed after the toast is queued.
        AppUtils.showToastShort(dialog.getContext(), purchasesError.getMessage());
        progressDialog.dismiss();
    }

    @Override
    public void onReceived(CustomerInfo customerInfo) {
        progressDialog.dismiss();
        // Counts as restored only when an entitlement keyed exactly "Premium access" exists. A
        // missing entitlement map or any other key reports that there are no active subscriptions.
        if (customerInfo.getEntitlements() != null &&
                customerInfo.getEntitlements().get("Premium access") != null) {
            AppUtils.showToastShort(dialog.getContext(), dialog.getString(R.string.success_restore));
        } else {
            AppUtils.showToastShort(dialog.getContext(), dialog.getString(R.string.info_no_active_subscriptions_msg));
        }
    }
}
