package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.tordador.cuadernoprofesor.MainActivity;
import com.tordador.cuadernoprofesor.R;

import java.util.UUID;

/**
 * Synchronisation of the gradebook between devices through Google Drive. The synchronised copy is
 * one backup file in the app's private Drive space (appDataFolder); its "UUID" app property names
 * the version. A device that finds there a version it has not seen restores it; otherwise it
 * uploads its own data as a new version.
 */
public class SyncManager {

    public static final String SYNC_FILE = "sync_data.bak";
    public static final String APP_FOLDER = "TeacherGradebook";
    public static final int REQUEST_SIGN_IN = 1000;
    public static final int REQUEST_SIGN_IN_AND_SYNC = 1001;

    /**
     * Connects the Google Drive account the backups and the synchronisation use: the Google
     * sign-in (request 1000, which also creates the app's folder when createFolder), or with an
     * account already signed in, request 1001, which sets up its Drive client and synchronises.
     */
    public void setAutosyncEnabled(Context context, boolean createFolder) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        Intent intent = GoogleSignIn.getClient(activity, AppUtils.buildGoogleSignInOptions(activity)).getSignInIntent();
        intent.putExtra("CREAR_DIRECTORIO_DRIVE", createFolder);
        boolean signedIn = GoogleSignIn.getLastSignedInAccount(activity) != null;
        activity.startActivityForResult(intent, signedIn ? REQUEST_SIGN_IN_AND_SYNC : REQUEST_SIGN_IN);
    }

    /**
     * Forgets the Drive account and where the synchronisation kept its files.
     */
    public void disconnect(Activity activity) {
        DriveServiceHelper.setInstance(null);
        GoogleSignIn.getClient(activity, AppUtils.buildGoogleSignInOptions(activity)).signOut();
        PreferencesStore.getInstance(activity).edit()
                .remove("SYNC_FILEID")
                .remove("SYNC_UUID")
                .remove("DRIVE_DIRECTORY_ROOT_KEY")
                .apply();
    }

    /**
     * Finds or creates the app's folder on Drive and keeps its id for the backups.
     */
    public void createDriveDirectory(Activity activity) {
        DriveServiceHelper drive = DriveServiceHelper.getInstance();
        if (drive == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        Task<FileList> query = drive.queryAppFolderTask();
        query.addOnSuccessListener(files -> {
            if (files != null && files.getFiles() != null && !files.getFiles().isEmpty()) {
                saveFolder(context, files.getFiles().get(0).getId());
            } else if (files != null) {
                Task<String> create = drive.createFolderTask(APP_FOLDER);
                create.addOnSuccessListener(id -> saveFolder(context, id));
            }
        });
        query.addOnFailureListener(e -> Logger.error("createDriveDirectory", "createDriveDirectory", e));
    }

    private static void saveFolder(Context context, String id) {
        if (id != null) {
            PreferencesStore.getInstance(context).edit().putString("DRIVE_DIRECTORY_ROOT_KEY", id).apply();
        }
    }

    /**
     * After a sign-in with autosync on, the main screen synchronises when the settings close.
     */
    public void syncAfterSignIn(Activity activity) {
        if (PreferencesStore.getInstance(activity).getBoolean(activity.getString(R.string.key_autosync_enabled), false)) {
            runSync(activity);
        }
    }

    /**
     * Asks the main screen for a synchronisation when the settings close (result DOAUTOSYNC).
     */
    public void runSync(Activity activity) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("DOAUTOSYNC", true);
        data.putExtra("RESULTADO", bundle);
        activity.setResult(Activity.RESULT_OK, data);
    }

    /**
     * One synchronisation: restores the synchronised copy when it holds a version this device has
     * not seen (unless force), else uploads this device's data as a new version.
     */
    public void sync(MainActivity main, boolean interactive, boolean force) {
        DriveServiceHelper drive = DriveServiceHelper.getInstance();
        if (drive == null) {
            if (interactive) {
                AppUtils.showToastResId(main, R.string.sync_not_connected);
            }
            return;
        }
        PreferencesStore prefs = PreferencesStore.getInstance(main);
        Task<FileList> list = drive.listAppDataFilesTask();
        list.addOnSuccessListener(files -> {
            File remote = null;
            if (files != null && files.getFiles() != null) {
                for (File f : files.getFiles()) {
                    if (SYNC_FILE.equals(f.getName())) {
                        remote = f;
                    }
                }
            }
            String remoteUuid = remote == null || remote.getAppProperties() == null ? null : remote.getAppProperties().get("UUID");
            String seen = prefs.getString("SYNC_UUID", null);
            if (remote != null && remoteUuid != null && !remoteUuid.equals(seen) && !force) {
                download(main, drive, remote.getId(), remoteUuid);
            } else {
                upload(main, drive, remote == null ? null : remote.getId(), interactive);
            }
        });
        list.addOnFailureListener(e -> failed(main, e));
    }

    private void download(MainActivity main, DriveServiceHelper drive, String fileId, String uuid) {
        java.io.File target = new java.io.File(main.getCacheDir(), SYNC_FILE);
        Task<?> task = drive.downloadFileTask(fileId, target);
        task.addOnSuccessListener(o -> {
            BackupManager2 bm = new BackupManager2();
            bm.setAcceptAnyName(true);
            if (bm.restoreSyncFromFile(main, target.getAbsolutePath())) {
                PreferencesStore.getInstance(main).edit()
                        .putString("SYNC_UUID", uuid).putString("SYNC_FILEID", fileId).apply();
            }
        });
        task.addOnFailureListener(e -> failed(main, e));
    }

    private void upload(MainActivity main, DriveServiceHelper drive, String fileId, boolean interactive) {
        String path = new BackupManager2().backupToFolder(main, main.getCacheDir().getAbsolutePath(), SYNC_FILE);
        if (path == null) {
            AppUtils.showToastResId(main, R.string.sync_upload_error);
            return;
        }
        String uuid = UUID.randomUUID().toString();
        Task<String> task = fileId == null
                ? drive.uploadFileOctetAsync(path, "appDataFolder", SYNC_FILE, uuid)
                : drive.uploadFileOctet(fileId, path, uuid);
        task.addOnSuccessListener(id -> {
            if (id == null) {
                AppUtils.showToastResId(main, R.string.sync_upload_error);
                return;
            }
            PreferencesStore.getInstance(main).edit().putString("SYNC_UUID", uuid).putString("SYNC_FILEID", id).apply();
            new BackupTasks(main).advanceAutosyncNum();
            if (interactive) {
                AppUtils.showToastResId(main, R.string.sync_upload_ok);
            }
        });
        task.addOnFailureListener(e -> failed(main, e));
    }

    private static void failed(MainActivity main, Exception e) {
        Logger.error("sync", "sync", e);
        AppUtils.showToastResId(main, R.string.sync_upload_error);
    }
}
