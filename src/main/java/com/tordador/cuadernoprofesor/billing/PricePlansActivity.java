package com.tordador.cuadernoprofesor.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.tordador.cuadernoprofesor.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.PricePlansListener;

@SuppressWarnings({"ConstantConditions", "Convert2Lambda"})
public class PricePlansActivity extends AppCompatActivity implements PricePlansListener, BillingCore.BillingListener, InstallationRegistry.InstallationCallback {

    // Constants
    public final int requestSignIn = 20;
    public final int requestPurchaseSignIn = 21;

    // Creando listas para trabajar con ellas
    public List skuDetails = null;
    public GoogleSignInAccount googleAccount = null;
    public List installationIds = null;
    public boolean installationsLoaded = false; // Cargada la lista de installationIDs
    public boolean signInDialogShown = false;
    public int installationsCount = -1;

    // FireBase analytics
    public FirebaseAnalytics analytics;

    /**
     * BillingCore manager
     **/
    public BillingCore billingManager = null; // Our Billing manager object

    public final void bindPriceViews(SkuDetails skuDetails, TextView priceTextView, TextView periodTextView, TextView hiddenPriceView,
                                TextView originalPriceView, String originalPrice) {
        priceTextView.setText(skuDetails.getPrice());
    }

    public final void setupViews() {
        CardView cvCancel = (CardView) findViewById(R.id.cardCancel);
        CardView cvRestore = (CardView) findViewById(R.id.cardRestore);
        CardView cvLifetime = (CardView) findViewById(R.id.cardLifeTime);
        TextView textView = findViewById(R.id.tvGoogleAccount);
        textView.setText(String.format(getString(R.string.str_google_account_linked), getString(R.string.play_store_account)));
        // Create link to manage subscriptions
        Button btnManageSubss = (Button) findViewById(R.id.btnManageSubscription);
        TextView tvLiterifetime = (TextView) findViewById(R.id.tvLiterifetime);
        // The setting is read as a long and shown as text. For example, 30 becomes "30" in the
        // formatted string.
        tvLiterifetime.setText(String.format(getString(R.string.str_max_number_codes), Long.toString(AppSettings.getInstance().getLong("max_days_promo_codes"))));
        if(AppSettings.getInstance().getBoolean("activate_lifetime_purchase")){
            // The layout ID shown here differs from cardLifeTime, which receives the click
            // listener.
            findViewById(R.id.cvLifetime).setVisibility(View.VISIBLE);
        }

        // With no SKU details, none of the card or button listeners below get attached.
        if (skuDetails == null) return;
        // Value passed to bindPriceViews when a monthly subscription is available
        String monthlyPrice = null;
        // This first pass must finish before the second one. monthlyPrice stays null when there is
        // no monthly SKU and is "0" when there is.
        for (Object oDetails : skuDetails) {
            SkuDetails details = (SkuDetails) oDetails;
            if (details.getSku().equalsIgnoreCase("monthly_subscription")) {
                monthlyPrice = "0";

            }
        }
        for (Object oDetails : skuDetails) {
            SkuDetails details = (SkuDetails) oDetails;
            // Only subscription SKUs get price views. In-app products are skipped.
            if (!details.getType().equalsIgnoreCase(BillingClient.SkuType.SUBS)) continue;
            switch (details.getSku()) {
                case "monthly_subscription": {
                    TextView tvMonthlyTitle = (TextView) findViewById(R.id.tvMonthlyTitle);
                    tvMonthlyTitle.setText(String.format("/%s", getString(R.string.lbl_subscription_monthly)));
                    final TextView tvMonthlyPrice = (TextView) findViewById(R.id.tvMonthlyPrice),
                            tvMonthlyPriceHidden = (TextView) findViewById(R.id.tvMonthlyPriceHidden),
                            tvMonthlyDisclaimer = (TextView) findViewById(R.id.tvMonthlyDisclaimer),
                            tvMonthlyDiscount = (TextView) findViewById(R.id.tvMonthlyDiscount);
                    // Every period receives the same monthlyPrice value, null or "0".
                    bindPriceViews(details, tvMonthlyPrice, tvMonthlyPriceHidden, tvMonthlyDisclaimer, tvMonthlyDiscount, monthlyPrice);
                    break;
                }

                case "quarter_subscription": {
                    TextView tvPeriodPriceTitle = (TextView) findViewById(R.id.tvSubTitleQuarter);
                    final TextView tvPeriodPrice = (TextView) findViewById(R.id.tvPricePeriod),
                            tvPeriodPriceHidden = (TextView) findViewById(R.id.tvPriceHiddenPeriod),
                            tvDiscountDisclaimer = (TextView) findViewById(R.id.tvDiscountPeriod),
                            tvDiscount = (TextView) findViewById(R.id.tvDiscountHiddenPeriod);
                    bindPriceViews(details, tvPeriodPrice, tvPeriodPriceHidden, tvDiscountDisclaimer, tvDiscount, monthlyPrice);
                    tvPeriodPriceTitle.setText(String.format("/%s", getString(R.string.lbl_subscription_quarter)));
                    break;
                }

                case "yearly_subscription": {
                    TextView tvPeriodPriceTitle = (TextView) findViewById(R.id.tvSubTitleYearly);
                    final TextView tvYearlyPrice = (TextView) findViewById(R.id.tvPriceYearly),
                            tvYearlyPriceHidden = (TextView) findViewById(R.id.tvPriceHiddenYearly),
                            tvDiscountYearlyDisclaimer = (TextView) findViewById(R.id.tvDiscountYearly),
                            tvDiscountYearly = (TextView) findViewById(R.id.tvDiscountHiddenYearly);
                    bindPriceViews(details, tvYearlyPrice, tvYearlyPriceHidden, tvDiscountYearlyDisclaimer, tvDiscountYearly, monthlyPrice);
                    tvPeriodPriceTitle.setText(String.format("/%s", getString(R.string.lbl_subscription_annual)));
                    TextView finalTvBestOfferDiscount=(TextView) findViewById(R.id.tvBestOfferDiscount);
                    break;
                }
            }
        }

        cvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // isPurchaseInProgress() always returns false here and its result is ignored. The activity
            // still finishes.
            PricePlansActivity.this.isPurchaseInProgress();
            finish();
            }
        });

        cvRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            PricePlansActivity.this.isPurchaseInProgress();
            finish();
            }
        });

        cvLifetime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            PricePlansActivity.this.isPurchaseInProgress();
            finish();
            }
        });

        btnManageSubss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes right after opening the subscriptions page.
                AppUtils.openUrl(PricePlansActivity.this, "https://play.google.com/store/account/subscriptions");
                finish();
            }
        });
    }

    @Override // PricePlansListener
    public void loadPackages() {
        // Si no se han cargado intallationIDs actualizamos la lista
        if (installationsLoaded) return;
        this.loadUserPurchases();
    }

    @Override
    public void onSubscriptionActive() {
        this.loadUserPurchases();
    }

    @Override
    public void onInstallIds(List installationIds){
        // Setting the loaded flag is what lets saveInstallationIdFirestore() proceed and stops
        // loadUserPurchases() from querying again.
        this.installationIds = installationIds;
        installationsLoaded = true; // Indicamos que ya se ha cargado la lista de installationIDs available
        Logger.info("onInstallationsIDAvailable INICIO num available=" + (installationIds == null ? null : installationIds.size()));

        // Si es premium puede entrar a parte premium
        if (!BillingCore.getHasActiveSubscriptions()) {
        } else {
            // Comprobamos si debemos permitir el acceso en función del número de installations máximo
            if (checkMaxInstallationReached()) {
                // checkMaxInstallationReached() has already disabled purchases on this path, so
                // this call repeats that state.
                BillingCore.disablePurchases();
            } else {
                // Actualizamos la lista de installation IDs en FireStore
                this.saveInstallationIdFirestore();
                this.addInstallationIdToList();
            }
        }
    }

    @Override
    public void onTotalCount(int totalCount){
        Logger.info("onTotalInstallID total_installs=" + totalCount);
        installationsCount = totalCount;
    }

    @Override
    public void onGetFailed() {
        // A failure is logged only for subscribers, and the loaded flag stays unchanged.
        if (BillingCore.getHasActiveSubscriptions()) {
            Logger.error("onGetInstallationsIDError INICIO");
        }
    }

    @Override
    public void onInstallsDeleted() {
        Logger.info("onResetInstallationsID ");
        // Clearing the flag lets the next loadUserPurchases() or loadPackages() fetch the list
        // again.
        installationsLoaded = false;
        if (installationIds != null) {
            // The list is cleared before the reference is dropped, so any other holder of the same
            // list also sees it empty.
            this.installationIds.clear();
        }
        installationIds = null;
    }

    @Override
    public void onUsersDeleted() {
        // The flag is set to true with a null list on purpose. saveInstallationIdFirestore() then
        // passes its loaded check and takes the branch that creates a new list containing only
        // this installation.
        this.installationsLoaded = true; // Indicamos que ya se ha cargado la lista de installationIDs/usuarios available
        if (this.installationIds != null) {
            this.installationIds.clear();
        }
        installationIds = null;
        this.saveInstallationIdFirestore();
    }

    @Override // PricePlansListener
    public boolean isPurchaseInProgress() {
        return false;
    }

    @Override
    public void onPricePlansShown() {
        // Do nothing
    }

    @Override // BillingListener
    public void onSubscriptionDetailsLoaded(List skuDetails) {
        Logger.info("HAY SUBSCRIPCIONES DISPONIBLES!!");
        for (Object oSku : skuDetails) {
            SkuDetails skuDetail = (SkuDetails) oSku;
            Logger.info("SKU FOUND=" + ((SkuDetails) oSku).getSku() + " price=" + skuDetail.getPrice() + " tostring=" + skuDetail.toString());
        }
    }

    @Override // BillingListener
    public void onPurchasesLoaded(List purchases) {
        Logger.info("HAY COMPRAS DISPONIBLES!!");
    }

    @Override // PricePlansListener
    public void purchasePackage(com.revenuecat.purchases.Package packageObj) {
        Logger.info("onPricePlanSubscriptionPurchase() INICIO " + packageObj.getProduct().getTitle());
    }
    @Override
    public void onSkuActivated(String sku) {
    }

    @Override // BillingListener
    public void onPurchaseCancelled() {
        Logger.info("onPurchaseCancelled INICIO ");
        AppUtils.showAlertWithIcon(this, getString(R.string.str_cannot_create_purchase));
    }

    @Override // BillingListener
    public void onPurchaseAcknowledged(Purchase purchase) {
        Logger.info("onPurchaseDone INICIO ");
        // The body posts to the UI thread because it shows a dialog and touches views from a
        // billing callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showLottieDialog(PricePlansActivity.this, PricePlansActivity.this, null, getString(R.string.activating_subscription), R.string.ok_subscription, R.raw.lottie_checkmark);

                // Rearrancamos el cliente por si hubiera alguna suscripción cancelada
                if(getBillingManager(PricePlansActivity.this)!=null) getBillingManager(PricePlansActivity.this).initialize();
                // This deletes the account's device list, so the new purchase starts from a fresh
                // registration.
                PricePlansActivity.this.resetInstallationAndUpdate();
                try {
                    // Log purchase event
                    Bundle itemBundle = new Bundle();
                    String countryCode = PricePlansActivity.this.getResources().getConfiguration().locale.getCountry();
                    // Only the first SKU of the purchase is logged. An empty list throws, and the
                    // catch below handles it.
                    String sku = purchase.getSkus().get(0);
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, sku); //usamos el SKU
                    itemBundle.putString(FirebaseAnalytics.Param.LOCATION_ID, countryCode);
                    itemBundle.putLong(FirebaseAnalytics.Param.VALUE, (long) 1);
                    itemBundle.putString("sku", sku);
                    getAnalytics(PricePlansActivity.this).logEvent(FirebaseAnalytics.Event.PURCHASE, itemBundle);
                    getAnalytics(PricePlansActivity.this).logEvent("NEW_SUBSCRIPTION_ALL", itemBundle);
                    switch (sku) {
                        case "monthly_subscription":
                            break;
                        case "quarter_subscription":
                            getAnalytics(PricePlansActivity.this).logEvent("NEW_SUBSCRIPTION_QUARTER", itemBundle);
                            break;
                        case "yearly_subscription":
                            getAnalytics(PricePlansActivity.this).logEvent("NEW_SUBSCRIPTION_YEARLY", itemBundle);
                            // A yearly purchase also logs the quarter event.
                            getAnalytics(PricePlansActivity.this).logEvent("NEW_SUBSCRIPTION_QUARTER", itemBundle);
                            break;
                    }
                    // This event is logged for every SKU after the switch, not just the monthly
                    // one.
                    getAnalytics(PricePlansActivity.this).logEvent("NEW_SUBSCRIPTION_MONTHLY", itemBundle);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    } // onPurchaseDone

    @Override // BillingListener
    public void onPurchaseLaunched(SkuDetails skuDetails) {
        Logger.info("onPurchaseStarted " + skuDetails.getSku());
    }

    @Override // BillingListener
    public void onBillingReset() {
        Logger.info("onPurchaseError INICIO ");
        AppUtils.showAlertWithIcon(this, getString(R.string.str_cannot_create_purchase));
    }

    ///////////////////////////////////////////////////////
    // FUNCIONES PROPIAS
    ///////////////////////////////////////////////////////

    /**
     * Muestra la ventana de dialogo para que seleccione la cuenta de Google, sin SKU.
     * El resultado llega a onActivityResult con requestPurchaseSignIn.<br>
     */
    public final boolean requestGoogleSignInWithoutSku() {
        // Cogemos como _defaultGoogleAccount la cuenta de logueo de Google de defecto
        return requestGoogleSignIn(null, null, requestPurchaseSignIn);
    }

    /**
     * Si no hay cuenta de Google, muestra la ventana de dialogo para que la seleccione.
     * El resultado llega a onActivityResult con el código de petición indicado.<br>
     *
     * @param sku     SKU elegido
     * @param skuType El type del SKU elegido
     * @param request Código de petición para onActivityResult
     * @return true si ya hay una cuenta de Google
     */
    public final boolean requestGoogleSignIn(String sku, String skuType, int request) {
        // Cogemos como _defaultGoogleAccount la cuenta de logueo de Google de defecto
        if (googleAccount == null) googleAccount = GoogleSignIn.getLastSignedInAccount(this);

        Logger.info("GoogleSignIn " + googleAccount);
        // With no account, this returns false both when offline and when the sign-in screen is
        // launched. Only an existing account returns true.
        if (googleAccount == null) {
            if (!AppUtils.isNetworkAvailable(this)) {
                return false;
            }
            GoogleSignInOptions.Builder gsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gsBuilder.build());
            // The result of the sign-in Intent is handled in onActivityResult.

            Intent intent = googleSignInClient.getSignInIntent();
            // The SKU and type travel with the intent so that onActivityResult can resume the
            // chosen purchase. Both may be null when no SKU was given.
            intent.putExtra("SKU", sku);
            intent.putExtra("SKU_TYPE", skuType);
            // The result code decides the follow-up: requestSignIn starts a purchase, and
            // requestPurchaseSignIn only reloads the installation IDs.
            startActivityForResult(intent, request);
            return false;
        } else {
            // Si ya están todas las condiciones seguimos con el proceso de compra
            Logger.info("GoogleSignIn TRUE " + googleAccount.getEmail());
            return true;
        }
    }

    /**
     * Get the installationID from local storage and stores it on installationsIds List.
     */
    public final void addInstallationIdToList() {
        String installationID = PreferencesStore.getInstance(PricePlansActivity.this).getString("INSTALLATIONID", null);
        // The membership check runs first. When the local ID is missing, that check starts a fetch
        // and this method adds nothing.
        if (!this.isInstallationIdOnList() && installationID != null) {
            // It wasn't into the list, now added
            installationIds.add(installationID);
        }
    }

    /**
     * Saves the installation ID in the account's data in FireStore<br>
     * This should be done only after we obtain the InstallationsIDs from FireStore
     */
    public void saveInstallationIdFirestore() {
        Logger.info("saveInstallationIDFirestore INICIO");

        // This may only show a dialog. It refreshes googleAccount from the last signed-in account
        // before the email is read below.
        signInForPremiumUsers();

        // Saving before the list is loaded could overwrite the stored IDs with a list holding only
        // this device.
        if (!installationsLoaded) {
            Logger.error("saveInstallationIDFirestore(). No debería ocurrir. Installation ID not allowed. ");
            return;
        }

        InstallationRegistry installationDBClient = new InstallationRegistry();
        String installationID = PreferencesStore.getInstance(PricePlansActivity.this).getString("INSTALLATIONID", null);
        if (installationID == null) {
            Logger.error("saveInstallationIDFirestore(). No debería ocurrir. Installation ID es NULL.");
            // The fetch is asynchronous and only stores the ID in preferences. Nothing retries the
            // save, so a later call has to do it.
            fetchInstallationId();
            return;
        }
        String email = googleAccount.getEmail();
        if (email != null) {
            // Antes comprobamos si existe ya ese usuario en FireStore
            if (installationIds == null || installationIds.size() == 0) {
                // No existe el usuario creamos el documento y añadimos el installationIDs
                Logger.info("saveInstallationIDFirestore NUEVO _list_installationID=" + installationIds);
                // This local list shadows the field, so the field installationIds is left
                // untouched here.
                List installationIds = new ArrayList();
                installationIds.add(installationID);
                installationDBClient.setInstallationIds(email, installationIds);
            } else {
                // Existe el usuario solo actualizamos su installationID
                Logger.info("saveInstallationIDFirestore UPDATE");
                installationDBClient.setInstallationId(email, installationID);
            }
            // Actualizo el último installationID válido que registré
            installationDBClient.addInstallationId(email, installationID);
        } else {
            Logger.error("saveInstallationIDFirestore accountid es NULL");
        }
    }

    /**
     * Gets the installationID from Firebase Installations and stores it locally.<br>
     * It uses FirebaseInstallations.getInstance()
     */
    public final void fetchInstallationId() {
        Logger.info("updateInstallationID() INICIO");
        try {
            // The ID arrives later in onInstallationIdComplete. Any exception thrown while
            // requesting it is only printed.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> onInstallationIdComplete(task));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Runs when the Firebase Installations task completes. Only a successful task writes anything.
    private void onInstallationIdComplete(Task<String> task) {
        if (task.isSuccessful()) {
            // Store installationId in application storage
            PreferencesStore.getInstance(this).edit().putString("INSTALLATIONID", task.getResult()).apply();
            Logger.info("updateInstallationID() objenido intallid=" + task.getResult());
        } else {
            Logger.error("Unable to get Installation ID");
        }
    }

    /**
     * Starts the purchase process.
     * We need to have a SKU to show the Google purchase window.
     *
     * @param skuName SKU of the item to purchase
     * @param skuType Type of the SKU
     */
    public void startPurchaseFlow(String skuName, String skuType) {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showAlertWithIcon(this, getString(R.string.no_internet_connection_message));
            return;
        }

        // Antes de hacer empezar una compra recuperamos los installationIDs
        if (!installationsLoaded) {
            // The load is asynchronous, so the purchase below starts without waiting for the
            // installation IDs.
            this.loadUserPurchases();
        }

        // When the manager is null, one is created and initialized but no purchase is launched on
        // this call. A null SKU only logs.
        if ((billingManager != null) && (skuName != null)) {
            // Se lanza el flujo de compra de Google.
            billingManager.purchaseProduct(skuName, skuType);
        } else {
            Logger.error("onPricePlanSubscriptionPurchase BillinCore es NULL OR SKU=" + skuName);
            if (billingManager == null) {
                billingManager = new BillingCore(this, this);
                billingManager.initialize();
            }
        }
    }

    /**
     * Loads the list of registered installation IDs and the total count for the signed-in account.<br>
     * Once loaded it will be saved into installationIds.
     */
    public void loadUserPurchases() {
        // Cargamos todos los installation IDs
        if (installationsLoaded)
            return; // No hace falta cargarlos otra vez

        // Antes de lanzar la compra tenemos que conocer su cuenta
        signInForPremiumUsers();
        // Both registry calls need the email. Without a signed-in account nothing is requested and
        // the loaded flag stays false.
        if (googleAccount != null && (googleAccount.getEmail() != null)) {
            // Purchases are re-enabled before the registry answers. onInstallIds may disable them
            // again if the device limit is hit.
            BillingCore.enablePurchases();
            InstallationRegistry installationDBClient = new InstallationRegistry();
            //Si ha account_id lo usamos para obtener la lista
            installationDBClient.getListInstallationIds(googleAccount.getEmail(), this);
            installationDBClient.getTotalInstallationIds(googleAccount.getEmail(), this);
        }
    }

    /**
     * Shows a dialog asking premium users without a Google account to sign in.
     */
    public void signInForPremiumUsers() {
        Logger.info("GoogleSignInForPremiumUsers INICIO has active subscription=" + BillingCore.getHasActiveSubscriptions());
        // Cogemos como _defaultGoogleAccount la cuenta de logueo de Google de defecto
        googleAccount = GoogleSignIn.getLastSignedInAccount(this);

        // signInDialogShown stops repeated callers from stacking dialogs. Each button clears it
        // again.
        if (googleAccount == null && !signInDialogShown) {
            // Users without an active subscription get no prompt.
            if (!BillingCore.getHasActiveSubscriptions()) {
            } else {
                DialogInterface.OnClickListener onClickListenerYes = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Mostramos la ventana de logeo y cuando logee se llama a onActivityResult
                        if (PricePlansActivity.requestGoogleSignInDefault(PricePlansActivity.this)) {
                            // La cuenta de Google es correcta
                        } else {
                            if (!AppUtils.isNetworkAvailable(PricePlansActivity.this)) {
                                AppUtils.showAlertWithIcon(PricePlansActivity.this, getString(R.string.no_internet_connection_message));
                            }
                        }
                        signInDialogShown = false;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                DialogInterface.OnClickListener onClickListenerNo = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Show a message and set premium as false
                        AppUtils.showToastShort(PricePlansActivity.this, getString(R.string.left_out_premium_mode));
                        signInDialogShown = false;
                        // Declining sign-in turns off purchases for a subscriber.
                        BillingCore.disablePurchases();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                };

                signInDialogShown = true;
                AppUtils.showLottieDialogWithListeners(this, onClickListenerYes, onClickListenerNo, getString(R.string.login_google_play), getString(android.R.string.dialog_alert_title), R.raw.lottie_question);
            }
        }
    }

    /**
     * Checks if the installation ID is included into installationIds<br>
     *
     * @return true if the local installation ID is on the list
     */
    public final boolean isInstallationIdOnList() {
        String installationID = PreferencesStore.getInstance(this).getString("INSTALLATIONID", null);
        if (installationID == null) {
            Logger.error("isInstallationIDOnList installid=" + installationID + "  obteniendo ID de fireinstall");
            this.fetchInstallationId();
            return false;
        }
        boolean bExist = false;
        // As a side effect, a null list becomes an empty one. After that, getInstallationCount()
        // reports 0 instead of treating the list as null.
        if (installationIds == null) {
            this.installationIds = new ArrayList();
        }
        for (Object oIntallid : installationIds) {
            // IDs are compared ignoring case.
            if (((String) oIntallid).equalsIgnoreCase(installationID)) {
                bExist = true;
                break;
            }
        }
        return bExist;
    }

    /**
     * Get the number of registered devices from installationIds
     * @return -1 if the list is not loaded yet, else the number of devices
     */
    public int getInstallationCount(){
        if(!installationsLoaded) return -1;
        return installationIds==null ? 0 : installationIds.size();
    }

    /**
     * Resets the list of devices for this account so that the user can enter the app from a new device<br>
     */
    public void resetInstallationAndUpdate() {
        Logger.info("onResetInstallationsIDAndUpdateID ");
        // Antes de hacer la actualización debemos conocer el email
        signInForPremiumUsers();
        // The deletion callback (onInstallsDeleted or onUsersDeleted, depending on the registry)
        // resets the local list state.
        if (googleAccount != null && (googleAccount.getEmail() != null)) {
            InstallationRegistry installationDBClient = new InstallationRegistry();
            installationDBClient.deleteAccount(this, googleAccount.getEmail());
        } else {
            Logger.error("No debería ocurrir. mGoogleAccount=" + googleAccount);
        }
    }

    /**
     * Remove from the account the devices for the app<br>
     */
    public void removeInstallationFromFirestore() {
        // Antes de hacer la actualización debemos conocer el email
        signInForPremiumUsers();
        if (googleAccount != null && (googleAccount.getEmail() != null)) {
            InstallationRegistry installationDBClient = new InstallationRegistry();
            // This removes the user's data, not just one device. The registry callback then resets
            // the local state.
            installationDBClient.deleteUserData(this, googleAccount.getEmail());
        } else {
            Logger.error("No debería ocurrir. mGoogleAccount=" + googleAccount);
        }
    }

    // Applies only while BillingCore reports an active subscription. When the stored total exceeds
    // getMaxInstallations(), purchases are disabled and an alert is shown, but the method still
    // returns false. A count of -1 means the list is not loaded yet, so it starts a load and also
    // returns false. It returns true only when the list already holds getMaxInstallations() or
    // more IDs and the local ID is not among them.
    public boolean checkMaxInstallationReached() {
        // Solo aplica con una suscripción activa
        if(!BillingCore.getHasActiveSubscriptions()) return false;

        // Comprobamos que el numero de instalaciones no sae superior al máximo (10)
        if (installationsCount > getMaxInstallations()) {
            BillingCore.disablePurchases();
            AppUtils.showAlertWithIcon(this, String.format(getString(R.string.str_error_max_installations_reached), getMaxInstallations()));
            return false;
        }

        // -1 means installationIds has not been loaded. 0 means it was loaded but is null or
        // empty.
        int installCount = getInstallationCount();
        if(installCount<0){
            Logger.error("checkMaxInstallationReachedOK num_installations="+installCount);
            loadPackages();
            return false;
        }

        Logger.info("checkMaxInstallationReachedOK num_installations="+installCount+" MAX="+AppSettings.getInstance().getLong("max_devices")+" is intallationIDOnList="+this.isInstallationIdOnList()+ " installid="+ PreferencesStore.getInstance(this).getString("INSTALLATIONID", null));

        // it has an account and num_installs>=MAX and this installid is not in the list => do the reset
        if ( (installCount >= getMaxInstallations()) && !this.isInstallationIdOnList())
        {
            // User has an account with devices but this one was not added => don't give him premium features
            BillingCore.disablePurchases();
            DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button removes the account's devices. Any other button
                    // leaves the list unchanged and purchases stay disabled.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        PricePlansActivity.this.removeInstallationFromFirestore();
                    }
                }
            };
            AppUtils.showHelpDialog(this, dialogYesNoListener, String.format(getString(R.string.str_ask_before_remove_installation), getMaxInstallations()));
            // When this returns true, onInstallIds neither saves nor adds this installation.
            return true;
        }
        return false;
    }

    /**
     * Handles the authentication from SignInAccount. It returns the account info in the GoogleSignInAccount object.
     *
     * @param completedTask
     */
    public final void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask, String sku, String skuType) {
        try {
            // This throws ApiException when sign-in failed, so the purchase below runs only for a
            // signed-in account.
            googleAccount = completedTask.getResult(ApiException.class);

            // Signed in successfully, show authenticated UI.
            Logger.info("handleGoogleSignInResult Google SignIn OK " + googleAccount.getEmail() + " SKU=" + sku);

            // Google signin OK => lanzamos el flujo de compra
            // Start the pruchase request to show the google window to buy it
            this.startPurchaseFlow(sku, skuType);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Logger.error("signInResult:failed code=" + e.getStatusCode());
            AppUtils.showAlertWithIcon(PricePlansActivity.this, getString(R.string.str_cannot_create_purchase));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("MainActivity onActivityResult requestCode=" + requestCode + "  resultCode=" + resultCode + " data=" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // The SKU and type are read back from the result data. Only requestSignIn resumes a
        // purchase.
        if (requestCode == requestSignIn) {
            // Called after account choose window
            if (data != null) {
                String sku = data.getStringExtra("SKU"); // SKU
                String skuType = data.getStringExtra("SKU_TYPE");
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleGoogleSignInResult(task, sku, skuType);
            } else {
                AppUtils.showToastResId(this, R.string.error_in_google_play);
                Logger.error("MainActivity result Google signin data es null");
            }
        } else if (requestCode == requestPurchaseSignIn) {
            // Called after account choose window
            loadUserPurchases();
        }
    }


    /**
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the correct activity layout
        setContentView(R.layout.activity_price_plans);

        // The manager is created only once per instance. startPurchaseFlow recreates it if it is
        // ever null.
        if (billingManager == null) {
            billingManager = new BillingCore(this, this);
            // Set up a BillingCore Manager so we can communicate with the store.
            billingManager.initialize();
        }

        // Go to analytics
        analytics = FirebaseAnalytics.getInstance(this);
        // The SKU list must be read before setupViews(), which returns early on null and then
        // binds no prices or click listeners.
        skuDetails = BillingCore.getSubscriptionDetails();
        // The user is initialized before the views, so the load of installation IDs is requested
        // early.
        this.loadPackages();
        this.setupViews();
    }

    // The static helpers let anonymous listeners reach the instance fields through the activity
    // they are given.
    public static BillingCore getBillingManager(PricePlansActivity activity) {
        return activity.billingManager;
    }

    public static FirebaseAnalytics getAnalytics(PricePlansActivity activity) {
        return activity.analytics;
    }


    public static boolean requestGoogleSignInDefault(PricePlansActivity activity) {
        return activity.requestGoogleSignInWithoutSku();
    }
    // This is a fixed limit of 10. The log above prints the max_devices setting separately,
    // which this method does not read.
    public final int getMaxInstallations() {
        return 10;
    }
}
