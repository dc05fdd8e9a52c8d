package unnamed;

import android.app.Activity;
import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import com.tordador.cuadernoprofesor.R;

/**
 * Automatic backups to Google Drive as the settings screen reaches them: the connection goes
 * through Google Sign-In, whose answer PreferencesActivity takes (request 1000). The backups
 * themselves belong to the cloud issue. The backup screen and BackupTasks take this class's
 * client as the Dropbox one: a client for the access token kept in the preferences, or null while
 * no account is connected.
 */
public final class DriveBackupManager {

    public static final int REQUEST_DRIVE_SIGN_IN = 1000;
    public static final String TOKEN_KEY = "DROPBOX_ACCESS_TOKEN";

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

    public static DbxClientV2 getClient(Context context) {
        String token = PreferencesStore.getInstance(context).getString(TOKEN_KEY, null);
        if (token == null) {
            return null;
        }
        return new DbxClientV2(DbxRequestConfig.newBuilder(context.getPackageName()).build(), token);
    }

    public static DbxClientV2 getInstance(Context context) {
        return getClient(context);
    }
}
