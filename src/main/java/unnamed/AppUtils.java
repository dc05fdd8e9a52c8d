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

    /**
     * Whether student names are shown surname first (the names view the user chose).
     */
    public static boolean isAttendanceView(PreferencesStore prefs) {
        return prefs.getBoolean("SURNAME_FIRST", false);
    }

    /**
     * "surname, name" when surnameFirst, else "name surname".
     */
    public static String formatNameWithVisualization(PreferencesStore prefs, String name, String surname, boolean surnameFirst) {
        if (surname == null || surname.trim().isEmpty()) {
            return name;
        }
        return surnameFirst ? surname.trim() + ", " + name : name + " " + surname.trim();
    }

    /**
     * The ORDER BY clause of a student query (students as S) in the names view chosen.
     */
    public static String buildStudentOrderBy(PreferencesStore prefs, long groupId) {
        return buildStudentOrder(prefs, groupId, "", true);
    }

    /**
     * The student order (students as S) after the columns in prefix; with orderBy it starts the
     * ORDER BY clause, else it goes on one.
     */
    public static String buildStudentOrder(PreferencesStore prefs, long groupId, String prefix, boolean orderBy) {
        String students = isAttendanceView(prefs)
                ? "S.SURNAME COLLATE NOCASE, S.NAME COLLATE NOCASE, S.ID"
                : "S.NAME COLLATE NOCASE, S.SURNAME COLLATE NOCASE, S.ID";
        return (orderBy ? " ORDER BY " : ", ") + prefix + students;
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
            java.math.BigDecimal value = new java.math.BigDecimal(grade.trim().replace(',', '.'));
            return value.setScale(Math.max(decimals, 0), java.math.RoundingMode.valueOf(roundType))
                    .stripTrailingZeros().toPlainString();
        } catch (IllegalArgumentException | ArithmeticException e) {
            return grade;
        }
    }

    /**
     * The symbol of symbolGradeId for a grade out of max: the value with the highest MIN (a
     * percentage) that the grade reaches. The grade itself when it is not a number or no value
     * matches.
     */
    public static String getSymbolGradeName(Context context, String grade, long symbolGradeId, double max) {
        try {
            double percent = Double.parseDouble(grade.trim().replace(',', '.')) * 100 / (max != 0 ? max : 100);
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
        return grade;
    }

    /**
     * The text colour colorGradeId gives a grade out of max; 0 when none applies. Type 0 holds
     * bands by percentage (MIN); type 1 compares the grade with VALOR (COMPARADOR 0 equal,
     * 1 greater, 2 less, 3 at least, 4 at most).
     */
    public static int getColorForGrade(Context context, String grade, long colorGradeId, int valueType, double max) {
        double value;
        try {
            value = Double.parseDouble(grade.trim().replace(',', '.'));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        if (valueType == 0) {
            double percent = value * 100 / (max != 0 ? max : 100);
            Cursor c = db.rawQuery("SELECT COLOR FROM COLOR_GRADE_VALUES WHERE COLORGRADEID=? AND MIN<=? ORDER BY MIN DESC LIMIT 1",
                    new String[]{String.valueOf(colorGradeId), String.valueOf(percent)});
            try {
                return c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }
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
            return 0;
        } finally {
            c.close();
        }
    }

    public static android.graphics.Bitmap getBitmapFromDrawable(IconBuilder icon) {
        return icon.toBitmap();
    }

    /**
     * The icon of an attendance type: 0 left early, 1 present, 2 late, 3 absent, 4 justified
     * lateness, 5 justified absence.
     */
    public static IconBuilder getAttendanceIcon(Context context, int type) {
        IconBuilder icon = new IconBuilder(context);
        switch (type) {
            case 0: icon.icon(com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_run); icon.color(0xFF6D4C41); break;
            case 1: icon.icon(com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_check); icon.color(0xFF2E7D32); break;
            case 2: icon.icon(com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_clock); icon.color(0xFFEF6C00); break;
            case 3: icon.icon(com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_close); icon.color(0xFFC62828); break;
            case 4: icon.icon(com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_clock_alert); icon.color(0xFF1565C0); break;
            default: icon.icon(com.mikepenz.community_material_typeface_library.CommunityMaterial.Icon.cmd_hospital); icon.color(0xFF6A1B9A); break;
        }
        return icon.size(48);
    }

    public static String getAttendanceIconDesc(Context context, int type) {
        int[] names = {R.string.attendance_icon_leaving, R.string.attendance_icon_present, R.string.attendance_icon_late,
                R.string.attendance_icon_absent, R.string.attendance_icon_late_justify, R.string.attendance_icon_absent_justify};
        return context.getString(names[type >= 0 && type < names.length ? type : 5]);
    }

    public static String appendIfMissing(String text, String suffix) {
        return text.endsWith(suffix) ? text : text + suffix;
    }

    /**
     * Folders are picked through the storage access framework (document trees).
     */
    public static boolean isEnabledByDefault() {
        return true;
    }

    public static boolean isScopedStorage() {
        return isEnabledByDefault();
    }

    public static void showMessage(Context context, int resId) {
        showToastResId(context, resId);
    }

    public static void showError(Context context, String message) {
        showAlert(context, message);
    }

    public static void showNotification(Context context, String message) {
        insertNotification(context, message);
        showToastShort(context, message);
    }

    public static void log(int priority, String message, Throwable e) {
        logError(priority, message, e);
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

    /**
     * A dialog (not yet shown) around view, titled titleRes with iconRes; listener gets OK.
     */
    public static AlertDialog buildAlertDialog(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes, int iconRes) {
        return new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(titleRes)
                .setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Shows view in a dialog with OK (listener) and cancel.
     */
    public static AlertDialog buildDialogWithListener(Context context, android.view.View view, DialogInterface.OnClickListener listener, int titleRes) {
        return new AlertDialog.Builder(context).setTitle(titleRes).setView(view)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    public static void showToast(Context context, int resId) {
        showToastResId(context, resId);
    }

    /** The student order chosen for the group (an index into R.array.student_sorted). */
    public static int getOrderTypePref(SharedPreferences prefs, long groupId) {
        return prefs.getInt("ORDER_TYPE" + groupId, 0);
    }

    /** A student's name in the order the user chose for the names. */
    public static String formatFullName(PreferencesStore prefs, String name, String surname) {
        return formatNameWithVisualization(prefs, name, surname, isAttendanceView(prefs));
    }

    /** Whether the group's diary has attached files. */
    public static boolean hasAttachedFiles(Context context, long groupId) {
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
}
