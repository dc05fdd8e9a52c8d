/*
 * Captures the paywall's plan cards, check marks, price and call-to-action views, plus the annual
 * price and the trial flag, when it is built. On a tap it hands all of them, with the tapped view,
 * to PricePlansDialog.onAnnualPlanClicked, which does the selecting. The listener holds no logic
 * of its own, so what choosing the annual plan changes on screen is decided in that method.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Selects the annual plan of the paywall when its card is tapped.
 */
public class AnnualPlanClickListener implements View.OnClickListener {
    private final PricePlansDialog dialog;
    private final ConstraintLayout cardAnnual, cardMonthly, cardThreeMonth, cardLifetime;
    private final ImageView checkAnnual, checkMonthly, checkThreeMonth, checkLifetime;
    private final boolean activateLifetimePurchase, hasTrial;
    private final TextView tvPrice, tvCta;
    private final String annualPrice;

    /**
     * Several parameters share a type (four cards, four checks, two TextViews), so the caller must
     * pass each plan's view in its own slot; a swap would still compile.
     */
    public AnnualPlanClickListener(PricePlansDialog dialog, ConstraintLayout cardAnnual, boolean activateLifetimePurchase, ImageView checkAnnual, ConstraintLayout cardMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardLifetime, ImageView checkMonthly, ImageView checkThreeMonth, ImageView checkLifetime, TextView tvPrice, boolean hasTrial, String annualPrice, TextView tvCta) {
        this.dialog = dialog;
        this.cardAnnual = cardAnnual;
        this.activateLifetimePurchase = activateLifetimePurchase;
        this.checkAnnual = checkAnnual;
        this.cardMonthly = cardMonthly;
        this.cardThreeMonth = cardThreeMonth;
        this.cardLifetime = cardLifetime;
        this.checkMonthly = checkMonthly;
        this.checkThreeMonth = checkThreeMonth;
        this.checkLifetime = checkLifetime;
        this.tvPrice = tvPrice;
        this.hasTrial = hasTrial;
        this.annualPrice = annualPrice;
        this.tvCta = tvCta;
    }

    @Override
    public void onClick(View v) {
        // The arguments go in the constructor's order, with the tapped view last, which is the
        // order onAnnualPlanClicked takes.
        PricePlansDialog.onAnnualPlanClicked(dialog, cardAnnual, activateLifetimePurchase, checkAnnual, cardMonthly, cardThreeMonth, cardLifetime, checkMonthly, checkThreeMonth, checkLifetime, tvPrice, hasTrial, annualPrice, tvCta, v);
    }
}
