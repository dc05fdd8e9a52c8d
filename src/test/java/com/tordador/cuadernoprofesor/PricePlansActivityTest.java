/*
 * Tests PricePlansActivity, the screen that sells Google Play products, using BillingClient's test
 * hooks for store products and purchases and BillingCore's static state. open builds the activity
 * and idles the looper so the product and purchase queries have answered before any check.
 * Purchases are signed with a key made in the test, and the tests check that such purchases are
 * neither acknowledged, recorded nor kept. The device-limit tests call the install-id and
 * total-count callbacks directly. tearDown resets the database, the billing test state, the
 * sign-in and BillingCore's static flags, which otherwise outlive a test.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.idle;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.billing.BillingCore;
import com.tordador.cuadernoprofesor.billing.PricePlansActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import unnamed.DatabaseHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class PricePlansActivityTest {

    @After
    public void tearDown() {
        DatabaseHelper.resetInstance();
        BillingClient.resetTestState();
        FirebaseAuth.getInstance().signOut();
        // These BillingCore fields are static, so a test that sets hasActiveSubscriptions or
        // disables purchases would otherwise affect the next test.
        BillingCore.hasActiveSubscriptions = false;
        BillingCore.enablePurchases();
    }

    private static PricePlansActivity open() {
        // setup runs create, start and resume; idle then lets the posted billing callbacks run.
        PricePlansActivity activity = Robolectric.buildActivity(PricePlansActivity.class).setup().get();
        idle();
        return activity;
    }

    private static SkuDetails product(String sku, String type, String price) throws Exception {
        // The JSON carries only product id, type and price, which is all the screen reads in these
        // tests.
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"" + price + "\"}");
    }

    /** A purchase signed with a key of the test's own, not with the app's Google Play key. */
    private static Purchase purchaseSignedElsewhere(String sku, String token) throws Exception {
        // A fixed purchase JSON in state 0 with the given product id and token.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // A fresh 2048-bit RSA pair signs the exact JSON bytes with SHA1withRSA, so the signature
        // is well formed but matches no key the app holds.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static int purchaseRows() {
        // Counts every PURCHASES row, whatever its product or type.
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .rawQuery("SELECT ID FROM PURCHASES", null)) {
            return c.getCount();
        }
    }

    private static String text(PricePlansActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    @Test
    public void storeProductsShowTheirPrices() throws Exception {
        BillingClient.setTestSkuDetails(Arrays.asList(
                product("monthly_subscription", BillingClient.SkuType.SUBS, "1,99 €"),
                product("quarter_subscription", BillingClient.SkuType.SUBS, "4,99 €"),
                product("yearly_subscription", BillingClient.SkuType.SUBS, "14,99 €"),
                product("cuaderno_profesor_premium", BillingClient.SkuType.INAPP, "39,99 €")));

        PricePlansActivity activity = open();

        // Each subscription fills its own card: monthly into tvMonthlyPrice with /month, quarter
        // into tvPricePeriod with /3 months, yearly into tvPriceYearly with /year.
        assertEquals("1,99 €", text(activity, R.id.tvMonthlyPrice));
        assertEquals("/month", text(activity, R.id.tvMonthlyTitle));
        assertEquals("4,99 €", text(activity, R.id.tvPricePeriod));
        assertEquals("/3 months", text(activity, R.id.tvSubTitleQuarter));
        assertEquals("14,99 €", text(activity, R.id.tvPriceYearly));
        assertEquals("/year", text(activity, R.id.tvSubTitleYearly));
        // The lifetime in-app product fills no card checked here, but it is kept first in
        // BillingCore.inAppDetails.
        assertEquals("cuaderno_profesor_premium", ((SkuDetails) BillingCore.inAppDetails.get(0)).getSku());
    }

    @Test
    public void withoutStoreProductsTheCardsShowNoPrices() {
        PricePlansActivity activity = open();

        // With no products, the price views and the yearly subtitle stay empty.
        assertEquals("", text(activity, R.id.tvMonthlyPrice));
        assertEquals("", text(activity, R.id.tvPricePeriod));
        assertEquals("", text(activity, R.id.tvPriceYearly));
        assertEquals("", text(activity, R.id.tvSubTitleYearly));
    }

    @Test
    public void aBoughtSubscriptionWithABadSignatureIsNeitherAcknowledgedNorRecorded() throws Exception {
        BillingClient.setTestSkuDetails(Collections.singletonList(
                product("yearly_subscription", BillingClient.SkuType.SUBS, "14,99 €")));
        PricePlansActivity activity = open();
        Purchase purchase = purchaseSignedElsewhere("yearly_subscription", "tok-buy");
        // The store hands this purchase back when a SUBS purchase flow runs.
        BillingClient.setTestPurchases(BillingClient.SkuType.SUBS, Collections.singletonList(purchase));

        // Starts the flow directly; the rejected signature yields an error toast naming the
        // product, and the purchase stays unacknowledged and unrecorded.
        activity.startPurchaseFlow("yearly_subscription", BillingClient.SkuType.SUBS);
        idle();

        assertEquals("Error : Invalid Purchase yearly_subscription", ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isAcknowledged());
        assertFalse(BillingCore.getHasActiveSubscriptions());
        assertEquals(0, purchaseRows());
    }

    @Test
    public void buyingAfterAFailedGoogleSignInSaysThePurchaseCouldNotBeMade() {
        PricePlansActivity activity = open();
        // The extras name the product to buy once the sign-in result comes back.
        Intent data = new Intent().putExtra("SKU", "yearly_subscription").putExtra("SKU_TYPE", BillingClient.SkuType.SUBS);

        // RESULT_OK arrives with no Google account in the data, so no purchase starts and a dialog
        // says it could not be made.
        activity.onActivityResult(activity.requestSignIn, android.app.Activity.RESULT_OK, data);
        idle();

        assertEquals("The purchase could not be made", dialogMessage());
        assertEquals(0, purchaseRows());
    }

    @Test
    public void restoringALifetimePurchaseWithABadSignatureRemovesTheLocalLifetimeRecord() throws Exception {
        // A local lifetime row that the restore run on open checks against the store.
        ContentValues row = new ContentValues();
        row.put("NAME", "cuaderno_profesor_premium");
        row.put("PURCHASE_TYPE", "inapp");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertRow("PURCHASES", row);
        BillingClient.setTestPurchases(BillingClient.SkuType.INAPP,
                Collections.singletonList(purchaseSignedElsewhere("cuaderno_profesor_premium", "tok-restore")));

        // Opening queries INAPP purchases; the badly signed one is rejected and the local row is
        // deleted.
        open();

        assertEquals("Error : Invalid Purchase cuaderno_profesor_premium", ShadowToast.getTextOfLatestToast());
        assertEquals(0, purchaseRows());
    }

    @Test
    public void aFullDeviceListThatLacksThisDeviceDisablesPurchasesAndOffersToRemoveThem() {
        // This device's id, which the list given below lacks.
        PreferencesStore.getInstance(RuntimeEnvironment.getApplication()).edit().putString("INSTALLATIONID", "this-device").apply();
        PricePlansActivity activity = open();
        BillingCore.hasActiveSubscriptions = true; // as after a verified subscription
        List<String> others = new ArrayList<>();
        // Ten other devices, the number the message names as the limit.
        for (int i = 0; i < 10; i++) {
            others.add("device-" + i);
        }

        // The list has 10 entries and lacks this device, so purchases are disabled, removal is
        // offered, and checkMaxInstallationReached then reports true.
        activity.onInstallIds(others);
        idle();

        assertFalse(BillingCore.getPurchaseEnabled());
        assertEquals("Your subscription is already used on 10 devices. Remove them from your account so that this device can use it?", dialogMessage());
        assertTrue(activity.checkMaxInstallationReached());
    }

    @Test
    public void tooManyDevicesOnTheAccountDisablePurchasesWithAnAlert() {
        PricePlansActivity activity = open();
        BillingCore.hasActiveSubscriptions = true; // as after a verified subscription
        // 11 is over the limit of 10; checkMaxInstallationReached is still false right after the
        // call, while the disabled purchases and the alert are checked after idle.
        activity.onTotalCount(11);

        assertFalse(activity.checkMaxInstallationReached());
        idle();

        assertFalse(BillingCore.getPurchaseEnabled());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("Your subscription is already used on more than 10 devices", dialogMessage());
    }
}
