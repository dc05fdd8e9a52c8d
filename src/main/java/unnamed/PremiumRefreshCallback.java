/*
 * Same handling as PremiumCheckCallback: a successful customer info fetch dismisses the progress
 * dialog and toasts one of two string resources depending on the Premium access entitlement, and a
 * failure toasts the error message.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

public class PremiumRefreshCallback implements ReceiveCustomerInfoCallback {
    public final Context context;
    public final ProgressDialog dialog;

    public PremiumRefreshCallback(Context context, ProgressDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onReceived(CustomerInfo customerInfo) {
        dialog.dismiss();
        EntitlementInfo premium = customerInfo.getEntitlements().get("Premium access");
        String message;
        if (premium != null && premium.isActive()) {
            message = context.getString(2131888166);
        } else {
            message = context.getString(2131887994);
        }
        AppUtils.showToastShort(context, message);
    }

    @Override
    public void onError(PurchasesError error) {
        // On error the toast is shown before the dialog is dismissed, the reverse of the success
        // path.
        AppUtils.showToastShort(context, error.getMessage());
        dialog.dismiss();
    }
}
