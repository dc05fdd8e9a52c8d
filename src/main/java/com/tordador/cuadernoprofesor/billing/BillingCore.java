package com.tordador.cuadernoprofesor.billing;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tordador.cuadernoprofesor.R;
import com.revenuecat.purchases.Purchases;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PreferencesStore;
import unnamed.Logger;
import unnamed.SignatureVerifier;
import unnamed.AppUtils;
import unnamed.DatabaseHelper;

/**
 * BillingCore.
 * <p/>
 * Clase que se encarga de realizar las consultas de productos y las transacciones de pago
 * utilizando el BillingClient de Google Play.
 * <p/>
 */
public class BillingCore implements PurchasesUpdatedListener, PurchaseHistoryResponseListener {
    public static List subscriptionDetails=null;   // Referencia a los detalles de subscripción para poder lanzar una compra en cualquier momento.
    public static List inAppDetails=null; // Referencia a los detalles de la InApp para poder lanzar una compra en cualquier momento.
    public static boolean hasActiveSubscriptions=false; // Indica si hay alguna subscripción desde una compra
    public static boolean purchaseEnabled=true;  // Indica si pueden hacerse compras.

    public static boolean getHasActiveSubscriptions() { return hasActiveSubscriptions; }
    public static boolean getPurchaseEnabled() { return purchaseEnabled; }
    public final Context context; // Referencia al contexto.
    public BillingClient billingClient;  // Referencia al cliente de Billing
    public BillingListener listener=null; // Listener suministrado en el constructor
    public List purchases=null;   // purchases desde la última vez que se llamó sincronizaron
    public Purchase pendingPurchase=null;  // Referencia a la compra antes de hacer el ACK
    /**
     * Runs only when the acknowledge succeeds. Any other response code is ignored: no listener
     * call and no state change. initialize() runs before the listener calls, and it sets
     * pendingPurchase to null, so the listener calls below read a null purchase. The resulting
     * failure is caught, and onSkuActivated receives an empty string.
     */
    private void onAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.info("AcknowledgePurchaseResponseListener purchase acknowledged _hasActiveSubscriptions=true");
            hasActiveSubscriptions=true;
            // Se recargaran las compras.
            initialize();
            listener.onPurchaseAcknowledged(pendingPurchase);
            try {
                listener.onSkuActivated(pendingPurchase.getSkus().get(0));
            }
            catch (Exception e) {
                e.printStackTrace();
                listener.onSkuActivated("");
            }
        }
    }

    @Override public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {

    }

    public interface BillingListener {
        void onBillingReset();
        void onSubscriptionActive();
        void onSkuActivated(@NonNull String sku);
        void onPurchaseCancelled();
        void onPurchaseLaunched(SkuDetails skuDetails);
        void onPurchaseAcknowledged(Purchase pendingPurchase);
        void onSubscriptionDetailsLoaded(List subscriptionDetails);
        void onPurchasesLoaded(List list);
    }
    /**
     * Constructor.
     *
     * @param context  El contexto de la aplicación
     * @param listener Listener de eventos de Billing.
     */
    public BillingCore(Context context, BillingListener listener) {
        this.context = context;
        this.listener=listener;
    }
    public BillingClient getBillingClient() {
        return billingClient;
    }

    public List getPurchases() {
        return purchases;
    }

    public static List getSubscriptionDetails() {
        return subscriptionDetails;
    }

    /**
     * Resultado de la consulta de los detalles de los InApp productos disponibles en Google Play.
     *
     * @param billingResult resultado de la query
     * @param list            List con todos los valores de SkuDetails
     */
    public static void onInAppSkuDetails(BillingResult billingResult, List list) {
        // A null list keeps the previous InApp details. The billingResult is not checked.
        if (list!=null) {
            inAppDetails = list;
            for (SkuDetails sku : (List<SkuDetails>)list) {
                Logger.debug("SKU INAPP FOUND=" + sku.getSku() + "  " + sku.getPrice() + "  type=" + sku.getType() + "  tostring=" + sku.toString());
            }
        }
    }
    /**
     * Resultado de la consulta de los detalles de las suscripciones disponibles en Google Play.
     *
     * @param billingResult resultado de la query
     * @param list            List con todos los valores de SkuDetails
     */
    private void onSubscriptionSkuDetails(BillingResult billingResult, List list) {
        subscriptionDetails=list;
        // subscriptionDetails is assigned even when null or empty. The listener is told only when
        // at least one detail arrived.
        if (list!=null && list.size()>0) {
            listener.onSubscriptionDetailsLoaded(list);
        }
    }

    /**
     * Inicializa el Core. Se autentifica y carga todos los productos.
     */
    public void initialize() {
        Logger.info("BillingCore initialize");
        // The same list object is reused and cleared, so a reference given out earlier by
        // getPurchases() sees it become empty.
        if (purchases==null) {
            purchases=new ArrayList();
        }
        else {
            purchases.clear();
        }
        // These flags are static, so every BillingCore instance shares them. Reinitializing one
        // instance resets the subscription and purchase-enabled state seen by all of them.
        hasActiveSubscriptions=false;
        purchaseEnabled=true; // Hay que habilitarlo otra vez.
        pendingPurchase=null;
        // The client is created once and reused. It is rebuilt only after a disconnect sets it to
        // null.
        if (billingClient==null) {
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        }
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Logger.debug("BillingCore DISCONNECTED");
                    // Only the reference is dropped. The next initialize() or purchaseProduct()
                    // call builds a new client and reconnects, because both check for null.
                    billingClient = null;
                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    Logger.debug("BillingCore onBillingSetupFinished billingResult=" + billingResult.getResponseCode() + "  message=" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onConnected(BillingCore.this);
                    } else {
                        // Setup failure is only logged. No product or purchase queries run.
                        Logger.error("BillingCore onBillingSetupFinished billingResult=" + billingResult.getResponseCode() + "  message=" + billingResult.getDebugMessage());
                    }
                }
            });
        }
        else {
            // Already connected, so products and purchases are reloaded directly without the setup
            // callback.
            refreshAllProducts();
        }
    }
    /**
     * Callback llamado cuando se ha hecho la autenticación contra Google Billing.
     * Descarga todos los productos inapp y suscripciones.
     *
     * @param billingCore instancia del core.
     */
    public static void onConnected(BillingCore billingCore) {
        billingCore.refreshAllProducts();
    }

    /**
     * Recibe la lista de compras hechas por el usuario sin canjear.
     *
     * @param billingCore instancia del core.
     * @param purchases lista de compras.
     */
    public static void handleOwnedPurchases(BillingCore billingCore, List purchases) {
        billingCore.processPurchases(purchases);
    }

    /**
     * Comienza el proceso de compra. Muestra la ventana de Google para proceder con el pago.
     *
     * @param billingCore instancia del core.
     * @param skuName Referencia al producto a comprar.
     * @param skuType Tipo de referencia a comprar.
     */
    public static void startPurchaseFlow(BillingCore billingCore, String skuName,String skuType) {
        billingCore.launchPurchaseFlow(skuName,skuType);
    }

    public static void clearSubscriptionRecords(BillingCore billingCore) {
        billingCore.clearSubscriptionsInDb();
    }

    /**
     * Desactiva las compras.
     */
    public static void disablePurchases() {
        purchaseEnabled=false;
    }
    /**
     * Activa las compras.
     */
    public static void enablePurchases() {
        purchaseEnabled=true;
    }

    /**
     * Recibe la llamada del resultado de CADA compra al lanzar el PurchasesUpdatedListener().
     *
     * @param billingResult resultado de la compra
     * @param purchases     Una lista de compras para cada producto comprado por el usuario
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        Logger.error("onPurchasesUpdated billingResult=" + billingResult.getResponseCode() + "  billingResult message=" + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // With ITEM_ALREADY_OWNED, both owned subscriptions and owned InApp products are
            // queried again, so the existing purchase goes through handlePurchase2 and is restored
            // locally.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.SUBS)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                            // An empty or failed result changes nothing, so local records are not
                            // cleared on this path.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                                handleOwnedPurchases(BillingCore.this, purchases);
                            }
                        }
                    });
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
                                handleOwnedPurchases(BillingCore.this, purchases);
                            }
                        }
                    });
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.error("onPurchasesUpdated user cancelled purchase");
            // A cancellation only notifies the listener. Local purchase state is left as it was.
            listener.onPurchaseCancelled();
        } else {
            Logger.error("onPurchasesUpdated Error on purchase. " + billingResult.getDebugMessage());
            // Any other error code notifies the listener with onBillingReset.
            listener.onBillingReset();
        }
    }

    public final void processPurchases(List purchases) {
        // Each purchase is handled on its own in list order. A null list throws here.
        for (Purchase purchase : (List<Purchase>)purchases) {
            handlePurchase2(purchase);
        }
    }

    /**
     * Consulta los detalles del producto InApp Premium en Google Play.
     */
    public final void queryInAppDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("cuaderno_profesor_premium");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    onInAppSkuDetails(billingResult,skuDetailsList);
                });
    }

    /**
     * Consulta los detalles de las subscripciones en Google Play.
     */
    public final void querySubscriptionDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("monthly_subscription");
        skuList.add("yearly_subscription");
        skuList.add("quarter_subscription");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    onSubscriptionSkuDetails(billingResult,skuDetailsList);
                });
    }

    /**
     * Realiza una consulta de las InApp compras de Google con el objetivo de conocer el estado de la compra.
     */
    public final void queryInAppPurchases() {
            // Obtenemos todas las entidades que ya se han comprado y no se han canjeado.
            Logger.debug("getPurchasedInAppProducts() Comprobando si hay compras...");
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                                if (list.size()>0) {
                                    Logger.info("getPurchasedInAppProducts() NUEVO HAY COMPRAS INAPP!! " + billingResult.getResponseCode());
                                    // Sincronizamos utilizando RevenueCat.
                                    if (!AppUtils.isPremium(getContext(BillingCore.this))) {
                                        Purchases.getSharedInstance().syncPurchases();
                                    }
                                    handleOwnedPurchases(BillingCore.this, list);
                                }
                                else {
                                    Logger.info("getPurchasedInAppProducts() NUEVO NO HAY COMPRAS INAPP response code=" + billingResult.getResponseCode());
                                }
                            }
                        }
                    });
    }
    /**
     * Realiza una consulta de las subscripciones compradas con el objetivo de conocer el estado de la compra.
     */
    public final void querySubscriptionPurchases() {
            // Obtenemos todas las entidades que ya se han comprado y no se han canjeado.
        Logger.debug("getPurchasedSubscriptions() Comprobando si hay suscripciones...");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                            if (list.size()>0) {
                                Logger.info("getPurchasedSubscriptions() NUEVO HAY SUSCRIPCIONES COMPRADAS!!");
                                // Sincronizamos utilizando RevenueCat.
                                if (!AppUtils.isPremium(getContext(BillingCore.this))) {
                                    Purchases.getSharedInstance().syncPurchases();
                                }
                                handleOwnedPurchases(BillingCore.this, list);
                            }
                            else {
                                // No owned subscriptions on Play. Local subscription rows are
                                // cleared only if the database also says none is active.
                                if (!AppUtils.isSubscriptionActiveInDb(getContext(BillingCore.this))) {
                                    clearSubscriptionRecords(BillingCore.this);
                                }
                                Logger.info("getPurchasedSubscriptions() NUEVO NO HAY COMPRAS SUBS ");
                            }
                        }
                    }
                });
    }

    public final void refreshAllProducts() {
        queryInAppDetails();
        querySubscriptionDetails();
        queryInAppPurchases();
        querySubscriptionPurchases();
        // The four queries above are asynchronous and have not answered yet. This only reports
        // purchases already in the list. initialize() clears the list first, so on that path the
        // list is normally empty here.
        if (purchases!=null && purchases.size()>0) { // Las compras son cargadas de forma asíncrona, hay que avisar.
            listener.onPurchasesLoaded(purchases);
        }
    }

    /**
     * Comprueba específicamente el estado de la compra y la signature.
     *
     * @param purchase objeto purchase
     */

    public final void handlePurchase2(Purchase purchase) {
        boolean purch=false;
        int acknowledgedJSON=getPurchaseStateFromJson(purchase);
        // Assumes at least one SKU. An empty SKU list throws before any state is checked.
        String skus=purchase.getSkus().get(0);
        Logger.info("HAY UNA COMPRA. handlePurchase skus="+skus+" purchaseState JSON="+acknowledgedJSON+"  getPurchaseState()="+purchase.getPurchaseState()+" ACK="+purchase.isAcknowledged());
        Logger.info("handlePurchase JSON="+purchase.getOriginalJson());
        Logger.debug("handlePurchase() INICIO SKU="+skus);
        Logger.info("handlePurchase() INICIO SKU ALTERNATIVO="+purchase.getProducts().get(0));

        // The switch uses the library's purchase state. The value parsed from the JSON above is
        // only logged.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                // The signature check runs before any acknowledge or local save, so a purchase
                // that fails it is never acknowledged or stored.
                boolean v = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
                if (!v) { // Si la signature NO coincide es que ha habido una compra ilegal.
                    AppUtils.showToastShort(context, "Error : Invalid Purchase " + purchase.getSkus().get(0));
                    Logger.error("handlePurchases: Error: Invalid purchase. Las firmas no coinciden. SKU="+purchase.getSkus().get(0));
                    // Only the lifetime InApp product has a local record removed here. A
                    // subscription that fails the check is only logged and shown in a toast.
                    if (purchase.getSkus().get(0).equalsIgnoreCase("cuaderno_profesor_premium")) {
                        removeInAppPurchase("cuaderno_profesor_premium");
                    }
                }
                else if (!purchase.isAcknowledged()) {
                    Logger.error("COMPRA SIN ACK!!! Se va a hacer el ACK de " +purchase.toString());
                    AcknowledgePurchaseParams an = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    // The acknowledge callback reads this field, so it must be set before
                    // acknowledgePurchase is called. Only one purchase is held at a time: if
                    // several unacknowledged purchases arrive in one batch, each one overwrites
                    // the last, and the callback reports whichever was stored most recently.
                    pendingPurchase=purchase; // Guardamos una referencia al purchase porque hay que hacer el ACK y hasta ese momento no podemos llamar al setInAppPremiumTrue()
                    billingClient.acknowledgePurchase(an, acknowledgeListener);
                }
                else {
                    // Hay que determinar el tipo de producto.
                    Logger.debug("handlePurchase() comprobando si es INAPP SKU=" + purchase.getSkus().get(0) + "  INAPP PREMIUM=cuaderno_profesor_premium");
                    // The SKU is compared ignoring case. Any SKU other than the premium one is
                    // treated as a possible subscription and passed to isSubscriptionAcknowledged.
                    if (purchase.getSkus().get(0).equalsIgnoreCase("cuaderno_profesor_premium")) { // SKU = PREMIUM ==> InApp premium lifetime.
                        purch = saveInAppPurchase(purchase, "cuaderno_profesor_premium");
                        Logger.debug("handlePurchase() compra valida=" + purch);
                        if (purch) {
                            // The purchase is added to the in-memory list only after the database
                            // row is written.
                            this.purchases.add(purchase);
                        } else {
                            removeInAppPurchase("cuaderno_profesor_premium");
                        }
                    } else {
                        // An acknowledged SKU that is neither premium nor one of the three
                        // subscription names falls through here with no effect.
                        if (isSubscriptionAcknowledged(purchase)) {
                            Logger.info("handlePurchase _hasActiveSubscriptions=true " + skus + " purchase.getPurchaseState()=" + purchase.getPurchaseState() + " purchase=" + purchase.toString());
                            hasActiveSubscriptions = true;
                            purchases.add(purchase);
                            // The save deletes every existing 'subs' row before inserting, so the
                            // database keeps at most one subscription row.
                            saveSubscriptionPurchase(purchase, skus);
                            listener.onSkuActivated(skus);
                            listener.onSubscriptionActive();
                        }
                    }
                }
                break;
            case Purchase.PurchaseState.PENDING:
                Logger.error("COMPRA EN ESTADO PENDING "+purchase.toString());
                AppUtils.showToastShort(context, "Purchase is Pending. Please complete transaction");
                // A pending purchase grants nothing and is not acknowledged. It is handled again
                // when its state changes and the purchase listener fires.
                hasActiveSubscriptions=false;  // Si la suscripción está pendiente todavía no está activa
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                Logger.warn("COMPRA EN ESTADO DESCONOCIDO. "+purchase.toString());
                hasActiveSubscriptions=false;
                // An unknown state for premium removes the local lifetime record. The in-memory
                // purchase list is emptied whatever the SKU.
                if (purchase.getSkus().get(0).equalsIgnoreCase("cuaderno_profesor_premium")) { // SKU = PREMIUM ==> InApp premium lifetime.
                    // Borramos la compra.
                    removeInAppPurchase("cuaderno_profesor_premium");
                }
                if (purchases!=null) {
                    purchases.clear();
                }
                break;
            // Any other state value also clears the active-subscription flag.
            default:
                hasActiveSubscriptions=false;
        }
    }


    /**
     * Reads purchaseState from the raw JSON. If parsing fails or the key is missing,
     * UNSPECIFIED_STATE is returned instead of throwing.
     */
    public final int getPurchaseStateFromJson(Purchase purchase) {
        final int PurchState;
        try {
            final JSONObject jo = new JSONObject(purchase.getOriginalJson());
            PurchState = jo.getInt("purchaseState");
        } catch (final JSONException e) {
            e.printStackTrace();
            Logger.exception("getPurchaseStateFromJSON " + purchase.getSkus().get(0), e);
            return Purchase.PurchaseState.UNSPECIFIED_STATE;
        }
        return PurchState;
    }

    /**
     * Indica si la compra es una de las suscripciones y ya tiene hecho el ACK.
     * @param skuList el objeto Purchase.
     */
    public final boolean isSubscriptionAcknowledged(Purchase skuList) {
        // Only the first SKU of the purchase is examined. The purchase must be one of the three
        // subscription SKUs queried in querySubscriptionDetails and must already be acknowledged.
        String sku=skuList.getSkus().get(0);
        switch (sku) {
            case "monthly_subscription":
            case "yearly_subscription":
            case "quarter_subscription": {
                if (skuList.isAcknowledged()) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    public void purchaseProduct(final String sku,final String productType) {
        // A client that exists but is not ready is replaced by a new one rather than reconnected.
        // The purchase flow starts only after setup returns OK.
        if (billingClient==null || !billingClient.isReady()) {
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        startPurchaseFlow(BillingCore.this, sku,productType);
                    }
                    else {
                        Logger.error("purchase result error. "+billingResult.getDebugMessage());
                        AppUtils.showToastShort(getContext(BillingCore.this), getContext(BillingCore.this).getString(R.string.error_connecting_with_playstore));
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        else {
            launchPurchaseFlow(sku,productType);
        }
    }

    public static BillingClient getBillingClient(BillingCore billingCore) {   return billingCore.billingClient; }
    public static void setBillingClient(BillingCore billingCore,BillingClient billingClient) {
        billingCore.billingClient=billingClient;
    }

    public static BillingListener getListener(BillingCore billingCore) {
        return billingCore.listener;
    }

    public static Context getContext(BillingCore billingCore) {
        return billingCore.context;
    }

    public final void launchPurchaseFlow(String sku,String productType) {
        List<String> skuList = new ArrayList<> ();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(productType);
        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                    if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                        if (skuDetailsList!=null && skuDetailsList.size()>0) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails((SkuDetails)skuDetailsList.get(0))
                                    .build();
                            Logger.debug("initiatePurchaseSubscription launchBillingFlow INICIO");
                            // The stored context is cast to Activity, so a purchase can only be
                            // launched when BillingCore was built with an Activity context.
                            BillingResult result=getBillingClient(BillingCore.this).launchBillingFlow((Activity) getContext(BillingCore.this), flowParams);
                            if (result.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                                getListener(BillingCore.this).onPurchaseLaunched((SkuDetails) skuDetailsList.get(0));
                            }
                            else {
                                AppUtils.showToastShort(getContext(BillingCore.this), getContext(BillingCore.this).getString(R.string.error_connecting_with_playstore));
                            }
                        }
                        else {
                            AppUtils.showToastShort(getContext(BillingCore.this), "Purchase Item not Found");
                        }
                    }
                    else {
                        Logger.error("initiatePurchaseSubscription Error comprando "+billingResult.getDebugMessage());
                        AppUtils.showToastShort(getContext(BillingCore.this), getContext(BillingCore.this).getString(R.string.error_connecting_with_playstore));
                    }
                }
            }
        );
    }

    /**
     * Elimina la información de la compra InApp guardada localmente.
     */
    public final void removeInAppPurchase(String sku) {
        Logger.error("setInAppPremiumFalse LIFETIME PREMIUM FALSE");
        // Se escapan las comillas simples del SKU.
        DatabaseHelper.getInstance(context).executeWriteSql("DELETE FROM PURCHASES WHERE NAME='" + sku.replace("'", "''") + "' OR PURCHASE_TYPE='inapp'");
    }

    /**
     * Guarda localmente la compra InApp premium.
     */
    public final boolean saveInAppPurchase(Purchase purchase, String sku) {
        Logger.debug("setInAppPremiumTrue INICIO SKU=" + sku + " OrderId=" + purchase.getOrderId() + " purchase=" + purchase);
        ContentValues values = new ContentValues();
        values.put("NAME", sku);
        values.put("TOKEN", purchase.getPurchaseToken());
        values.put("SIGNATURE", purchase.getSignature());
        values.put("JSON", purchase.getOriginalJson());
        values.put("STATE", purchase.getPurchaseState());
        values.put("PURCHASE_TIME", purchase.getPurchaseTime());
        values.put("PURCHASE_TYPE", "inapp");
        // Se escapan las comillas simples del SKU.
        DatabaseHelper.getInstance(context).executeWriteSql("DELETE FROM PURCHASES WHERE NAME='" + sku.replace("'", "''") + "' OR PURCHASE_TYPE='inapp'");
        DatabaseHelper.getInstance(context).insertRow("PURCHASES", values);
        // Borramos la preferencia PREMIUM.
        PreferencesStore.getInstance(context).edit().remove("PREMIUM").apply();
        Logger.info("setInAppPremiumTrue LIFETIME PREMIUM TRUE");
        // This always returns true, so the removal branch in handlePurchase2 is never taken after
        // a save.
        return true;
    }

    /**
     * Borra los registros de suscripciones de PURCHASES en la base de datos interna.
     */
    public final void clearSubscriptionsInDb() {
        Logger.error("setInAppPremiumFalse LIFETIME PREMIUM FALSE");
        // Removes every subscription row. It is called only when Play reports no owned
        // subscriptions and the database check says none is active.
        DatabaseHelper.getInstance(context).executeWriteSql("DELETE FROM PURCHASES WHERE PURCHASE_TYPE='subs'");
    }

    /**
     * Indica que el usuario se ha suscrito.
     */
    public final boolean saveSubscriptionPurchase(Purchase purchase, String sku) {
        Logger.debug("setInAppPremiumTrue INICIO SKU=" + sku + " OrderId=" + purchase.getOrderId() + " purchase=" + purchase);
        ContentValues values = new ContentValues();
        values.put("NAME", sku);
        values.put("TOKEN", purchase.getPurchaseToken());
        values.put("SIGNATURE", purchase.getSignature());
        values.put("JSON", purchase.getOriginalJson());
        values.put("STATE", purchase.getPurchaseState());
        values.put("PURCHASE_TIME", purchase.getPurchaseTime());
        values.put("PURCHASE_TYPE", "subs");
        // Se escapan las comillas simples del SKU.
        DatabaseHelper.getInstance(context).executeWriteSql("DELETE FROM PURCHASES WHERE NAME='" + sku.replace("'", "''") + "' OR PURCHASE_TYPE='subs'");
        DatabaseHelper.getInstance(context).insertRow("PURCHASES", values);
        Logger.info("setSuscriptionsPremiumTrue SUSCRIPTION TRUE");
        return true;
    }


    public void disconnect() {
        // Throws if the client was never built or was dropped after a disconnect.
        billingClient.endConnection();
    }

    /**
     * Verifies signature
     *
     * @param signedData original signed data
     * @param signature  original signature for data
     * @return true if the signature to the purchase data contains the right signature
     */
    public final boolean verifySignature(String signedData, String signature) {
        try {
            String pbk=getPublicKey();
            SignatureVerifier verifier = new SignatureVerifier();
            return verifier.verify(pbk, signedData, signature);
        } catch (final IOException e) {
            // A key or verifier I/O failure counts as an invalid signature.
            return false;
        }
    }

    /**
     * The key is built from three literals joined in this order: part1, getPublicKeyPart(), then
     * the tail. Changing the order or any piece breaks every signature check.
     */
    public final String getPublicKey() {
        String part1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtYhFTkCETuAHbzuXSmQOPNiKdnERoDbnXYZ41qIlOE165G0ztu/OLxfhpn7egjWWXe0MdDiYAv";
        return part1 + getPublicKeyPart() + "YwuGWGzUCACCZWln00hniQnYAryfsuVJPPmK1W/n/cYbMwJ5qCX0tNs93YVDRVSgK9rbUZl9B0sxv5LIpZFlauPTd4zKo0o4YjYbRNRpdLH3TxBwIDAQAB";
    }

    public final String getPublicKeyPart() {
        return "1qXdMndLyPKAUpGYlW6vJSYAHYHJ3X1v72PPlQAjmtFv9XePJ9ykycPFpeBagdEU0GPKKe5nFyhNxo681xohFHkWP9LEqmiSpFc9uehArltjU4b505D+S/EVtGbnazenC97iGd79zDU4871Wlac86WYu9Z+z";
    }

    /**
     * Kept as a field so each acknowledge call reuses one listener. It sends every result to
     * onAcknowledged.
     */
    public AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            onAcknowledged(billingResult);
        }
    };


}
