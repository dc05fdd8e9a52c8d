package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;
import com.revenuecat.purchases.models.Transaction;
import com.tordador.cuadernoprofesor.Application;
import com.tordador.cuadernoprofesor.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.Normalizer;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared across the app: the signed-in user, premium state, dialogs and toasts, default
 * sizes and folders.
 */
public class AppUtils {

    /**
     * An id with its text, for the spinners whose items carry a note and a sort order.
     */
    public static class LabeledValue {
        public int id;
        public String label;
        public String note;
        public int order;

        @Override
        public String toString() {
            return label;
        }
    }

    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Asks again for the signed-in user's entitlement claim.
     */
    public static void refreshSubscription() {
        Application.getInstance().refreshCustomerInfo();
    }

    /**
     * Stores the lifetime purchase in PURCHASES, replacing any earlier in-app row.
     */
    public static void saveInAppPurchase(Context context, Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put("NAME", transaction.getProductIdentifier());
        values.put("PURCHASE_TYPE", "inapp");
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.getDatabase().execSQL("DELETE FROM PURCHASES WHERE PURCHASE_TYPE=?", new Object[]{"inapp"});
        db.insertRow("PURCHASES", values);
    }

    /**
     * The theme chosen in the settings, if any; call before super.onCreate.
     */
    public static void applyDefaultTheme(Activity activity) {
        int theme = PreferencesStore.getInstance(activity).getInt("TEMA", 0);
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }

    public static GoogleSignInOptions buildGoogleSignInOptions(Context context) {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    }

    public static OAuthProvider getMicrosoftOAuthProvider() {
        return OAuthProvider.newBuilder("microsoft.com").build();
    }

    public static void trackEvent(String event, JSONObject properties) {
        AnalyticsSetup.client.track(event, properties);
    }

    /**
     * Records that the user went from one screen to another.
     */
    public static void trackScreenMovement(String to, String from) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("from", from);
            properties.put("to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent("ScreenMovement", properties);
    }

