/*
 * Sets up process-wide services at startup and keeps the user's premium status in
 * AuthProviders.state. onCreate stores the singleton that the static context helpers read,
 * configures analytics and the purchases library, and registers a listener. On each customer info
 * update, that listener records the entitlement's active flag, the latest expiration date and
 * matching one-time purchases, then calls refreshCustomerInfo. That method forces a new Firebase
 * ID token, and handleEntitlementResult turns the token's claims into the premium flag. onCreate
 * also creates the notification channel, arms the weekly reminder when no alarm is pending, and
 * registers the icon fonts.
 */
package com.tordador.cuadernoprofesor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.tordador.tablefixheaders.gallery.GalleryActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.functions.FirebaseFunctions;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;
import com.revenuecat.purchases.models.Transaction;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import androidx.multidex.MultiDex;

import unnamed.AnalyticsSetup;
import unnamed.AppUtils;
import unnamed.AuthProviders;
import unnamed.IconFontProviderA;
import unnamed.IconFontProviderB;
import unnamed.LexoIconProvider;

public class Application extends android.app.Application {
    /**
     * Assigned in onCreate; getAppContext and getStringResource dereference it, so calling them
     * before that throws a NullPointerException.
     */
    public static Application instance;
    public GalleryActivity.IconResultListener galleryListener = null;
    /**
     * Stays null until onCreate runs.
     */
    public FirebaseFunctions functions = null;

    // Premium is granted only when the entitlements value reads exactly "[Premium access]"
    public static void handleEntitlementResult(Task<GetTokenResult> entitlements) {
        // Each path other than the exact match writes false, so a failed task, a null result, a
        // missing claim or a null claim all clear premium instead of keeping an earlier value.
        if (entitlements.isSuccessful()) {
            GetTokenResult result = entitlements.getResult();
            if (result != null) {
                Map<String, Object> entitlementsMap = result.getClaims();
                if (entitlementsMap.containsKey("revenueCatEntitlements")) {
                    Object entitlement = entitlementsMap.get("revenueCatEntitlements");
                    if (entitlement!=null && entitlement.toString().equals("[Premium access]")) {
                        AuthProviders.state.setPremium(true);
                    } else {
                        AuthProviders.state.setPremium(false);
                    }
                } else {
                    AuthProviders.state.setPremium(false);
                }
            } else {
                AuthProviders.state.setPremium(false);
            }
        } else {
            AuthProviders.state.setPremium(false);
        }
    }

    public static Context getAppContext() {
        return Application.instance.getApplicationContext();
    }

    public static Application getInstance() {
        return instance;
    }

    public static String getStringResource(int id) {
        return getAppContext().getResources().getString(id);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext so the base context exists when the extra dex files
        // are loaded.
        MultiDex.install(this);
    }

    public final void refreshCustomerInfo() {
        // Does nothing when no user is signed in. Passing true forces a token refresh, so the
        // claims read by handleEntitlementResult reflect the current entitlement; the result
        // arrives asynchronously.
        if (AppUtils.getCurrentUser() != null) {
            AppUtils.getCurrentUser().getIdToken(true).addOnCompleteListener(task -> handleEntitlementResult(task));
        }
    }

    /**
     * Keeps the product whose date is strictly latest: with A at time t1 and B at a later t2, t2
     * is stored, and for equal dates the first one seen wins. An empty map writes nothing.
     */
    public final void saveLatestExpiration(Map<String, Date> expirationDatesMap) {
        String latestPackage = null;
        Date latestDate = null;
        for (Map.Entry<String, Date> entry : expirationDatesMap.entrySet()) {
            String packageId = entry.getKey();
            Date date = entry.getValue();
            if (latestDate == null || date.after(latestDate)) {
                latestDate = date;
                latestPackage = packageId;
            }
        }
        if (latestPackage != null) {
            // Going through Calendar hands setExpiration a new Date for the same instant rather
            // than the map's own object.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(latestDate);
            Date expirationDate = calendar.getTime();
            AuthProviders.state.setExpiration(expirationDate);
        }
    }

    public GalleryActivity.IconResultListener getGalleryListener() {
        return galleryListener;
    }

    public void setGalleryListener(GalleryActivity.IconResultListener listener) {
        this.galleryListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything run later in startup can reach the context through the static
        // helpers.
        instance = this;

        functions = FirebaseFunctions.getInstance();

        String appToken =
                "YOUR_ANALYTICS_APP_TOKEN";
        AnalyticsSetup.initAnalytics(this, appToken, true);

        Purchases.configure(new PurchasesConfiguration.Builder(this, "YOUR_REVENUECAT_API_KEY").build());
        // Called on each customer info update. The active flag is only written when a "Premium
        // access" entitlement exists, but the expiration is recomputed every time.
        Purchases.getSharedInstance().setUpdatedCustomerInfoListener(new UpdatedCustomerInfoListener(){
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    EntitlementInfo entitlement = customerInfo.getEntitlements().get("Premium access");
                    Map<String, Date> expirationDatesMap = customerInfo.getAllExpirationDatesByProduct();
                    if (entitlement != null) {
                        AuthProviders.state.setActive(entitlement.isActive());
                    }
                    saveLatestExpiration(expirationDatesMap);

                    // Product ids are compared ignoring case, and every matching one-time
                    // transaction is saved.
                    for (Transaction transaction : customerInfo.getNonSubscriptionTransactions()) {
                        if (transaction.getProductIdentifier().equalsIgnoreCase("cuaderno_profesor_premium")) {
                            AppUtils.saveInAppPurchase(getApplicationContext(), transaction);
                        }
                    }

                    // Ends by refreshing the ID token, so the premium flag is rebuilt from the
                    // token claims after each update.
                    refreshCustomerInfo();
                }
            }
        );

        AppUtils.refreshSubscription();

        // Create an explicit channel with the required importance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // repeating this on every start keeps the first channel's settings.
            NotificationChannel channel = new NotificationChannel("1", "TeacherGradebook", NotificationManager.IMPORTANCE_HIGH);
            // Register the channel with the system
            channel.setDescription("Notifications");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The weekly reminder (NotificationService) arms itself again each time it fires; its
        // first alarm is set here, when none is pending. Its id, 0, is no timetable slot's (the
        // class reminders take the slot's row id, from 1).
        Intent weeklyReminder = new Intent(this, NotificationService.class);
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so the
        // check only finds one made with request code 0 and an equal Intent.
        if (android.app.PendingIntent.getBroadcast(this, 0, weeklyReminder, android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE) == null) {
            new NotificationService().scheduleNotification(this, 0, getString(R.string.weekly_notification_message));
        }

        // Setup Iconics with icon fonts
        Iconics.init(getApplicationContext());
        Iconics.registerFont(new IconFontProviderA());
        Iconics.registerFont(new LexoIconProvider());
        Iconics.registerFont(new IconFontProviderB());
        Iconics.registerFont(new CommunityMaterial());
        Iconics.registerFont(new GoogleMaterial());
        Iconics.registerFont(new FontAwesome());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs a warning; nothing is released here.
        AppUtils.logError(Log.WARN, "Application onLowMemory()", null);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
