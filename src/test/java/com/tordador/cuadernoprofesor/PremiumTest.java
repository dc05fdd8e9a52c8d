/*
 * Checks the main screen's premium flows under Robolectric through test hooks: offerings and
 * customer info are set on Purchases, users through FirebaseAuth, and stored purchases in the
 * PURCHASES table. Each test starts with a signed-in account and onboarding turned off.
 * MainActivity is then opened with an action extra that picks which dialog fragment appears, such
 * as the paywall or the discounted yearly offer. tearDown clears premium, the offerings, the
 * sign-in and the database, so later tests start free and signed out.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;
import static com.tordador.cuadernoprofesor.Screens.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.PricingPhase;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.SubscriptionOption;
import com.revenuecat.purchases.models.SubscriptionOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void signedInUser() {
        // Turns onboarding off so the main screen goes straight to the premium flows.
        PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).edit().putBoolean("SHOW_ONBOARDING", false).apply();
        // Creates the account, then signs in, so getCurrentUser is set for the device-reset test.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("premium@example.com", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("premium@example.com", "secret1");
    }

    @After
    public void tearDown() {
        // Removes any premium state a test set.
        Screens.premium(false);
        // Drops the offerings a test set, so later tests start without any.
        Purchases.setTestOfferings(null);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    private static Package plan(PackageType type, String price, Period trial) {
        // A null trial gives no subscription options; otherwise there is one option whose pricing
        // phase is the trial period. The package id is the type's name.
        SubscriptionOptions options = new SubscriptionOptions(trial == null ? List.of() : List.of(new SubscriptionOption(new PricingPhase(trial))));
        return new Package(type.name(), type, new StoreProduct(type.name(), new Price(price), options));
    }

    private static MainActivity main(String action) {
        // The action extra chooses which premium dialog the main screen opens; the tests use
        // paywall, discounted_yearly or null for none.
        return (MainActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action", action));
    }

    private static View paywall(MainActivity main) {
        // The paywall is a DialogFragment tagged paywall; its views live in the dialog's window,
        // not the activity's.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("paywall")).getDialog().getWindow().getDecorView();
    }

    private static String text(View root, int card, int id) {
        return ((TextView) root.findViewById(card).findViewById(id)).getText().toString();
    }


    @Test
    public void freeUserSeesThePlansFromTheLauncherAfterSignInButAPurchaseEndsUnpaidAndRestoreFindsNothing() {
        // Monthly without a trial and annual with a 7-day trial, so the paywall shows trial text
        // for the annual plan.
        Purchases.setTestOfferings(new Offerings(new Offering("default", List.of(
                plan(PackageType.MONTHLY, "4,99 €", null),
                plan(PackageType.ANNUAL, "39,99 €", new Period(7, Period.Unit.DAY))))));
        // Signs out the account from setup so the launcher shows the login screen; logging in
        // again must bring up the paywall.
        FirebaseAuth.getInstance().signOut();
        Activity login = Screens.launch();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("premium@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        click(login.findViewById(R.id.emailLoginButton));
        MainActivity main = (MainActivity) Screens.next(login);
        View paywall = paywall(main);

        // Prices get a period suffix from the package type: 4,99 € becomes 4,99 €/month.
        assertEquals("4,99 €/month", text(paywall, R.id.card_monthly, R.id.tv_plan_price));
        assertEquals("39,99 €/year", text(paywall, R.id.card_annual, R.id.tv_plan_price));
        assertEquals("7 days free", ((TextView) paywall.findViewById(R.id.tv_header_free)).getText().toString());
        // With a trial, the summary names the trial first, then the annual price.
        assertEquals("Free trial, then 39,99 €/year", ((TextView) paywall.findViewById(R.id.tv_price)).getText().toString());

        click(paywall.findViewById(R.id.btn_purchase));
        // The purchase ends in the library's not-available message, with no purchase left in
        // progress and the user still free.
        assertEquals(Purchases.NOT_AVAILABLE_MESSAGE, dialogMessage());
        assertFalse(main.isPurchaseInProgress());
        assertFalse(AppUtils.isPremium(main));

        click(paywall.findViewById(R.id.btn_restore));
        // Restoring with no active entitlement only shows a toast.
        assertEquals(main.getString(R.string.info_no_active_subscriptions_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutOfferingsThePaywallOffersToLoadThemAgain() {
        View paywall = paywall(main("paywall"));
        // With no offerings set, content is INVISIBLE, keeping its space, and ll_enabled is shown
        // instead.
        assertEquals(View.INVISIBLE, paywall.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.ll_enabled).getVisibility());
    }

    @Test
    public void anActiveEntitlementOrAStoredPurchaseMakesTheUserPremiumAndThePaywallStaysAway() {
        MainActivity main = main(null);
        assertFalse(AppUtils.isPremium(main));

        // An active entitlement named Premium access is enough for isPremium, which reads it on
        // every call, and the paywall action then opens nothing.
        Purchases.setTestCustomerInfo(new CustomerInfo(new EntitlementInfos(Map.of("Premium access", new EntitlementInfo("Premium access", true))), null, null));
        assertTrue(AppUtils.isPremium(main));
        assertNull(main("paywall").getSupportFragmentManager().findFragmentByTag("paywall"));

        // The same entitlement inactive turns premium off, but a PURCHASES row for the lifetime
        // product turns it on again without any entitlement.
        Purchases.setTestCustomerInfo(new CustomerInfo(new EntitlementInfos(Map.of("Premium access", new EntitlementInfo("Premium access", false))), null, null));
        assertFalse(AppUtils.isPremium(main));
        DatabaseHelper.getInstance(main).getDatabase().execSQL("INSERT INTO PURCHASES (NAME, PURCHASE_TYPE) VALUES (?, ?)", new Object[]{"cuaderno_profesor_premium", "inapp"});
        assertTrue(AppUtils.isPremium(main));
    }

    @Test
    public void aFreeTierLimitOffersThePlansThroughTheMainScreen() {
        MainActivity main = main(null);
        // 30 reaches the limit message as a long; confirming it with ok opens the paywall fragment
        // on the main screen.
        AppUtils.showPaywallWithDate(main, main, 30);
        assertEquals(main.getString(R.string.premium_limit, 30L), dialogMessage());
        ok();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("paywall") != null);
    }

    @Test
    public void discountedYearlyOfferShowsTheAnnualPackageAndBuysIt() {
        Purchases.setTestOfferings(new Offerings(new Offering("default", List.of(
                plan(PackageType.MONTHLY, "4,99 €", null), plan(PackageType.ANNUAL, "29,99 €", null)))));
        MainActivity main = main("discounted_yearly");
        idle();
        // The discounted_yearly action shows its own dialog fragment, found only after idle, with
        // the annual package's price in its message.
        Dialog offer = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("discounted_yearly")).getDialog();

        assertEquals(main.getString(R.string.discounted_yearly_price, "29,99 €"), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting buys the annual package, which under these hooks ends in the same
        // not-available message as the paywall.
        ok(offer);
        assertEquals(Purchases.NOT_AVAILABLE_MESSAGE, dialogMessage());
    }

    @Test
    public void aDeviceMissingFromTheAccountIsOfferedAResetThatClearsItsDevicesAndData() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The account's install list holds only another device, so this device is missing from it.
        FirebaseFirestore.getInstance().collection("customers_installs").document(uid).set(Map.of("install_ids", List.of("another-device")));
        MainActivity main = main(null);
        // Empties STUDENT, so any rows counted after the reset were written by it.
        DatabaseHelper.getInstance(main).getDatabase().execSQL("DELETE FROM STUDENT");
        // The installation id comes from Firebase Installations on a background thread.
        waitFor("the reset question", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.device_reset_question), dialogMessage());

        ok();

        // Confirming leaves the account's install_ids list empty.
        assertEquals(List.of(), FirebaseFirestore.getInstance().collection("customers_installs").document(uid).get().getResult().get("install_ids"));
        assertTrue(count("SELECT COUNT(*) FROM STUDENT") > 0);
    }
}