    /**
     * Premium comes from the purchase services: the id-token claim, an active store entitlement,
     * or a purchase recorded in PURCHASES.
     */
    public static boolean isPremium(Context context) {
        if (AuthProviders.state.isPremium() || AuthProviders.state.isActive()) {
            return true;
        }
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT ID FROM PURCHASES WHERE PURCHASE_TYPE=?", new String[]{"inapp"})) {
            if (c.moveToFirst()) {
                return true;
            }
        }
        return isSubscriptionActiveInDb(context);
    }

    /**
     * True when PURCHASES holds a subscription in the purchased state.
     */
    public static boolean isSubscriptionActiveInDb(Context context) {
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT ID FROM PURCHASES WHERE PURCHASE_TYPE=? AND STATE=?",
                new String[]{"subs", String.valueOf(Purchase.PurchaseState.PURCHASED)})) {
            return c.moveToFirst();
        }
    }

    /**
     * Tells the user that this is a premium feature and offers the plans.
     */
    public static void showPaywall(Activity activity, PremiumInterface listener) {
        showPremiumDialog(activity, listener, activity.getString(R.string.premium_feature));
    }

    /**
     * Tells the user that the free plan stops at limit and offers the plans.
     */
    public static void showPaywallWithDate(Activity activity, PremiumInterface listener, long limit) {
        showPremiumDialog(activity, listener, activity.getString(R.string.premium_limit, limit));
    }

    private static void showPremiumDialog(Activity activity, PremiumInterface listener, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.premium_title)
                .setMessage(message)
                .setPositiveButton(R.string.premium_see_plans, (dialog, which) -> listener.onShowPlanPrices())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void logError(int priority, String message, Throwable e) {
        Log.println(priority, Logger.TAG, message + (e != null ? "\n" + Log.getStackTraceString(e) : ""));
    }

    public static void logException(int priority, String message, Throwable e) {
        logError(priority, message, e);
    }

    public static void reportError(Context context, String message, Throwable e) {
        logError(Log.ERROR, message, e);
    }

    /**
     * Keeps the message in NOTIFICATIONS, where the app lists what went wrong.
     */
    public static void insertNotification(Context context, String message) {
        ContentValues values = new ContentValues();
        values.put("DATE", new DateUtils().formatDateOptionalTime(new Date(), true));
        values.put("MESSAGE", message);
        DatabaseHelper.getInstance(context).insertRow("NOTIFICATIONS", values);
    }

    public static void showToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showToastShort(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToastResId(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showSimpleListDialog(Context context, String message, int titleRes) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks a yes/no question; listener gets the button pressed.
     */
    public static void buildDialogWithIcon(Context context, DialogInterface.OnClickListener listener, String message, String title, int iconRes) {
        new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .show();
    }

    /**
     * Opens url in the app that shows it (browser, Play Store).
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showAlertWithIcon(Context context, String message) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks a yes/no question; listener gets the button pressed.
     */
    public static void showHelpDialog(Context context, DialogInterface.OnClickListener listener, String message) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_menu_help)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .show();
    }

    /**
     * Tells the user that something is done, with one button (buttonRes) that calls listener.
     * Nothing is shown once activity is finishing. animationRes is the dialog's Lottie animation;
     * the app has no Lottie view, so it is not played.
     */
    public static void showLottieDialog(Context context, Activity activity, DialogInterface.OnClickListener listener, String message, int buttonRes, int animationRes) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonRes, listener)
                .show();
    }

    /**
     * Asks a yes/no question; yesListener or noListener gets the button pressed. animationRes is
     * the dialog's Lottie animation; the app has no Lottie view, so it is not played.
     */
    public static void showLottieDialogWithListeners(Context context, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, String message, String title, int animationRes) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener)
                .show();
    }

    public static void showErrorDialog(Context context, String message, Throwable e) {
        logError(Log.ERROR, message, e);
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static String escapeSql(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * "Álvaro" becomes "Alvaro": the ASCII form kept beside names for searching and sorting.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static long getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * From Android 10 on, the app keeps its folders in its own external storage.
     */
    public static boolean isStorageMigrationNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static String getDefaultBackupDirectory(Context context) {
        return appFolder(context, "backups");
    }

    public static String getDefaultPhotosDirectory(Context context) {
        return appFolder(context, "photos");
    }

    public static String getExternalPhotosDir(Activity activity) {
        return getDefaultPhotosDirectory(activity);
    }

    private static String appFolder(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), name).getAbsolutePath();
    }

    public static void lockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity, SharedPreferences prefs) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The version 18 upgrade of ATTENDANCE_LIST: its rows already keep their TYPE through the
     * rebuild, and the rules of any further conversion are not part of this source.
     */
    public static void updateAttendanceList(SQLiteDatabase db) {
    }

    /**
     * The dimension resource dimenRes in dp, e.g. for IconicsDrawable.sizeDp.
     */
    public static int pixelsToDp(Context context, int dimenRes) {
        return (int) (context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * base in the language the settings screen stored under "LOCALE", or null when none is stored.
     */
    public static Context applyStoredLocale(Context base, ContextWrapperFactory factory) {
        String tag = PreferencesStore.getInstance(base).getString("LOCALE", null);
        return StringUtils2.isEmpty(tag) ? null : factory.wrap(base, Locale.forLanguageTag(tag.replace('_', '-')));
    }

    public static int getDefaultActivityWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.default_activity_width);
    }

    public static int getDefaultStudentHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.default_student_height);
    }

    public static int getDefaultMainCellWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.default_main_cell_width);
    }

    public static int getDefaultMainCellHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.default_main_cell_height);
    }

    public static int getDefaultPhotoWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.default_photo_width);
    }

    public static int getDefaultPhotoHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.default_photo_height);
    }

    public static int getDefaultStudentFontSize(Context context) {
        return context.getResources().getInteger(R.integer.default_student_font_size);
    }

    public static int getDefaultTitleFontSize(Context context) {
        return context.getResources().getInteger(R.integer.default_title_font_size);
    }

    public static int getDefaultSubtitleFontSize(Context context) {
        return context.getResources().getInteger(R.integer.default_subtitle_font_size);
    }

    public static int getDefaultGradeFontSize(Context context) {
        return context.getResources().getInteger(R.integer.default_grade_font_size);
    }

    public static int getDefaultMainTitleFontSize(Context context) {
        return context.getResources().getInteger(R.integer.default_main_title_font_size);
    }

    public static int getDimensionPixelSize2(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Shows view in a dialog with OK (listener) and cancel; title may be null.
     */
    public static AlertDialog showDialogWithTitle(Context context, android.view.View view, DialogInterface.OnClickListener listener, String title) {
        return new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static AlertDialog buildDialogWithListener(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes) {
        return showDialogWithTitle(context, view, listener, context.getString(titleRes));
    }

    /**
     * The icon shown for a student with no photo.
     */
    public static com.mikepenz.iconics.typeface.IIcon getContactIcon() {
        return com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_account;
    }

    /**
     * The accent colour of context's theme.
     */
    public static int getAccentColor(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * The student order chosen for a group: 0 by name, 1 by surname, 10 by id (teams).
     */
    public static int getOrderTypePref(PreferencesStore prefs, long groupId) {
        return prefs.getInt("ORDER_TYPE_" + groupId, 0);
    }

    /**
     * The ORDER BY clause of a student query (students as S) in the group's chosen order.
     */
    public static String buildStudentOrderBy(PreferencesStore prefs, long groupId) {
        if (getOrderTypePref(prefs, groupId) == 1) {
            return " ORDER BY S.SURNAME COLLATE NOCASE, S.NAME COLLATE NOCASE, S.ID ";
        }
        return " ORDER BY S.NAME COLLATE NOCASE, S.SURNAME COLLATE NOCASE, S.ID ";
    }

    /**
     * Whether students are shown with their surname as well as their name.
     */
    public static boolean isAttendanceView(PreferencesStore prefs) {
        return prefs.getBoolean("SHOW_FULL_NAME", true);
    }

    public static String formatStudentName(PreferencesStore prefs, String name, String surname, boolean fullName) {
        if (!fullName || surname == null || surname.isEmpty()) {
            return name;
        }
        return name + " " + surname;
    }

    public static void showAlertWithTitle(Context context, String message, String title, int iconRes) {
        new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Folders are picked through the storage access framework (document trees).
     */
    public static boolean isEnabledByDefault() {
        return true;
    }

    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Shows view in a dialog whose one button (buttonRes) closes it.
     */
    public static AlertDialog buildInfoDialog(Context context, android.view.View view, int buttonRes) {
        return new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(buttonRes, null)
                .show();
    }

    /**
     * The "message" of the JSON error body that a Google API error message ends with; the whole
     * message when it has none.
     */
    public static String extractErrorMessage(Context context, String message) {
        if (message == null || message.indexOf('{') < 0) {
            return message;
        }
        try {
            JSONObject json = new JSONObject(message.substring(message.indexOf('{')));
            JSONObject error = json.optJSONObject("error");
            return (error != null ? error : json).optString("message", message);
        } catch (JSONException e) {
            return message;
        }
    }

    /**
     * The Google Cloud API key of the app's Firebase project.
     */
    public static String getGoogleApiKey() {
        return Application.getInstance().getString(R.string.google_api_key);
    }

    /**
     * The SHA-1 of the app's signing certificate in hex, as Google APIs expect it in
     * X-Android-Cert; null when it can't be read.
     */
    public static String getSignatureHash(android.content.pm.PackageManager packageManager, String packageName) {
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            logError(Log.ERROR, "getSignatureHash", e);
            return null;
        }
    }
    /**
     * The standard version: its options are always available in this app.
     */
    public static boolean isAlwaysTrue() {
        return true;
    }

    public static boolean isAndroid6OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static String getCurrentUserEmail() {
        FirebaseUser user = getCurrentUser();
        return user != null ? user.getEmail() : null;
    }

    public static String getDefaultPhotosPath(Activity activity) {
        return getDefaultPhotosDirectory(activity);
    }

    /**
     * Puts locale in force for the app at once (the language the settings store under "LOCALE",
     * which each screen applies again when it starts).
     */
    public static void changeLanguage2(Activity activity, ContextWrapperFactory factory, String locale) {
        Locale chosen = Locale.forLanguageTag(locale.replace('_', '-'));
        Locale.setDefault(chosen);
        android.content.res.Resources resources = activity.getApplicationContext().getResources();
        android.content.res.Configuration config = factory.wrap(activity.getApplicationContext(), chosen).getResources().getConfiguration();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Opens an e-mail to the app's makers with the app version and the user's account.
     */
    public static void sendFeedback(Activity activity, Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + getCurrentUserEmail() + " / " + getAppVersionCode(context));
        activity.startActivity(Intent.createChooser(intent, context.getString(R.string.settings_feedback_title)));
    }

    public static void showInfoAlert(Context context, String message) {
        showAlertWithTitle(context, message, context.getString(R.string.app_name), android.R.drawable.ic_dialog_info);
    }

    /**
     * A question with a title; both buttons go to listener, which tells them apart by which.
     */
    public static void showTitledHelpDialog(Context context, DialogInterface.OnClickListener listener, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    public static void buildConfirmDialog(Context context, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, String message, String title, int iconRes) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(iconRes)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, noListener)
                .show();
    }

    /**
     * A dialog around view, titled with titleRes; OK goes to listener.
     */
    public static void buildAlertDialog(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes, int iconRes) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setIcon(iconRes)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showSnackbar(android.view.View view, int messageRes) {
        com.google.android.material.snackbar.Snackbar.make(view, messageRes, com.google.android.material.snackbar.Snackbar.LENGTH_LONG).show();
    }

    /**
     * Forgets the synchronisation's state: the next one starts from the beginning.
     */
    public static void clearSyncPrefs(Context context) {
        PreferencesStore.getInstance(context).edit()
                .remove("SYNC_FILEID")
                .remove("CURRENT_AUTOSYNC_NUM")
                .remove("RECORDATORIO_AUTOSYNC")
                .apply();
    }

    /**
     * Posts a notification on channel "1"; a tap opens the main screen with action and campaign.
     */
    public static void showNotification(Context context, String title, String body, String action, String campaign) {
        Intent open = new Intent(context, com.tordador.cuadernoprofesor.MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (action != null) {
            open.putExtra("action", action);
        }
        if (campaign != null) {
            open.putExtra("campaign", campaign);
        }
        android.app.PendingIntent pending = android.app.PendingIntent.getActivity(context, 0, open,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification notification = new androidx.core.app.NotificationCompat.Builder(context, "1")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int) (System.currentTimeMillis() & 0xFFFFFFF), notification);
    }

    /**
     * This device's id for the backup history: the Android id, or failing that an id made once
     * and kept in the preferences.
     */
    public static String getOrCreateDeviceId(Context context) {
        String id = getDeviceId(context);
        if (id != null) {
            return id;
        }
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        id = prefs.getString("DEVICE_UUID", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_UUID", id).apply();
        }
        return id;
    }

    /**
     * Asks to confirm; listener runs on OK only.
     */
    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Adds a row to this device's backup history: message is what the list shows, dbfile where
     * the backup can be restored from (null when it can't), type MANUAL, AUTO, CLOUD, Dropbox...
     */
    public static void logBackupHistory(Context context, String message, String dbfile, String type) {
        ContentValues values = new ContentValues();
        values.put("MESSAGE", message);
        values.put("DBFILE", dbfile);
        values.put("TYPE", type);
        values.put("DEVICEID", getOrCreateDeviceId(context));
        values.put("DATE", new DateUtils().formatDateOptionalTime(new Date(), true));
        DatabaseHelper.getInstance(context).insertRow("BACKUP_HISTORY", values);
    }
}
