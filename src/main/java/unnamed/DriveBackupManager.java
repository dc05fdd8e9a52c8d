package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import com.tordador.cuadernoprofesor.R;

/**
 * Automatic backups to Google Drive as the settings screen reaches them: the connection goes
 * through Google Sign-In, whose answer PreferencesActivity takes (request 1000). The backups
 * themselves belong to the cloud issue.
 */
public final class DriveBackupManager {

    public static final int REQUEST_DRIVE_SIGN_IN = 1000;

    private DriveBackupManager() {
    }

    /**
     * True while a Google account is signed in for Drive.
     */
    public static boolean isConnected(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Starts the Google sign-in for Drive.
     */
    public static void connect(Activity activity) {
        activity.startActivityForResult(
                GoogleSignIn.getClient(activity, AppUtils.buildGoogleSignInOptions(activity)).getSignInIntent(),
                REQUEST_DRIVE_SIGN_IN);
    }

    /**
     * Switches the automatic backups off.
     */
    public static void disconnect(Activity activity) {
        PreferencesStore.getInstance(activity).edit()
                .putBoolean(activity.getString(R.string.key_automatic_backup), false).apply();
    }

    /**
     * Asks the backups for their state again (cloud issue).
     */
    public static void refreshStatus() {
        Logger.info("DriveBackupManager.refreshStatus: Drive backups are not in this build");
    }
}
