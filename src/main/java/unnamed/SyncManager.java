package unnamed;

import android.app.Activity;
import android.content.Context;

import com.tordador.cuadernoprofesor.R;

/**
 * Synchronisation of the gradebook between devices through Google Drive, as the settings
 * screen reaches it. Only the settings' own state is kept here: the Drive work itself (the
 * folder, the sync after sign-in, a sync run) belongs to the cloud issue, and until it comes in
 * those calls leave the data as it is.
 */
public class SyncManager {

    /**
     * Switches automatic synchronisation on or off.
     */
    public void setAutosyncEnabled(Context context, boolean enabled) {
        PreferencesStore.getInstance(context).edit()
                .putBoolean(context.getString(R.string.key_autosync_enabled), enabled).apply();
    }

    /**
     * Forgets the Drive account and where the synchronisation kept its files.
     */
    public void disconnect(Activity activity) {
        DriveManager.setInstance(null);
        PreferencesStore.getInstance(activity).edit()
                .remove("SYNC_FILEID")
                .remove("DRIVE_DIRECTORY_ROOT_KEY")
                .apply();
    }

    /**
     * The app's folder on Drive (cloud issue).
     */
    public void createDriveDirectory(Activity activity) {
        Logger.info("SyncManager.createDriveDirectory: Drive sync is not in this build");
    }

    /**
     * The first synchronisation after a Drive sign-in (cloud issue).
     */
    public void syncAfterSignIn(Activity activity) {
        Logger.info("SyncManager.syncAfterSignIn: Drive sync is not in this build");
    }

    /**
     * A synchronisation run (cloud issue).
     */
    public void runSync(Activity activity) {
        Logger.info("SyncManager.runSync: Drive sync is not in this build");
    }
}
