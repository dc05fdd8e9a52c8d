/*
 * Shows a full-screen, non-cancelable paywall that lists monthly, three-month, annual and lifetime
 * plans from RevenueCat Package objects and hands the chosen one to the host activity. onAttach
 * casts the host to PricePlansListener. onCreateDialog builds the dialog, sizes the header, calls
 * bindPlanViews and starts a countdown before the close button appears. bindPlanViews reads the
 * shared packages list, fills in prices and trial text, picks the default plan and wires the click
 * handlers. Each select method restyles all four cards and updates selectedType, which
 * purchaseSelectedPlan later reads. onPackagesLoaded replaces packages and rebinds the showing
 * dialog.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.microsoft.identity.msal.R;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.SubscriptionOption;

import java.util.ArrayList;
import java.util.List;

public class PricePlansDialog extends DialogFragment {

    /**
     * Untyped list that bindPlanViews casts to List<Package>. Null or empty means no offerings,
     * which hides the plan cards. onPackagesLoaded replaces it, and null becomes an empty list.
     */
    public List packages = new ArrayList<>();
    /**
     * bindPlanViews sets each of these four fields from the package with the matching PackageType.
     * A field stays null when packages has no package of that type. purchaseSelectedPlan passes
     * the field that matches selectedType to the listener.
     */
    public Package monthlyPackage = null;
    public Package threeMonthPackage = null;
    public Package annualPackage = null;
    public Package lifetimePackage = null;
    /**
     * Spinner that showLoading creates while the listener reloads packages; onPackagesLoaded
     * dismisses it. The restore flow uses its own local spinner instead.
     */
    public ProgressDialog progressDialog;
    /**
     * Host activity, set in onAttach. onCreateDialog calls it straight away, so it must be
     * attached first.
     */
    public PricePlansListener listener;
    /**
     * Current plan choice. It starts as ANNUAL, and bindPlanViews switches it to MONTHLY unless
     * the paywall_anual_default setting is on. Each select method returns early when its type is
     * already selected, so tapping the highlighted card again does nothing.
     */
    public PackageType selectedType = PackageType.ANNUAL;

    // Entry points used by the plan click listeners
    public static void onMonthlyPlanClicked(PricePlansDialog pricePlansDialog, ConstraintLayout cardMonthly, ImageView checkMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardAnnual, boolean activate_lifetime_purchase, ConstraintLayout cardLifetime, ImageView checkThreeMonth, ImageView checkAnnual, ImageView checkLifetime, TextView tvPrice, String monthlyPrice, TextView tvCta, View v) {
        // Static forwarder that lets code outside this class reach the private selectMonthlyPlan.
        // The arguments are passed through in the same order.
        pricePlansDialog.selectMonthlyPlan(cardMonthly, checkMonthly, cardThreeMonth, cardAnnual, activate_lifetime_purchase, cardLifetime, checkThreeMonth, checkAnnual, checkLifetime, tvPrice, monthlyPrice, tvCta, v);
    }

    public static void onAnnualPlanClicked(PricePlansDialog pricePlansDialog, ConstraintLayout cardAnnual, boolean activate_lifetime_purchase, ImageView checkAnnual, ConstraintLayout cardMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardLifetime, ImageView checkMonthly, ImageView checkThreeMonth, ImageView checkLifetime, TextView tvPrice, boolean hasTrial, String annualPrice, TextView tvCta, View view) {
        // Static forwarder to the private selectAnnualPlan. Unlike the monthly one, it also passes
        // hasTrial so the price line can use the free-trial wording.
        pricePlansDialog.selectAnnualPlan(cardAnnual, activate_lifetime_purchase, checkAnnual, cardMonthly, cardThreeMonth, cardLifetime, checkMonthly, checkThreeMonth, checkLifetime, tvPrice, hasTrial, annualPrice, tvCta, view);
    }

    public static void dismissDialog(Dialog dialog, View view) {
        // The view parameter only fits the click lambda on btnClose. Dismissing the Dialog closes
        // the paywall, because Back and outside taps are blocked.
        dialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement PricePlansListener. If it does not, the cast fails
            // and is rethrown with a readable message, so the fragment cannot attach to any other
            // host.
            this.listener = (PricePlansListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PricePlansDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Called before any view is built, so it relies on onAttach having set listener.
        listener.onPricePlansShown();

        // Translucent, title-less full-screen theme. The empty onBackPressed swallows the Back
        // key, so together with setCancelable(false) only btnClose can close the paywall.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                // Bloquear el comportamiento de retorno
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Inflated with a null parent because the view becomes the Dialog's content view below
        // rather than a child of an existing container.
        View dialogView = inflater.inflate(R.layout.dialog_generic_prices,null);

        ImageButton btnClose = (ImageButton) dialogView.findViewById(R.id.btnClose);
        ImageView ivHeader = (ImageView) dialogView.findViewById(R.id.ivHeader);
        LinearLayout diaglogText = (LinearLayout) dialogView.findViewById(R.id.diaglogText);
        RelativeLayout rvTextContainer = dialogView.findViewById(R.id.rvTextContainer);
        RelativeLayout rvTimerContainer = dialogView.findViewById(R.id.ll_timer_container);
        ProgressBar progress_wheel = dialogView.findViewById(R.id.progress_wheel);
        TextView tvTimer = dialogView.findViewById(R.id.tv_timer);
        // With bullet points on, the header image and text container take the measured height of
        // the text block. post defers this until after layout, because getHeight returns 0 before
        // the view has been measured.
        if (AppSettings.getInstance().getBoolean("show_bulletpoints")) {
            diaglogText.post(() -> {
                int textHeight = diaglogText.getHeight();
                RelativeLayout.LayoutParams rvTextParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, textHeight);
                rvTextContainer.setLayoutParams(rvTextParams);
                ViewGroup.LayoutParams ivParams = ivHeader.getLayoutParams();
                ivParams.height = textHeight;
                ivHeader.setLayoutParams(ivParams);
            });
        } else {
            // Without bullet points, the text block is removed and the header image takes 30% of
            // the screen height. For example, a 2400 px tall display gives a 720 px header.
            diaglogText.setVisibility(View.GONE);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int scaledHeight = (int) (displayMetrics.heightPixels * 0.3);

            ViewGroup.LayoutParams ivParams = ivHeader.getLayoutParams();
            ivParams.height = scaledHeight;
            ivHeader.setLayoutParams(ivParams);
        }


        // Binds from whatever packages holds at this moment. An empty list shows the refresh state
        // until onPackagesLoaded rebinds.
        bindPlanViews(dialogView);

        dialog.setContentView(dialogView);

        btnClose.setOnClickListener((v) ->  dismissDialog(dialog, v) );

        // Five-second countdown ticking once a second. Each tick shows the whole seconds left, for
        // example 3999 ms shows 3. When it finishes, the close button appears and the timer is
        // hidden.
        CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTimer.setText(String.valueOf(millisUntilFinished / 1000));
                progress_wheel.setProgress((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                btnClose.setVisibility(View.VISIBLE);
                rvTimerContainer.setVisibility(View.GONE);
            }
        };
        countDownTimer.start();

        // With the countdown setting off, the close button shows immediately. The timer still
        // runs, and its onFinish only repeats these same visibility changes.
        if (!AppSettings.getInstance().getBoolean("paywall_show_countdown")) {
            btnClose.setVisibility(View.VISIBLE);
            rvTimerContainer.setVisibility(View.GONE);
        }

        // This will not allow the dialog the dismissed by touching the outside area of the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Approximates a billing period in days using fixed 30-day months and 365-day years. For
     * example, 1 MONTH gives 30 and 2 WEEK gives 14. A null or UNKNOWN unit gives 0. The result
     * fills the free-trial header.
     */
    public final int periodToDays(Period period) {
        if (period.getUnit()   == null ||
            period.getUnit()   == Period.Unit.UNKNOWN) return 0;
        switch (period.getUnit()) {
            case DAY:   return period.getValue();
            case WEEK:  return period.getValue() * 7;
            case MONTH: return period.getValue() * 30;
            case YEAR:  return period.getValue() * 365;
            default:    return 0;
        }
    }

    /**
     * Highlights the monthly card and clears the other three. The annual card gets the rounded
     * "_last" background only when lifetime is disabled, because annual is then the bottom option.
     * The price line uses the monthly template with the month unit, and the call-to-action shows
     * the trial label.
     */
    private void selectMonthlyPlan(ConstraintLayout cardMonthly, ImageView checkMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardAnnual, boolean activate_lifetime_purchase, ConstraintLayout cardLifetime, ImageView checkThreeMonth, ImageView checkAnnual, ImageView checkLifetime, TextView tvPrice, String monthlyPrice, TextView tvCta, View v) {
        if (selectedType.equals(PackageType.MONTHLY)) return;
        selectedType = PackageType.MONTHLY;
        cardMonthly.setBackgroundResource(R.drawable.bg_plans_dialog_option_active);
        checkMonthly.setVisibility(View.VISIBLE);
        cardThreeMonth.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        cardAnnual.setBackgroundResource(activate_lifetime_purchase ? R.drawable.bg_plans_dialog_option_inactive : R.drawable.bg_plans_dialog_option_inactive_last);
        cardLifetime.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive_last);
        checkThreeMonth.setVisibility(View.INVISIBLE);
        checkAnnual.setVisibility(View.INVISIBLE);
        checkLifetime.setVisibility(View.INVISIBLE);
        tvPrice.setVisibility(View.VISIBLE);
        tvPrice.setText(String.format(getString(R.string.plans_dialog_monthly_price), monthlyPrice, getString(R.string.unit_month)));
        tvCta.setText(R.string.plans_dialog_cta_trial);
    }

    /**
     * Follows the same pattern as the monthly case. The three-month price reuses the
     * plans_dialog_monthly_price template but with the three-months unit.
     */
    private void selectThreeMonthPlan(ConstraintLayout cardThreeMonth, ImageView checkThreeMonth, ConstraintLayout cardMonthly, ConstraintLayout cardAnnual, boolean activate_lifetime_purchase, ConstraintLayout cardLifetime, ImageView checkMonthly, ImageView checkAnnual, ImageView checkLifetime, TextView tvPrice, String threeMonthPrice, TextView tvCta, View v) {
        if (selectedType.equals(PackageType.THREE_MONTH)) return;
        selectedType = PackageType.THREE_MONTH;
        cardThreeMonth.setBackgroundResource(R.drawable.bg_plans_dialog_option_active);
        checkThreeMonth.setVisibility(View.VISIBLE);
        cardMonthly.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        cardAnnual.setBackgroundResource(activate_lifetime_purchase ? R.drawable.bg_plans_dialog_option_inactive : R.drawable.bg_plans_dialog_option_inactive_last);
        cardLifetime.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive_last);
        checkMonthly.setVisibility(View.INVISIBLE);
        checkAnnual.setVisibility(View.INVISIBLE);
        checkLifetime.setVisibility(View.INVISIBLE);
        tvPrice.setVisibility(View.VISIBLE);
        tvPrice.setText(String.format(getString(R.string.plans_dialog_monthly_price), threeMonthPrice, getString(R.string.unit_three_months)));
        tvCta.setText(R.string.plans_dialog_cta_trial);
    }

    /**
     * The annual card takes the active "_last" background when it is the bottom card, that is when
     * lifetime is disabled. With a free trial, the price line uses the free-price template with
     * only the annual price; otherwise it uses the per-year template.
     */
    private void selectAnnualPlan(ConstraintLayout cardAnnual, boolean activate_lifetime_purchase, ImageView checkAnnual, ConstraintLayout cardMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardLifetime, ImageView checkMonthly, ImageView checkThreeMonth, ImageView checkLifetime, TextView tvPrice, boolean hasTrial, String annualPrice, TextView tvCta, View view) {
        if (selectedType.equals(PackageType.ANNUAL)) return;
        selectedType = PackageType.ANNUAL;
        cardAnnual.setBackgroundResource(activate_lifetime_purchase ? R.drawable.bg_plans_dialog_option_active : R.drawable.bg_plans_dialog_option_active_last);
        checkAnnual.setVisibility(View.VISIBLE);
        cardMonthly.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        cardThreeMonth.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        cardLifetime.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive_last);
        checkMonthly.setVisibility(View.INVISIBLE);
        checkThreeMonth.setVisibility(View.INVISIBLE);
        checkLifetime.setVisibility(View.INVISIBLE);
        tvPrice.setVisibility(View.VISIBLE);
        if (hasTrial) {
            tvPrice.setText(String.format(getString(R.string.plans_dialog_free_price), annualPrice));
        } else {
            tvPrice.setText(String.format(getString(R.string.plans_dialog_monthly_price), annualPrice, getString(R.string.unit_year)));
        }
        tvCta.setText(R.string.plans_dialog_cta_trial);
    }

    /**
     * Lifetime is always the bottom card, so it uses the active "_last" background. The price line
     * is hidden and the call-to-action switches from the trial label to the purchase label.
     */
    private void selectLifetimePlan(ConstraintLayout cardLifetime, ImageView checkLifetime, ConstraintLayout cardMonthly, ConstraintLayout cardThreeMonth, ConstraintLayout cardAnnual, boolean activate_lifetime_purchase, ImageView checkMonthly, ImageView checkThreeMonth, ImageView checkAnnual, TextView tvPrice, TextView tvCta, View v) {
        if (selectedType.equals(PackageType.LIFETIME)) return;
        selectedType = PackageType.LIFETIME;
        cardLifetime.setBackgroundResource(R.drawable.bg_plans_dialog_option_active_last);
        checkLifetime.setVisibility(View.VISIBLE);
        cardMonthly.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        cardThreeMonth.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        cardAnnual.setBackgroundResource(activate_lifetime_purchase ? R.drawable.bg_plans_dialog_option_inactive : R.drawable.bg_plans_dialog_option_inactive_last);
        checkMonthly.setVisibility(View.INVISIBLE);
        checkThreeMonth.setVisibility(View.INVISIBLE);
        checkAnnual.setVisibility(View.INVISIBLE);
        tvPrice.setVisibility(View.INVISIBLE);
        tvCta.setText(R.string.plans_dialog_cta_purchase);
    }

    private void purchaseSelectedPlan(View view) {
        // Sends the package that matches selectedType to the listener. It skips the request while
        // the listener reports a purchase in progress, so repeated taps do not start a second
        // purchase.
        switch (selectedType) {
            case MONTHLY:
                if (!listener.isPurchaseInProgress() && monthlyPackage != null)
                    listener.purchasePackage(monthlyPackage);
                break;
            case THREE_MONTH:
                if (!listener.isPurchaseInProgress())
                    listener.purchasePackage(threeMonthPackage);
                break;
            case ANNUAL:
                if (!listener.isPurchaseInProgress())
                    listener.purchasePackage(annualPackage);
                break;
            case LIFETIME:
                if (!listener.isPurchaseInProgress())
                    listener.purchasePackage(lifetimePackage);
                break;
        }
    }

    /**
     * Shows a non-cancelable spinner and asks the shared RevenueCat Purchases instance to restore
     * purchases. RestorePurchasesCallback receives this spinner, dismisses it and reports the
     * outcome.
     */
    private void restorePurchases3(View view) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.app_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Purchases.getSharedInstance()
                .restorePurchases(new RestorePurchasesCallback(this, progressDialog));
    }

    private void showLoading(View view) {
        // Started by the refresh button in the empty state. The spinner is kept in a field so that
        // onPackagesLoaded can dismiss it once a new list arrives.
        this.progressDialog = new ProgressDialog(getContext());
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(getString(R.string.app_loading));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        this.listener.loadPackages();
    }

    /**
     * Binds the whole plan UI to packages and can run more than once on the same view tree, from
     * onCreateDialog and from onPackagesLoaded. It switches between content and empty state,
     * resets labels, applies the lifetime and annual-default settings and fills prices and trial
     * text per package. It then attaches new click listeners that capture the prices and trial
     * flag found in this pass.
     */
    public final void bindPlanViews(View v){

        ConstraintLayout contentView = v.findViewById(com.chinalwb.are.R.id.content);
        ConstraintLayout enabledLayout = v.findViewById(R.id.ll_enabled);
        ImageButton btnRefresh = v.findViewById(R.id.btn_refresh);

        // Null or empty list: the plan cards are hidden and made unclickable, and the layout
        // holding the refresh button is shown.
        if (packages == null || packages.isEmpty()) {
            contentView.setVisibility(View.INVISIBLE);
            contentView.setClickable(false);
            contentView.setFocusable(false);
            enabledLayout.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setClickable(true);
            contentView.setFocusable(true);
            enabledLayout.setVisibility(View.GONE);
        }

        btnRefresh.setOnClickListener((view) -> showLoading(view));

        TextView tvHeaderFree = v.findViewById(R.id.tv_header_free);
        TextView tvHeaderLifetime      = v.findViewById(R.id.tv_header_lifetime);
        LinearLayout diviser = v.findViewById(R.id.div_lifetime);

        ConstraintLayout cardMonthly = v.findViewById(R.id.card_monthly);
        ConstraintLayout cardThreeMonth = v.findViewById(R.id.card_three_month);
        ConstraintLayout cardAnnual = v.findViewById(R.id.card_annual);
        ConstraintLayout cardLifetime = v.findViewById(R.id.card_lifetime);
        ConstraintLayout containerLifetime = cardLifetime.findViewById(R.id.container_lifetime);

        TextView tvCta = v.findViewById(R.id.tv_cta);
        TextView tvPrice        = v.findViewById(R.id.tv_price);
        TextView btnRestore = v.findViewById(R.id.btn_restore);
        Button btnPurchase = v.findViewById(R.id.btn_purchase);

        ImageView checkMonthly = cardMonthly.findViewById(R.id.check);
        ImageView checkThreeMonth = cardThreeMonth.findViewById(R.id.check);
        ImageView checkAnnual = cardAnnual.findViewById(R.id.check);
        ImageView checkLifetime = cardLifetime.findViewById(R.id.check);

        TextView tvMonthly = cardMonthly.findViewById(R.id.tv_plan);
        TextView tvThreeMonth = cardThreeMonth.findViewById(R.id.tv_plan);
        TextView tvAnnual = cardAnnual.findViewById(R.id.tv_plan);
        TextView tvLifetime = cardLifetime.findViewById(R.id.tv_plan);

        TextView tvPriceMonthly = cardMonthly.findViewById(R.id.tv_plan_price);
        TextView tvPriceThreeMonth = cardThreeMonth.findViewById(R.id.tv_plan_price);
        TextView tvPriceAnnual= cardAnnual.findViewById(R.id.tv_plan_price);
        TextView tvPriceLifetime = cardLifetime.findViewById(R.id.tv_plan_price);

        containerLifetime.setPadding(0, 0, 0, 0);

        // These stay empty when the matching package is missing, so the price line and the
        // listeners then show an empty price.
        String priceMonthly = "";
        String priceThreeMonth = "";
        String priceAnnual = "";
        boolean hasTrial = false;
        boolean activate_lifetime_purchase = false;

        tvMonthly.setText(R.string.plans_dialog_monthly);
        tvThreeMonth.setText(R.string.plans_dialog_three_month);
        tvAnnual.setText(R.string.plans_dialog_annual);
        tvLifetime.setText(R.string.plans_dialog_lifetime);

        // Lifetime enabled: shows its card and header, hides the divider and drops the annual
        // card's rounded "_last" background, because annual is no longer the bottom option.
        if (AppSettings.getInstance().getBoolean("activate_lifetime_purchase")) {
            activate_lifetime_purchase = true;

            // Show the lifetime option and its header
            cardLifetime.setVisibility(View.VISIBLE);
            tvHeaderLifetime.setVisibility(View.VISIBLE);

            diviser.setVisibility(View.GONE);
            cardAnnual.setBackgroundResource(R.drawable.bg_plans_dialog_option_inactive);
        }

        // Default selection is annual when paywall_anual_default is on, leaving selectedType at
        // its initial ANNUAL. Otherwise monthly is highlighted and selected.
        if (AppSettings.getInstance().getBoolean("paywall_anual_default")) {
            cardAnnual.setBackgroundResource(activate_lifetime_purchase ? R.drawable.bg_plans_dialog_option_active : R.drawable.bg_plans_dialog_option_active_last);
            checkAnnual.setVisibility(View.VISIBLE);
        } else {
            cardMonthly .setBackgroundResource(R.drawable.bg_plans_dialog_option_active);
            checkMonthly.setVisibility(View.VISIBLE);
            selectedType = PackageType.MONTHLY;
        }

        // Fill in pricing from RevenueCat data when available
        for (Package pkg : (List<Package>) packages) {
            PackageType type = pkg.getPackageType();
            switch (type) {
                case MONTHLY:
                    monthlyPackage = pkg; // Expose Monthly package
                    priceMonthly = pkg.getProduct().getPrice().getFormatted();
                    tvPriceMonthly.setText(priceMonthly + String.format("/%s", getString(R.string.unit_month)));
                    // Sets the bottom price line from the monthly package whatever the default.
                    // When annual is the default, the branch after the loop overwrites it with the
                    // annual price.
                    tvPrice.setText(String.format(getString(R.string.plans_dialog_monthly_price), priceMonthly, getString(R.string.unit_month)));
                    break;
                case THREE_MONTH:
                    threeMonthPackage = pkg; // Expose threeMonth package
                    priceThreeMonth = pkg.getProduct().getPrice().getFormatted();
                    tvPriceThreeMonth.setText(priceThreeMonth + String.format("/%s", getString(R.string.unit_three_months)));
                    break;
                case ANNUAL:
                    annualPackage = pkg; // Expose Annual package
                    priceAnnual = pkg.getProduct().getPrice().getFormatted();
                    tvPriceAnnual.setText(priceAnnual + String.format("/%s", getString(R.string.unit_year)));
                    // The trial header shows the free phase's length in days through periodToDays,
                    // so a one-week trial shows 7. hasTrial then switches the annual price line to
                    // the free-price template.
                    SubscriptionOption trial = pkg.getProduct().getSubscriptionOptions().getFreeTrial();
                    if (trial != null) {
                        Period trialPeriod = trial.getFreePhase().getBillingPeriod();
                        if (trialPeriod != null) {
                            tvHeaderFree.setVisibility(View.VISIBLE);
                            tvHeaderFree.setText(String.format(getString(R.string.plans_dialog_header_free), periodToDays(trialPeriod)));
                            hasTrial = true;
                        }
                    }
                    break;
                case LIFETIME:
                    lifetimePackage = pkg; // Expose Lifetime package
                    tvPriceLifetime.setText(pkg.getProduct().getPrice().getFormatted() + String.format("/%s", getString(R.string.unit_lifetime)));
                    break;
            }
        }

        // Effectively final copies needed by the two lambdas below. The listener objects take the
        // original locals as constructor arguments instead.
        final boolean lifetimeEnabled = activate_lifetime_purchase;
        final String threeMonthPrice = priceThreeMonth;

        // Listeners capture this pass's prices and flags, so prices loaded later only take effect
        // after bindPlanViews runs again and replaces them.
        cardMonthly.setOnClickListener(new MonthlyPlanClickListener(this, cardMonthly, checkMonthly, cardThreeMonth, cardAnnual, activate_lifetime_purchase, cardLifetime, checkThreeMonth, checkAnnual, checkLifetime, tvPrice, priceMonthly, tvCta));

        cardThreeMonth.setOnClickListener(v12 -> selectThreeMonthPlan(cardThreeMonth, checkThreeMonth, cardMonthly, cardAnnual, lifetimeEnabled, cardLifetime, checkMonthly, checkAnnual, checkLifetime, tvPrice, threeMonthPrice, tvCta, v12));

        if (AppSettings.getInstance().getBoolean("paywall_anual_default")) {
            // With annual as default, the price line shows the annual price, using the free-trial
            // wording when a trial period was found.
            if (hasTrial) {
                tvPrice.setText(String.format(getString(R.string.plans_dialog_free_price), priceAnnual));
            } else {
                tvPrice.setText(String.format(getString(R.string.plans_dialog_monthly_price), priceAnnual, getString(R.string.unit_year)));
            }
        }

        cardAnnual.setOnClickListener(new AnnualPlanClickListener(this, cardAnnual, activate_lifetime_purchase, checkAnnual, cardMonthly, cardThreeMonth, cardLifetime, checkMonthly, checkThreeMonth, checkLifetime, tvPrice, hasTrial, priceAnnual, tvCta));

        cardLifetime.setOnClickListener(v1 -> selectLifetimePlan(cardLifetime, checkLifetime, cardMonthly, cardThreeMonth, cardAnnual, lifetimeEnabled, checkMonthly, checkThreeMonth, checkAnnual, tvPrice, tvCta, v1));

        btnPurchase.setOnClickListener(view -> purchaseSelectedPlan(view));

        btnRestore.setOnClickListener(view -> restorePurchases3(view));
    }

    public void onPackagesLoaded(List<Package> revenuePackages) {
        // Dismisses the refresh spinner if one was shown, then stores the new list. It rebinds
        // only while the dialog exists and is showing; otherwise the stored list is used the next
        // time bindPlanViews runs.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();

        this.packages = (revenuePackages != null) ? revenuePackages : new ArrayList<>();

        if (getDialog() == null || !getDialog().isShowing()) return;
        // android.R.id.content is the dialog window's content frame, which contains the inflated
        // layout, so the same id lookups in bindPlanViews still work.
        View dialogRoot = getDialog().findViewById(android.R.id.content);
        if (dialogRoot != null) bindPlanViews(dialogRoot);
    }

}
