/*
 * Gathers static helpers that the screens share: who is signed in and whether they have premium,
 * alerts, confirmations and toasts built on AlertDialog, logging to the platform log, and default
 * sizes and folders. It also builds SQL fragments and runs lookups against the app database
 * through DatabaseHelper. Most helpers stand alone; what they share is the database, the
 * PreferencesStore preferences and the analytics client of AnalyticsSetup. The grade grid uses the
 * later part: the order and search clauses of its student query, grade rounding and colouring, and
 * the cascade that computes calculated columns again after a grade changes.
 */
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

        /**
         * The empty constructor leaves id and order at 0 and both texts null, for callers that
         * fill in the fields afterwards.
         */
        public LabeledValue() {
        }

        public LabeledValue(int id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * An ArrayAdapter shows each item's toString, so a spinner of these lists the label.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Null when nobody is signed in to Firebase.
     */
    public static FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Asks again for the signed-in user's entitlement claim.
     */
    public static void refreshSubscription() {
        // The work is done by the application object's refreshCustomerInfo; this only reaches it
        // through the singleton.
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
        // Deleting first means this path leaves a single inapp row however often it runs; only
        // NAME and PURCHASE_TYPE are written, and the other columns take their defaults.
        db.getDatabase().execSQL("DELETE FROM PURCHASES WHERE PURCHASE_TYPE=?", new Object[]{"inapp"});
        db.insertRow("PURCHASES", values);
    }

    /**
     * The theme chosen in the settings, if any; call before super.onCreate.
     */
    public static void applyDefaultTheme(Activity activity) {
        // The stored int goes straight to setTheme as a style resource id; 0, the default when
        // nothing is stored, leaves the activity's own theme.
        int theme = PreferencesStore.getInstance(activity).getInt("TEMA", 0);
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }

    public static GoogleSignInOptions buildGoogleSignInOptions(Context context) {
        // It asks for the account's e-mail on top of the default sign-in.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    }

    public static OAuthProvider getMicrosoftOAuthProvider() {
        // An OAuth provider for Firebase sign-in with Microsoft accounts, named by its provider
        // id.
        return OAuthProvider.newBuilder("microsoft.com").build();
    }

    public static void trackEvent(String event, JSONObject properties) {
        // AnalyticsSetup.initAnalytics must have run first, or client is null.
        AnalyticsSetup.client.track(event, properties);
    }

    /**
     * Records that the user went from one screen to another.
     */
    public static void trackScreenMovement(String to, String from) {
        JSONObject properties = new JSONObject();
        // A JSON error on put is printed and the event is still sent, possibly without one of the
        // two keys.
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
        // The auth state is checked before any query, so a user it already marks premium or active
        // costs no database read.
        if (AuthProviders.state.isPremium() || AuthProviders.state.isActive()) {
            return true;
        }
        // Any inapp row counts as a lifetime purchase, whatever its NAME.
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT ID FROM PURCHASES WHERE PURCHASE_TYPE=?", new String[]{"inapp"})) {
            if (c.moveToFirst()) {
                return true;
            }
        }
        // Last of all, a stored subscription counts only in the purchased state.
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
        // limit is formatted into the premium_limit string's placeholder.
        showPremiumDialog(activity, listener, activity.getString(R.string.premium_limit, limit));
    }

    private static void showPremiumDialog(Activity activity, PremiumInterface listener, String message) {
        // Only the positive button calls listener.onShowPlanPrices; Cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.premium_title)
                .setMessage(message)
                .setPositiveButton(R.string.premium_see_plans, (dialog, which) -> listener.onShowPlanPrices())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void logError(int priority, String message, Throwable e) {
        // The stack trace is added after a newline only when e is given; with a null e only the
        // message is logged.
        Log.println(priority, Logger.TAG, message + (e != null ? "\n" + Log.getStackTraceString(e) : ""));
    }

    public static void logException(int priority, String message, Throwable e) {
        logError(priority, message, e);
    }

    public static void reportError(Context context, String message, Throwable e) {
        // It logs at ERROR level through logError and shows the user nothing.
        logError(Log.ERROR, message, e);
    }

    /**
     * Keeps the message in NOTIFICATIONS, where the app lists what went wrong.
     */
    public static void insertNotification(Context context, String message) {
        ContentValues values = new ContentValues();
        // DATE holds the current moment as text in DateUtils' format, with the time included.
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
        // With no installed app for the URL, startActivity throws ActivityNotFoundException, which
        // reaches the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network, and a known network that is not
        // connected also counts as unavailable.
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
        // Skipping a finishing activity avoids showing a dialog over a screen that is going away.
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
        // Doubles each single quote so the text can sit inside a '...' SQL literal; null stays
        // null.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * "Álvaro" becomes "Alvaro": the ASCII form kept beside names for searching and sorting.
     */
    public static String removeAccents(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits each accented letter into its base letter and combining marks, and removing
        // \p{M} drops the marks; letters with no decomposition stay as they are.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String getDeviceId(Context context) {
        // This may be null; getOrCreateDeviceId then falls back to an id stored in the
        // preferences.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static long getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from Android P on; older builds read the int versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            // Any failure, such as the package not being found, gives 0.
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

    /** The default folder of backups, which is what every caller keeps here. */
    public static String getExternalPhotosDir(Activity activity) {
        return getDefaultBackupDirectory(activity);
    }

    private static String appFolder(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir is null when shared storage is unavailable, so the internal files
        // folder is used instead. The named subfolder is not created here; launchCameraFragment,
        // for one, calls mkdirs itself.
        return new File(base != null ? base : context.getFilesDir(), name).getAbsolutePath();
    }

    public static void lockOrientation(Activity activity) {
        // LOCKED keeps whatever orientation the screen has at the moment.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity, SharedPreferences prefs) {
        // UNSPECIFIED hands the orientation back to the system.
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
        // getDimension gives pixels, so dividing by the density gives dp, truncated to an int: 48
        // px at density 2.0 gives 24.
        return (int) (context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density);
    }

    /**
     * base in the language the settings screen stored under "LOCALE", or null when none is stored.
     */
    public static Context applyStoredLocale(Context base, ContextWrapperFactory factory) {
        // The settings may store a tag with underscores, as in es_ES; replacing them gives es-ES,
        // the form forLanguageTag parses.
        String tag = PreferencesStore.getInstance(base).getString("LOCALE", null);
        // null tells the caller that no language was stored.
        return StringUtils2.isEmpty(tag) ? null : factory.wrap(base, Locale.forLanguageTag(tag.replace('_', '-')));
    }

    public static int getDefaultActivityWidth(Context context) {
        // The sizes below come from dimension resources, converted to whole pixels by
        // getDimensionPixelSize; the font sizes further down are plain integers from integer
        // resources, with no unit applied.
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
        // The dialog is returned already shown, so the caller can dismiss it or read its view's
        // inputs later.
        return new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static AlertDialog buildDialogWithListener(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes) {
        // titleRes is turned into text here, before the shared builder runs.
        return showDialogWithTitle(context, view, listener, context.getString(titleRes));
    }

    /**
     * The icon shown for a student with no photo.
     */
    public static com.mikepenz.iconics.typeface.IIcon getContactIcon() {
        // This returns the icon glyph, not a drawable; callers size and colour it, as
        // setIconForView does.
        return com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_account;
    }

    /**
     * The accent colour of context's theme.
     */
    public static int getAccentColor(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        // With resolveRefs true, references are followed and data holds the final colour; an
        // attribute that does not resolve leaves data at 0.
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        return value.data;
    }

    /**
     * The ORDER BY clause of a student query (students as S): by first name when the group's
     * chosen order (R.array.student_sorted) is 1, else by surname.
     */
    public static String buildStudentOrderBy(PreferencesStore prefs, long groupId) {
        // Only order 1 sorts by first name here; every other order, including the descending and
        // date orders that getOrderBy knows, falls back to surname first. COLLATE NOCASE ignores
        // ASCII case only, and S.ID keeps ties in a fixed order.
        if (getOrderTypePref(prefs, groupId) == 1) {
            return " ORDER BY S.NAME COLLATE NOCASE, S.SURNAME COLLATE NOCASE, S.ID ";
        }
        return " ORDER BY S.SURNAME COLLATE NOCASE, S.NAME COLLATE NOCASE, S.ID ";
    }

    /**
     * Whether students' names are shown surname first.
     */
    public static boolean isAttendanceView(PreferencesStore prefs) {
        // Defaults to true when the key was never stored.
        return prefs.getBoolean("SHOW_FULL_NAME", true);
    }

    public static String formatStudentName(PreferencesStore prefs, String name, String surname, boolean fullName) {
        // The name alone when fullName is false or there is no surname; nothing is trimmed here.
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
        // Parsing starts at the first '{', so any prefix before the JSON body, such as a status
        // line, is skipped; with no brace the message comes back unchanged, null included.
        if (message == null || message.indexOf('{') < 0) {
            return message;
        }
        try {
            JSONObject json = new JSONObject(message.substring(message.indexOf('{')));
            JSONObject error = json.optJSONObject("error");
            // error.message is preferred, since Google API error bodies nest it there, then a
            // top-level message, else the whole text. For example, 400 {"error":{"message":"Bad
            // key"}} gives Bad key.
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
            // Only the first signature is hashed; a package with none gives null.
            PackageInfo info = packageManager.getPackageInfo(packageName, android.content.pm.PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two upper-case hex digits with no separators, so a 20-byte
                // SHA-1 gives 40 characters; Locale.US keeps the digits ASCII whatever the device
                // language.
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
        // Null when nobody is signed in, or when the account has no e-mail.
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
        // The tag is converted as in applyStoredLocale: es_ES becomes es-ES.
        Locale chosen = Locale.forLanguageTag(locale.replace('_', '-'));
        // setDefault also changes formatting done without an explicit locale, such as
        // String.format with the default locale.
        Locale.setDefault(chosen);
        android.content.res.Resources resources = activity.getApplicationContext().getResources();
        // The wrapped context only supplies a configuration that carries the chosen locale. That
        // configuration is then pushed into the application's resources, so strings read through
        // the app context change at once.
        android.content.res.Configuration config = factory.wrap(activity.getApplicationContext(), chosen).getResources().getConfiguration();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Opens an e-mail to the app's makers with the app version and the user's account.
     */
    public static void sendFeedback(Activity activity, Context context) {
        // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        // The body starts with two blank lines for the user's own text; when nobody is signed in,
        // the e-mail part reads "null", since string concatenation prints a null that way.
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
        // Both buttons share listener; which is BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for
        // Cancel.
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
    public static AlertDialog buildAlertDialog(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes, int iconRes) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setIcon(iconRes)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showSnackbar(android.view.View view, int messageRes) {
        // Snackbar looks for a suitable parent above view, so view must be attached to a window.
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
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all of these
        // notifications, replacing its extras with those of the latest call; Android 12 and later
        // require a mutability flag such as FLAG_IMMUTABLE.
        android.app.PendingIntent pending = android.app.PendingIntent.getActivity(context, 0, open,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        // Channel "1" must already exist on Android 8 and later for the post to show. The notify
        // id is the clock in milliseconds masked to its low 28 bits, a non-negative int, so posts
        // made at different moments get different ids and don't replace each other.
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
     * The colour the current theme gives attr.
     */
    public static int getThemeColor(Context context, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // resourceId is set when the attribute points to a colour resource, which ContextCompat
        // then resolves for this context; otherwise data holds a literal colour.
        return value.resourceId != 0 ? androidx.core.content.ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * Gives pager one of the page turning animations, chosen at random.
     */
    public static void setRandomPageTransformer(androidx.viewpager.widget.ViewPager pager) {
        // The first fades pages by their distance from the centre: position 0 is opaque, ±0.5 is
        // half transparent and ±1 or more is invisible. The second shrinks pages, down to 85% once
        // one is 0.15 of a page off centre.
        androidx.viewpager.widget.ViewPager.PageTransformer[] transformers = {
                (page, position) -> page.setAlpha(1 - Math.min(1, Math.abs(position))),
                (page, position) -> {
                    float scale = Math.max(0.85f, 1 - Math.abs(position));
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                }
        };
        // false keeps the pages drawn in their normal order; a new Random on each call picks
        // either transformer with equal chance.
        pager.setPageTransformer(false, transformers[new java.util.Random().nextInt(transformers.length)]);
    }

    /**
     * Asks to confirm message; listener gets the OK.
     */
    public static void showConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        showConfirm(context, message, listener);
    }

    public static void showMessage(Context context, int resId) {
        showToastResId(context, resId);
    }

    public static void showToast(Context context, int resId) {
        showToastResId(context, resId);
    }

    public static void showViewDialog(Context context, android.view.View view, DialogInterface.OnClickListener listener, String title) {
        showDialogWithTitle(context, view, listener, title);
    }

    public static void showViewDialogRes(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes) {
        showDialogWithTitle(context, view, listener, context.getString(titleRes));
    }

    public static void showCustomViewDialog(Context context, android.view.View view, DialogInterface.OnClickListener listener, String title) {
        showDialogWithTitle(context, view, listener, title);
    }

    /**
     * The ORDER BY clause that lists a group's students (S) by surname, then name.
     */
    public static String buildStudentOrderSimple(SharedPreferences prefs, long groupId) {
        return " ORDER BY S.SURNAME COLLATE NOCASE, S.NAME COLLATE NOCASE";
    }

    /**
     * A student's name as the lists show it: name, then surname.
     */
    /**
     * The icon of the attendance mark type (ATTENDANCE_LIST_ICON), drawn in its colour, or null.
     */
    public static IconBuilder getAttendanceIcon(Context context, int type) {
        // Only the first row for type is read; the icon is built from its name and colour at size
        // 24.
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().query("SELECT ICON, ICON_COLOR FROM ATTENDANCE_LIST_ICON WHERE TYPE=?", new Object[]{type});
        IconBuilder icon = null;
        if (c.moveToFirst()) {
            icon = new IconBuilder(context).setIcon(c.getString(0)).setColor(c.getInt(1)).setSize(24);
        }
        c.close();
        // null when type has no row, so callers must check before drawing it.
        return icon;
    }

    /**
     * The name of the attendance mark type (ATTENDANCE_LIST_ICON), or "" when there is none.
     */
    public static String getAttendanceIconDesc(Context context, int type) {
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().query("SELECT DESC FROM ATTENDANCE_LIST_ICON WHERE TYPE=?", new Object[]{type});
        // An empty string, not null, when the type has no row, so the result can go straight into
        // a text view.
        String desc = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return desc;
    }

    /** Whether an icon name names a drawable resource ("package:drawable/name") and not a font icon. */
    public static boolean isDrawableResource(String name) {
        // For example, "android:drawable/ic_x" is a resource, while a font icon name without that
        // marker is not.
        return name != null && name.contains(":drawable/");
    }

    /**
     * Opens the icon gallery; the icon chosen goes to listener with returnCode and extras (the icon
     * and colour shown first, under "ICON" and "COLOR").
     */
    public static void openGalleryIntent(Context context, com.tordador.tablefixheaders.gallery.GalleryActivity.IconResultListener listener, int returnCode, android.os.Bundle extras) {
        ((Application) context.getApplicationContext()).setGalleryListener(listener);
        // The listener is parked on the application object because it can't travel inside the
        // Intent. extras is copied, so adding RETURN_CODE does not change the caller's bundle.
        android.os.Bundle args = extras != null ? new android.os.Bundle(extras) : new android.os.Bundle();
        args.putInt("RETURN_CODE", returnCode);
        context.startActivity(new Intent(context, com.tordador.tablefixheaders.gallery.GalleryActivity.class).putExtra("ARGS", args));
    }

    public static void openGallery(Context context, com.tordador.tablefixheaders.gallery.GalleryActivity.IconResultListener listener) {
        openGalleryIntent(context, listener, 0, null);
    }

    /**
     * This device's id for the backup history: the Android id, or failing that an id made once
     * and kept in the preferences.
     */
    public static String getOrCreateDeviceId(Context context) {
        // ANDROID_ID comes first; the stored UUID is used only when it is null.
        String id = getDeviceId(context);
        if (id != null) {
            return id;
        }
        PreferencesStore prefs = PreferencesStore.getInstance(context);
        id = prefs.getString("DEVICE_UUID", null);
        // The UUID is made once and then read back on every later call, so the id stays the same
        // across runs.
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("DEVICE_UUID", id).apply();
        }
        return id;
    }

    /**
     * Adds a row to this device's backup history: message is what the list shows, dbfile where
     * the backup can be restored from (null when it can't), type MANUAL, AUTO, CLOUD, Dropbox...
     */
    public static void logBackupHistory(Context context, String message, String dbfile, String type) {
        ContentValues values = new ContentValues();
        values.put("MESSAGE", message);
        // A null dbfile is stored as SQL NULL, which marks a history row that can't be restored.
        values.put("DBFILE", dbfile);
        values.put("TYPE", type);
        values.put("DEVICEID", getOrCreateDeviceId(context));
        values.put("DATE", new DateUtils().formatDateOptionalTime(new Date(), true));
        DatabaseHelper.getInstance(context).insertRow("BACKUP_HISTORY", values);
    }


    // ---- grades grid ----

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static int getDimensionPx(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /** The largest text size the group cell's text size sliders allow, in the unit each cell draws it (pixels; sp for student names). */
    public static int getAppBarHeight(Context context) {
        return context.getResources().getInteger(R.integer.grid_max_text_size);
    }

    /** The smallest text size the group cell's text size sliders allow, in the unit each cell draws it (pixels; sp for student names). */
    public static int getListItemDimension(Context context) {
        return context.getResources().getInteger(R.integer.grid_min_text_size);
    }

    /** The largest photo size the group cell's photo slider allows. */
    public static int getCardDimension(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_max_photo_size);
    }

    /** The smallest photo height the group cell's size sliders allow. */
    public static int getSmallDimension(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_min_photo_size);
    }

    public static int getAccentPressedColor(Context context) {
        return androidx.core.content.ContextCompat.getColor(context, R.color.grid_accent_pressed);
    }

    public static int getPrimaryDarkColor(Context context) {
        return androidx.core.content.ContextCompat.getColor(context, R.color.grid_primary_dark);
    }

    public static void setIconForView(Activity activity, com.mikepenz.iconics.view.IconicsImageView view) {
        view.setIcon(new IconBuilder(activity, getContactIcon()).color(android.graphics.Color.WHITE));
    }

    public static long getMaxMemoryKb() {
        // maxMemory is the heap limit in bytes, so dividing by 1024 gives KB: 268435456 bytes
        // gives 262144.
        return Runtime.getRuntime().maxMemory() / 1024;
    }

    public static void handleOutOfMemory(Context context, OutOfMemoryError e) {
        logError(Log.ERROR, "Out of memory", e);
        showToastResId(context, R.string.out_of_memory);
    }

    public static void reportException(Context context, String message, Exception e) {
        reportError(context, message, e);
    }

    public static String stackTraceToString(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        try {
            // It accepts anything Double parses, such as "1e3", "NaN" or "Infinity", once the
            // outer spaces are trimmed; a decimal comma makes it fail.
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Builds before Lollipop, where a large grid can run out of stack. */
    public static boolean isLegacyBuild() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** From Android 10 on, a picked picture is copied into the app's storage. */
    public static boolean requiresFileCopy() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static void lockPortraitOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setSensorOrientation(Activity activity) {
        // SENSOR follows the device's rotation even when the user's auto-rotate setting is off.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static boolean isShowHidden(SharedPreferences prefs) {
        return prefs.getBoolean("SHOW_HIDDEN", false);
    }

    public static int getTermIdPref(SharedPreferences prefs, int groupId) {
        // The key joins the name and the group id: group 12 reads TERMID12.
        return prefs.getInt("TERMID" + groupId, 0);
    }

    public static int getTabIdPref(SharedPreferences prefs, int groupId, int termId) {
        // The ids are joined with no separator: group 4 and term 2 read TABID42.
        return prefs.getInt("TABID" + groupId + termId, 0);
    }

    /** The student order chosen for the group (an index into R.array.student_sorted). */
    public static int getOrderTypePref(SharedPreferences prefs, long groupId) {
        // 0, the default, is the surname order.
        return prefs.getInt("ORDER_TYPE" + groupId, 0);
    }

    public static int getSortType(SharedPreferences prefs, long groupId) {
        return getOrderTypePref(prefs, groupId);
    }

    /**
     * Stored per group under ORDER_TYPE plus the id; getOrderBy, buildStudentOrderBy and
     * buildNameOrderClause read it back.
     */
    public static void saveOrderType(SharedPreferences prefs, long groupId, int orderType) {
        prefs.edit().putInt("ORDER_TYPE" + groupId, orderType).apply();
    }

    /** The ORDER BY clause of the grid's students for the group's chosen order. */
    public static String getOrderBy(SharedPreferences prefs, long groupId) {
        // The case numbers are positions in R.array.student_sorted, and 0 or any unknown value
        // sorts by surname. Every order ends with S.ID, so students with equal names stay in a
        // fixed order. The *_ASCII columns are the accent-free forms, so Á sorts with A. Cases 7
        // and 9 read SG, so the query must have a table aliased SG.
        switch (getOrderTypePref(prefs, groupId)) {
            case 1:
                return " ORDER BY S.NAME_ASCII, S.SURNAME_ASCII, S.ID";
            case 2:
                return " ORDER BY S.SURNAME_ASCII DESC, S.NAME_ASCII DESC, S.ID";
            case 3:
                return " ORDER BY S.NAME_ASCII DESC, S.SURNAME_ASCII DESC, S.ID";
            case 4:
                return " ORDER BY S.ID";
            case 5:
                return " ORDER BY S.ID DESC";
            case 6:
                return " ORDER BY S.DOB, S.ID";
            case 7:
                return " ORDER BY SG.POSITION, S.ID";
            case 8:
                return " ORDER BY S.CODE, S.ID";
            case 9:
                return " ORDER BY SG.COLOR, S.SURNAME_ASCII, S.ID";
            default:
                return " ORDER BY S.SURNAME_ASCII, S.NAME_ASCII, S.ID";
        }
    }

    /** The grid's condition for a search text: students whose name or surname contains it. */
    public static String buildStudentFilter(String filter) {
        // A blank filter gives "", so the grid's WHERE clause is left as it is.
        if (filter == null || filter.trim().isEmpty()) {
            return "";
        }
        return buildSearchWhere(filter, true);
    }

    public static String buildSearchWhere(String filter, boolean withAnd) {
        // The text is trimmed, stripped of accents, wrapped in % for a contains match and quoted
        // by sqlEscapeString, which doubles quotes; "José" becomes '%Jose%'.
        String like = android.database.DatabaseUtils.sqlEscapeString("%" + removeAccents(filter.trim()) + "%");
        // withAnd picks a leading AND for appending to an existing WHERE, or a bare space for a
        // first condition; both the ASCII and the original columns are searched.
        return (withAnd ? " AND " : " ") + "(S.NAME_ASCII LIKE " + like + " OR S.SURNAME_ASCII LIKE " + like
                + " OR S.NAME LIKE " + like + " OR S.SURNAME LIKE " + like + ")";
    }

    public static boolean isLocked(Context context, long activityId) {
        Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT LOCKED FROM ACTIVITY WHERE ID=?", new String[]{String.valueOf(activityId)});
        try {
            // A missing activity counts as unlocked, and any LOCKED value above 0 counts as
            // locked.
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    public static void showErrorAlert(Activity activity) {
        showAlert(activity, activity.getString(R.string.generic_error));
    }

    public static void showMessage(Context context, String message, String title) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** A dialog with a view, a title and an icon; OK goes to the listener, Cancel only closes. */
    public static AlertDialog showDialogWithMessage(Context context, android.view.View view, DialogInterface.OnClickListener listener, String title, int iconRes) {
        return new AlertDialog.Builder(context).setView(view).setTitle(title).setIcon(iconRes)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** A dialog with a view; positiveRes and the close button go to the listener. Returns the dialog shown. */
    public static AlertDialog buildAlertDialogWithTitle(Activity activity, android.view.View view, DialogInterface.OnClickListener listener, int titleRes, int iconRes, int positiveRes) {
        // The close button goes to the same listener, which tells it from positiveRes by which.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view).setTitle(titleRes)
                .setPositiveButton(positiveRes, listener)
                .setNegativeButton(R.string.close, listener);
        // 0 means no icon, so setIcon is skipped.
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        return builder.show();
    }

    /** A message with OK and a second button (negativeText); both go to the listener. */
    public static AlertDialog buildConfirmDialog(Activity activity, String title, DialogInterface.OnClickListener listener, String message, String negativeText, int iconRes) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(iconRes)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(negativeText, listener).show();
    }

    /** Makes a dialog nine tenths of the screen wide. */
    public static void setDialogWidth(Context context, android.app.Dialog dialog) {
        if (dialog.getWindow() != null) {
            // Nine tenths of the screen width: 1080 px gives 972. Only the width is set; the
            // height wraps the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9f);
            dialog.getWindow().setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Lists the categories; the one picked is written into target. */
    public static void showCategoryPicker(Activity activity, final android.widget.TextView target) {
        final java.util.ArrayList<String> names = new java.util.ArrayList<>();
        // With no collation given, names come in SQLite's binary order, so upper-case letters sort
        // before lower-case ones.
        Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery("SELECT NAME FROM CATEGORY ORDER BY NAME", null);
        try {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        // which indexes names, whose order matches the array's, so the tapped entry is the name
        // written.
        new AlertDialog.Builder(activity).setTitle(R.string.category)
                .setItems(names.toArray(new String[0]), (dialog, which) -> target.setText(names.get(which)))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The picture of an attendance kind (1 present, 3 absent, 5 justified absence, the others late or leaving). */
    public static int getAttendanceIconResId(Context context, int attendanceType) {
        switch (attendanceType) {
            case 1:
                return R.drawable.attendance_present;
            case 3:
                return R.drawable.attendance_absent;
            case 5:
                return R.drawable.attendance_excused;
            default:
                return R.drawable.attendance_late;
        }
    }

    /**
     * "surname, name" when surnameFirst, else "name surname".
     */
    public static String formatNameWithVisualization(PreferencesStore prefs, String name, String surname, boolean surnameFirst) {
        // A blank surname gives the name alone. The surname is trimmed but the name is not:
        // ("Ana", " Ruiz ", true) gives "Ruiz, Ana".
        if (surname == null || surname.trim().isEmpty()) {
            return name;
        }
        return surnameFirst ? surname.trim() + ", " + name : name + " " + surname.trim();
    }

    /**
     * The ORDER BY clause of buildStudentOrderBy with the columns in prefix first. The attendance
     * grid passes false as the last argument and the reports true; both get the same clause.
     */
    public static String buildStudentOrder(PreferencesStore prefs, long groupId, String prefix, boolean reports) {
        // The leading " ORDER BY " of buildStudentOrderBy is cut and prefix put in its place, so
        // prefix must end with a comma and space to chain: "A.DATE, " gives " ORDER BY A.DATE,
        // S.SURNAME ...".
        return " ORDER BY " + prefix + buildStudentOrderBy(prefs, groupId).substring(" ORDER BY ".length());
    }

    /**
     * A grade rounded to decimals places; roundType is a BigDecimal rounding mode (4 = half up).
     * Text that is not a number comes back as it is.
     */
    public static String roundNumber(String grade, int decimals, int roundType) {
        if (grade == null || grade.trim().isEmpty()) {
            return grade;
        }
        try {
            // A decimal comma becomes a point first, so "7,25" parses.
            java.math.BigDecimal value = new java.math.BigDecimal(grade.trim().replace(',', '.'));
            // A negative decimals is treated as 0. valueOf maps the BigDecimal rounding constants,
            // so 4 is HALF_UP: "7,25" at 1 decimal gives "7.3". stripTrailingZeros then turns
            // "8.0" into "8". A roundType outside 0 to 7, or UNNECESSARY when rounding is needed,
            // throws, and the grade comes back unchanged.
            return value.setScale(Math.max(decimals, 0), java.math.RoundingMode.valueOf(roundType))
                    .stripTrailingZeros().toPlainString();
        } catch (IllegalArgumentException | ArithmeticException e) {
            return grade;
        }
    }

    public static void pickIcon(Context context, com.tordador.tablefixheaders.gallery.GalleryActivity.IconResultListener listener, int returnCode) {
        openGalleryIntent(context, listener, returnCode, null);
    }

    public static void pickIconWithExtras(Context context, com.tordador.tablefixheaders.gallery.GalleryActivity.IconResultListener listener, int returnCode, android.os.Bundle extras) {
        openGalleryIntent(context, listener, returnCode, extras);
    }

    /**
     * The symbol of symbolGradeId for a grade out of max: the value with the highest MIN (a
     * percentage) that the grade reaches. The grade itself when it is not a number or no value
     * matches.
     */
    public static String getSymbolGradeName(Context context, String grade, long symbolGradeId, double max) {
        try {
            // The grade becomes a percentage of max, so 7 out of 10 gives 70; a max of 0 is taken
            // as 100, which reads the grade as a percentage already.
            double percent = Double.parseDouble(grade.trim().replace(',', '.')) * 100 / (max != 0 ? max : 100);
            // The band chosen is the one with the largest MIN not above the percentage: bands at
            // 0, 50, 70 and 90 give the 70 band for both 70 and 85.
            Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                    "SELECT NAME FROM SYMBOL_GRADE_VALUES WHERE SYMBOLGRADEID=? AND MIN<=? ORDER BY MIN DESC LIMIT 1",
                    new String[]{String.valueOf(symbolGradeId), String.valueOf(percent)});
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        } catch (NullPointerException | NumberFormatException e) {
            // not a number: shown as it is
        }
        // A null grade gets here through the caught NullPointerException and comes back as null.
        return grade;
    }

    /**
     * The text colour colorGradeId gives a grade out of max; black, the default text
     * colour, when none applies. Type 0 holds
     * bands by percentage (MIN); type 1 compares the grade with VALOR (COMPARADOR 0 equal,
     * 1 greater, 2 less, 3 at least, 4 at most).
     */
    public static int getColorForGrade(Context context, String grade, long colorGradeId, int valueType, double max) {
        double value;
        try {
            value = Double.parseDouble(grade.trim().replace(',', '.'));
        } catch (NullPointerException | NumberFormatException e) {
            // A null grade or one that is not a number gives black without touching the database.
            return android.graphics.Color.BLACK;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        if (valueType == 0) {
            // The same percentage as getSymbolGradeName, with a max of 0 taken as 100.
            double percent = value * 100 / (max != 0 ? max : 100);
            Cursor c = db.rawQuery("SELECT COLOR FROM COLOR_GRADE_VALUES WHERE COLORGRADEID=? AND MIN<=? ORDER BY MIN DESC LIMIT 1",
                    new String[]{String.valueOf(colorGradeId), String.valueOf(percent)});
            try {
                return c.moveToFirst() ? c.getInt(0) : android.graphics.Color.BLACK;
            } finally {
                c.close();
            }
        }
        // The rules are tried in ID order and the first match wins, so an earlier rule hides a
        // later one that overlaps it. With ">= 5 green" before "> 9 gold", 9.5 is green.
        Cursor c = db.rawQuery("SELECT COLOR, VALOR, COMPARADOR FROM COLOR_GRADE_VALUES WHERE COLORGRADEID=? ORDER BY ID",
                new String[]{String.valueOf(colorGradeId)});
        try {
            while (c.moveToNext()) {
                double target = c.getDouble(1);
                int comparator = c.getInt(2);
                boolean match = comparator == 1 ? value > target
                        : comparator == 2 ? value < target
                        : comparator == 3 ? value >= target
                        : comparator == 4 ? value <= target
                        : value == target;
                if (match) {
                    return c.getInt(0);
                }
            }
            return android.graphics.Color.BLACK;
        } finally {
            c.close();
        }
    }

    public static android.graphics.Bitmap getBitmapFromDrawable(IconBuilder icon) {
        return icon.toBitmap();
    }

    public static String appendIfMissing(String text, String suffix) {
        // text must not be null; a text that already ends with suffix comes back as it is.
        return text.endsWith(suffix) ? text : text + suffix;
    }

    public static boolean isScopedStorage() {
        return isEnabledByDefault();
    }

    public static void showError(Context context, String message) {
        showAlert(context, message);
    }

    public static void showNotification(Context context, String message) {
        // The message is both stored in NOTIFICATIONS and shown briefly.
        insertNotification(context, message);
        showToastShort(context, message);
    }

    public static void log(int priority, String message, Throwable e) {
        logError(priority, message, e);
    }

    /** Told the number the user typed in showNumberInputDialog. */
    public interface NumberListener {
        void onNumberSelected(int number);
    }

    /**
     * Asks for a whole number, starting from value; a number up to max goes to the listener (max 0
     * or less: no upper limit).
     */
    public static void showNumberInputDialog(Context context, String title, String value, int max, final NumberListener listener) {
        final android.widget.EditText input = new android.widget.EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setText(value);
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Blank text, text that is not digits or a number beyond int range throws
                        // and shows the format error; either way the dialog closes, as AlertDialog
                        // buttons dismiss it.
                        int number = Integer.parseInt(input.getText().toString().trim());
                        // A number above a positive max is refused with the same message; a max of
                        // 0 or less accepts any int.
                        if (max <= 0 || number <= max) {
                            listener.onNumberSelected(number);
                        } else {
                            showToastResId(context, R.string.error_number_format);
                        }
                    } catch (NumberFormatException e) {
                        showToastResId(context, R.string.error_number_format);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public static IconBuilder buildIcon(Context context, com.mikepenz.iconics.typeface.IIcon icon, int color, int sizePx) {
        return new IconBuilder(context, icon).color(color).sizePx(sizePx);
    }

    /** A student's name in the order the user chose for the names. */
    public static String formatFullName(PreferencesStore prefs, String name, String surname) {
        return formatNameWithVisualization(prefs, name, surname, isAttendanceView(prefs));
    }

    /** A grade with the activity's decimals and rounding; text that is not a number stays as it is. */
    public static String formatGradeValue(String text, int decimals, int roundType, boolean forced) {
        // Commas are changed only for the numeric check, since roundNumber converts them again
        // itself.
        if (!isNumeric(text == null ? null : text.replace(',', '.'))) {
            return text;
        }
        return roundNumber(text, decimals, roundType);
    }

    /**
     * Starts the camera for a photo that goes to a new file in the app's photo folder; the result
     * comes back to fragment as requestCode. The file's path, or null when there is no camera.
     */
    public static String launchCameraFragment(androidx.fragment.app.Fragment fragment, int requestCode) {
        Context context = fragment.requireContext();
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // A null resolveActivity means no app can take the picture, so no file is made and the
        // caller gets null.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            showToastResId(context, R.string.generic_error);
            return null;
        }
        File dir = new File(getDefaultPhotosDirectory(context));
        // mkdirs returns false when the folder already exists; the camera app writes the file
        // itself through EXTRA_OUTPUT.
        dir.mkdirs();
        // The time in milliseconds gives photos taken at different moments different names.
        File photo = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider" whose paths cover this folder, or getUriForFile throws
        // IllegalArgumentException.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
        // This grants the camera app leave to write to the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
        // With EXTRA_OUTPUT the camera's result carries no path, so the caller must keep this one
        // until the result arrives.
        return photo.getPath();
    }

    /**
     * Opens the grades chart of an activity for the given students; the chart reads its "ARGS"
     * bundle.
     */
    public static void openGradeActivity(Context context, com.tordador.tablefixheaders.adapters.ActivityDataObject data, long[] students, int groupId, int termId, int tabId) {
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("GROUPID", groupId);
        args.putInt("TERMID", termId);
        args.putInt("TABID", tabId);
        // A one-element array, since the chart takes a list of activities and this opens it for
        // one.
        args.putLongArray("ACTIVITYID", new long[]{data.activityId});
        args.putLongArray("STUDENTID", students);
        args.putInt("GRADETYPE", data.gradeType);
        args.putDouble("COUNTER_VALUE", data.counterValue);
        Intent intent = new Intent(context, com.tordador.tablefixheaders.charts.ActivityChartStudentGrade.class);
        context.startActivity(intent.putExtra("ARGS", args));
    }

    /**
     * The terms of a student list's ORDER BY, by name: first name first when the group is sorted by
     * first name, surname first otherwise.
     */
    public static String buildNameOrderClause(PreferencesStore prefs, String nameColumn, String surnameColumn, long groupId) {
        int order = getOrderTypePref(prefs, groupId);
        // Orders 1 and 3, the first-name orders of getOrderBy, put the name column first; no
        // direction is added, so both come out ascending.
        if (order == 1 || order == 3) {
            return " " + nameColumn + " COLLATE NOCASE, " + surnameColumn + " COLLATE NOCASE";
        }
        return " " + surnameColumn + " COLLATE NOCASE, " + nameColumn + " COLLATE NOCASE";
    }

    /**
     * Shows the no-photo icon in view.
     */
    public static void showOutOfMemoryError(Context context, OutOfMemoryError e) {
        handleOutOfMemory(context, e);
    }

    /**
     * ids as an SQL list, e.g. "(1,2,3)"; "()" when empty.
     */
    public static String formatSqlList(java.util.List ids) {
        StringBuilder list = new StringBuilder("(");
        // The null check sits in the loop condition, so a null list also gives "()".
        for (int i = 0; ids != null && i < ids.size(); i++) {
            if (i > 0) {
                list.append(',');
            }
            // Each element goes through String.valueOf and Long.parseLong. Numbers of any type and
            // numeric strings work, anything else throws NumberFormatException, and only digits
            // reach the SQL text.
            list.append(Long.parseLong(String.valueOf(ids.get(i))));
        }
        return list.append(')').toString();
    }

    /**
     * Draws view into folder/fileName.png.
     */
    public static void saveViewAsPng(android.view.View view, String fileName, String folder) throws java.io.IOException {
        // A view that is not laid out yet has width or height 0, which createBitmap rejects; max
        // with 1 gives a 1-pixel bitmap instead.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // folder must already exist. The stream is closed even if compress fails, and the quality
        // of 100 has no effect on lossless PNG.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(folder, fileName + ".png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static int randomColor(java.util.Random random) {
        // Each channel is 0 to 255 and the colour is fully opaque.
        return android.graphics.Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }


    /** Whether the group's diary has attached files. */
    public static boolean hasAttachedFiles(Context context, long groupId) {
        // Only existence matters, so LIMIT 1 stops at the first row.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT 1 FROM ATTACHED_FILES_DIARY WHERE GROUPID=? LIMIT 1", new String[]{String.valueOf(groupId)})) {
            return cursor.moveToFirst();
        }
    }

    /** Whether the student has attached files. */
    public static boolean hasAttachedStudentFiles(Context context, long studentId) {
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT 1 FROM ATTACHED_FILES_STUDENT WHERE STUDENTID=? LIMIT 1", new String[]{String.valueOf(studentId)})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * One attendance kind of ATTENDANCE_LIST_ICON: its type, icon name and colour, and the icon
     * drawn with them.
     */
    public static class AttendanceIcon {
        public int type;
        public String iconName;
        public int iconColor;
        public IconBuilder iconDrawable;
        public IconBuilder icon;
    }

    /**
     * The attendance kinds, indexed by their TYPE.
     */
    public static AttendanceIcon[] loadAttendanceIcons(Context context) {
        Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT ICON, ICON_COLOR, TYPE FROM ATTENDANCE_LIST_ICON ORDER BY TYPE", null);
        java.util.List<AttendanceIcon> list = new java.util.ArrayList<>();
        int size = 0;
        while (c.moveToNext()) {
            AttendanceIcon item = new AttendanceIcon();
            item.iconName = c.getString(0);
            item.iconColor = c.getInt(1);
            item.type = c.getInt(2);
            item.iconDrawable = new IconBuilder(context).icon(item.iconName).color(item.iconColor);
            // icon and iconDrawable point to the same builder.
            item.icon = item.iconDrawable;
            list.add(item);
            // size ends as the largest TYPE plus one, so every TYPE has a slot, and types with no
            // row leave null slots: TYPEs 1, 3 and 5 give a length-6 array with 0, 2 and 4 null.
            size = Math.max(size, item.type + 1);
        }
        c.close();
        AttendanceIcon[] icons = new AttendanceIcon[size];
        for (AttendanceIcon item : list) {
            icons[item.type] = item;
        }
        return icons;
    }

    /**
     * Whether the group and term already have an attendance day at date's date and time.
     */
    public static boolean hasAttendanceForDate(Context context, java.util.Calendar date, int groupId, int termId) {
        // DATE is compared as text, so a match needs the stored value written in this same format
        // with the same time.
        String sqlDate = new DateUtils().formatDateOptionalTime(date.getTime(), true);
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT 1 FROM ATTENDANCE_LIST WHERE GROUPID=? AND TERMID=? AND DATE=? LIMIT 1",
                new String[]{String.valueOf(groupId), String.valueOf(termId), sqlDate});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void logException(Context context, String message, Throwable e) {
        logException(Log.ERROR, message, e);
    }

    /**
     * Whether the hours start to end overlap a slot of the timetable nameId of course cursoId.
     */
    public static boolean hasScheduleConflict(Context context, long cursoId, String start, String end, long nameId) {
        android.database.Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT COUNT(*) FROM HORARIO WHERE CURSOID=? AND HORARIONOMBREID=? AND time(HORA_INICIO) < time(?) AND time(HORA_FIN) > time(?)",
                new String[]{String.valueOf(cursoId), String.valueOf(nameId), end, start});
        // COUNT always gives one row; there is a conflict only when it is above 0.
        boolean conflict = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return conflict;
    }

    /** The name of the timetable nameId, or null when there is none. */
    public static String getScheduleName(Context context, long nameId) {
        android.database.Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT NOMBRE FROM HORARIO_NOMBRE WHERE ID=?", new String[]{String.valueOf(nameId)});
        // null when the timetable has no row.
        String name = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return name;
    }

    /** From Android 13 on, asks for leave to post notifications (request 1111) when not granted. */
    public static void requestNotificationPermission(Context context, Activity activity) {
        // 33 is Android 13, the first level where POST_NOTIFICATIONS is granted at run time; below
        // it no request is needed.
        if (Build.VERSION.SDK_INT >= 33 && androidx.core.content.ContextCompat.checkSelfPermission(context,
                "android.permission.POST_NOTIFICATIONS") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1111);
        }
    }

    private static android.app.PendingIntent alarmIntent(Context context, int id, String message) {
        // The message and id travel as extras of a broadcast to NotificationService.
        android.content.Intent intent = new android.content.Intent(context, com.tordador.cuadernoprofesor.NotificationService.class);
        intent.putExtra("notification_message", message);
        intent.putExtra("notification_id", id);
        // id is both the request code and an extra. PendingIntents with the same id and target
        // match, so a later call with the same id replaces the earlier alarm, and
        // cancelScheduledAlarm can rebuild it with any message.
        return android.app.PendingIntent.getBroadcast(context, id, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets alarm id to deliver message to NotificationService at the next startTime ("HH:mm") of
     * day (0 = the week's first day: Sunday when startsOnSunday, else Monday); with useOffset,
     * that many minutes earlier as notifications_offset_minutes gives for offsetPos (from 1).
     * NotificationService sets it again a week later.
     */
    public static void scheduleWeeklyAlarm(Context context, String startTime, int id, String message, int day, boolean startsOnSunday, boolean useOffset, int offsetPos) {
        String[] parts = startTime.split(":");
        java.util.Calendar when = java.util.Calendar.getInstance();
        // Maps the app's day to Calendar's SUNDAY=1 to SATURDAY=7. Sunday-first days 0 to 6 become
        // 1 to 7. Monday-first day 0 gives (0+1)%7+1 = 2, Monday, and day 6 gives 7%7+1 = 1,
        // Sunday.
        int calendarDay = startsOnSunday ? day + 1 : (day + 1) % 7 + 1;
        // Setting DAY_OF_WEEK stays within the Calendar's current week, so the result may already
        // be past; the loop below moves it forward.
        when.set(java.util.Calendar.DAY_OF_WEEK, calendarDay);
        // startTime must be "HH:mm"; other text throws NumberFormatException or
        // ArrayIndexOutOfBoundsException to the caller.
        when.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
        when.set(java.util.Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
        when.set(java.util.Calendar.SECOND, 0);
        when.set(java.util.Calendar.MILLISECOND, 0);
        int[] offsets = context.getResources().getIntArray(R.array.notifications_offset_minutes);
        if (useOffset && offsetPos > 0 && offsetPos <= offsets.length) {
            // offsetPos counts from 1 into notifications_offset_minutes, and 0 or out of range
            // means no offset: an entry of 10 turns 09:00 into 08:50.
            when.add(java.util.Calendar.MINUTE, -offsets[offsetPos - 1]);
        }
        // Whole weeks are added until the time is in the future, so a time already past today
        // fires next week.
        while (when.getTimeInMillis() <= System.currentTimeMillis()) {
            when.add(java.util.Calendar.DAY_OF_YEAR, 7);
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // The alarm is exact and fires even while the device is idle. From Android 12 this
            // needs the exact-alarm permission; without it the SecurityException is logged and no
            // alarm is set.
            alarmManager.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), alarmIntent(context, id, message));
        } catch (SecurityException e) {
            logError(Log.ERROR, "scheduleWeeklyAlarm", e);
        }
    }

    /** Cancels the alarm scheduleWeeklyAlarm set under id. */
    public static void cancelScheduledAlarm(Context context, int id) {
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Extras play no part in matching, so the empty message still finds the alarm set under
        // id.
        alarmManager.cancel(alarmIntent(context, id, ""));
    }

    /**
     * After a grade of activityId changes for studentId (row of adapter), computes again every
     * calculated or formula column that uses it, then the columns that use those, again after each
     * of their sources is done (visited holds the columns on the current path, so a circle stops).
     * Locked columns are left as they are; a column not shown (-1) is computed in the database only.
     */
    public static void updateCalculationsRecursive(Context context, unnamed.TableFixHeadersAdapter adapter, int row, long activityId, long studentId, java.util.ArrayList visited) {
        // parents gathers every column that reads activityId: calculations that list it as a
        // source, and formulas that name it.
        java.util.ArrayList<Long> parents = new java.util.ArrayList<>();
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT MAINACTIVITYID FROM CALCULATIONS WHERE ACTIVITYID=?", new String[]{String.valueOf(activityId)});
        while (c.moveToNext()) {
            parents.add(c.getLong(0));
        }
        c.close();
        c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT F.ACTIVITYID FROM FORMULA F, FORMULA_ASSOCIATED_IDS A WHERE A.FORMULA_ID=F.ID AND A.ASSOCIATED_ACTIVITY_ID=?",
                new String[]{String.valueOf(activityId)});
        while (c.moveToNext()) {
            parents.add(c.getLong(0));
        }
        c.close();
        for (Long parent : parents) {
            // visited holds only the chain from the first call down to here. A column reached
            // along two paths is computed on each, while a circle such as A to B to A stops at the
            // repeat.
            if (visited.contains(parent) || isLocked(context, parent)) {
                continue;
            }
            // Added before the recursion and removed after it, so the check only sees the columns
            // above this one.
            visited.add(parent);
            int column = -1;
            // column is the parent's index among colCabecera, or -1 when it isn't shown.
            if (adapter.colCabecera != null) {
                for (int i = 0; i < adapter.colCabecera.size(); i++) {
                    if (adapter.colCabecera.get(i).activityId == parent) {
                        column = i;
                        break;
                    }
                }
            }
            // computeAsZero is loaded from each parent's stored settings.
            adapter.calculateCell(parent, row, column, studentId, com.tordador.tablefixheaders.adapters.ActivityDataObject.load(context, parent).computeAsZero);
            // The recursion runs only after the parent is computed, so its dependants read the new
            // value.
            updateCalculationsRecursive(context, adapter, row, parent, studentId, visited);
            visited.remove(parent);
        }
    }
}
