/*
 * Handles a customer info fetch for the premium check: it closes the progress dialog and shows a
 * short toast saying whether the Premium access entitlement is active, or the error message if the
 * fetch failed.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

public class PremiumCheckCallback implements ReceiveCustomerInfoCallback {
    public final Context context;
    public final ProgressDialog dialog;

    public PremiumCheckCallback(Context context, ProgressDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onError(PurchasesError error) {
        AppUtils.showToastShort(context, error.getMessage());
        dialog.dismiss();
    }

    @Override
    public void onReceived(CustomerInfo customerInfo) {
        dialog.dismiss();
        // A missing entitlement is treated the same as an inactive one and picks the second
        // message.
        EntitlementInfo premium = customerInfo.getEntitlements().get("Premium access");
        String message;
        if (premium != null && premium.isActive()) {
            message = context.getString(2131888166);
        } else {
            message = context.getString(2131887994);
        }
        AppUtils.showToastShort(context, message);
    }
}
