/*
 * Holds the views and values the paywall's monthly card needs. On a tap it passes them all, with
 * the tapped view, to the static PricePlansDialog.onMonthlyPlanClicked, which does the selecting.
 * It keeps no state of its own beyond the references captured at construction, so one instance
 * serves any number of taps.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Selects the monthly plan of the paywall when its card is tapped.
 */
public class MonthlyPlanClickListener implements View.OnClickListener {
    private final PricePlansDialog dialog;
    private final ConstraintLayout cardMonthly, cardThreeMonth, cardAnnual, cardLifetime;
    private final ImageView checkMonthly, checkThreeMonth, checkAnnual, checkLifetime;
    private final boolean activateLifetimePurchase;
    private final TextView tvPrice, tvCta;
    private final String monthlyPrice;

    /**
     * The parameter order differs from the field order. Callers must follow this signature
     * exactly: many parameters share a type, so a swapped argument still compiles.
     */
    public MonthlyPlanClickListener(PricePlansDialog dialog, ConstraintLayout cardMonthly, ImageView checkMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardAnnual, boolean activateLifetimePurchase, ConstraintLayout cardLifetime, ImageView checkThreeMonth, ImageView checkAnnual, ImageView checkLifetime, TextView tvPrice, String monthlyPrice, TextView tvCta) {
        this.dialog = dialog;
        this.cardMonthly = cardMonthly;
        this.checkMonthly = checkMonthly;
        this.cardThreeMonth = cardThreeMonth;
        this.cardAnnual = cardAnnual;
        this.activateLifetimePurchase = activateLifetimePurchase;
        this.cardLifetime = cardLifetime;
        this.checkThreeMonth = checkThreeMonth;
        this.checkAnnual = checkAnnual;
        this.checkLifetime = checkLifetime;
        this.tvPrice = tvPrice;
        this.monthlyPrice = monthlyPrice;
        this.tvCta = tvCta;
    }

    @Override
    public void onClick(View v) {
        // Forwards in the order onMonthlyPlanClicked expects, adding v, the view that was tapped.
        PricePlansDialog.onMonthlyPlanClicked(dialog, cardMonthly, checkMonthly, cardThreeMonth, cardAnnual, activateLifetimePurchase, cardLifetime, checkThreeMonth, checkAnnual, checkLifetime, tvPrice, monthlyPrice, tvCta, v);
    }
}
