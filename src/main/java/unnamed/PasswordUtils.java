/*
 * Static helpers around the PASSWORD column of CONFIG: reading it, gating the app's start behind
 * it, and clearing it. Typed text is compared with String.equals against the stored value, so the
 * two must match exactly, case included. Clearing writes NULL, which getStoredPassword then
 * reports as no password.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.preferences.PreferencesActivity;

/**
 * The app's password, kept in CONFIG.PASSWORD (NULL when there is none).
 */
public final class PasswordUtils {

    private PasswordUtils() {
    }

    /**
     * The stored password, or null when none is set.
     */
    public static String getStoredPassword(Context context) {
        // Only the first row of CONFIG is read. An empty table gives null, just like a NULL
        // column.
        try (Cursor c = DatabaseHelper.getInstance(context).query("SELECT PASSWORD FROM CONFIG")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * At the app's start, asks for the password when one is set: a wrong one is refused with the
     * app's message and asked for again; Cancel closes the app. given runs once the password is
     * given, or at once when none is set.
     */
    public static void askPassword(Activity activity, Runnable given) {
        final String storedPassword = getStoredPassword(activity);
        // With no password the caller continues at once, without any dialog.
        if (storedPassword == null) {
            given.run();
            return;
        }
        final EditText input = new EditText(activity);
        input.setHint(R.string.set_password_hint1);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setCancelable(false) blocks Back and outside taps, so the only ways out are OK and
        // Cancel, and Cancel finishes the activity.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_set_password_title)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    // A wrong entry shows a toast and calls askPassword again, which opens a new
                    // dialog. given runs only once, when a matching entry is made.
                    if (!storedPassword.equals(input.getText().toString())) {
                        AppUtils.showToastResId(activity, R.string.password_wrong);
                        askPassword(activity, given);
                    } else {
                        given.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> activity.finish())
                .show();
    }

    /**
     * Asks for the current password; when it matches the stored one the password is removed
     * and, with change, the dialog to set a new one follows. A wrong password changes nothing.
     */
    public static void removePassword(Activity activity, String storedPassword, boolean change) {
        // storedPassword comes from the caller and is not read here, so it must be non-null for
        // the equals check.
        final EditText input = new EditText(activity);
        input.setHint(R.string.remove_password_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.remove_password_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    if (!storedPassword.equals(input.getText().toString())) {
                        AppUtils.showAlertWithTitle(activity, activity.getString(R.string.password_wrong),
                                activity.getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
                        // After a wrong entry the alert is the only effect; the column is left as
                        // it was.
                        return;
                    }
                    ContentValues cv = new ContentValues();
                    cv.putNull("PASSWORD");
                    // A null where clause updates every row of CONFIG.
                    DatabaseHelper.getInstance(activity).updateRow("CONFIG", cv, null);
                    AppUtils.showToastResId(activity, R.string.remove_password_ok);
                    // The new-password dialog follows only when the host is a PreferencesActivity;
                    // from any other activity, change has no effect beyond the removal.
                    if (change && activity instanceof PreferencesActivity) {
                        ((PreferencesActivity) activity).muestraDialogoSetPassword(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
