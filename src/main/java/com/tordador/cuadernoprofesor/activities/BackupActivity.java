/*
 * Shows a screen that lists backups, creates new ones and restores old ones. The list is one
 * merged cursor with three sources in order: Google Drive files (loaded asynchronously into
 * driveItems), files in the local backup folder (localItems), and rows of the BACKUP_HISTORY table
 * for this device. showExportOptions writes a backup to shared storage, to a directory the user
 * picks, or to a share target. onActivityResult then records successful backups in the history
 * table and rebuilds the list through refreshBackupList. Tapping a row asks for confirmation, then
 * routes the restore by the row's TYPE to Dropbox, Drive, or a local path or URI.
 */
package com.tordador.cuadernoprofesor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.preferences.PreferencesActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.BackupHistoryAdapter;
import unnamed.BackupManager;
import unnamed.ContextSettings;
import unnamed.DatabaseHelper;
import unnamed.DateFormatter;
import unnamed.DialogBuilder;
import unnamed.DocumentInfo;
import unnamed.DriveService;
import unnamed.DropboxClientFactory;
import unnamed.DropboxDownloadTask;
import unnamed.DropboxPaths;
import unnamed.ExportResult;
import unnamed.FileHelper;
import unnamed.PlanPricesListener;
import unnamed.TextHelper;
import unnamed.Utils;

public class BackupActivity extends AppCompatActivity implements PlanPricesListener {
    public BackupHistoryAdapter adapter = null;
    public List<DriveBackupItem> driveItems = new ArrayList<>();
    public List<LocalBackupItem> localItems = new ArrayList<>();
    public String pendingCloudFile = null;

    /**
     * Replaced with a fresh instance on every attachBaseContext call and kept in a static field,
     * so it holds the settings of whichever BackupActivity was attached last.
     */
    public static ContextSettings contextHolder;

    /**
     * Wraps the base context with the new ContextSettings and falls back to the unwrapped base
     * when Utils.wrapContext returns null, so super always receives a non-null context.
     */
    @Override
    public void attachBaseContext(Context base) {
        contextHolder = new ContextSettings();
        Context wrapped = Utils.wrapContext(base, contextHolder);
        super.attachBaseContext(wrapped != null ? wrapped : base);
    }

    /**
     * One file found in the local backup folder; loadLocalItems fills message and dbFile with the
     * same absolute path and sets type to "Local".
     */
    public class LocalBackupItem {
        public String message=null;
        public String date=null;
        public String type=null;
        public String dbFile=null;
        public LocalBackupItem(String message, String date, String type, String dbfile) {
            this.message = message;
            this.date = date;
            this.type = type;
            this.dbFile = dbfile;

        }
    }
    /**
     * One backup file listed from Google Drive; dbFile holds the Drive file id that
     * downloadDriveBackup later needs.
     */
    public class DriveBackupItem {
        public String message=null;
        public String date=null;
        public String type=null;
        public String dbFile=null;
        public DriveBackupItem(String message, String date, String type, String dbfile) {
            this.message = message;
            this.date = date;
            this.type = type;
            this.dbFile = dbfile;

        }
    }

    public static BackupHistoryAdapter getAdapter(final BackupActivity activity) {
        return activity.adapter;
    }

    /**
     * Forwards msgbackup into confirmRestore's filename parameter and filename into its dbfileid
     * parameter, so the confirmation text shows the row's MESSAGE while the DBFILE value picks the
     * file.
     */
    public static void showRestoreDialog(final AppCompatActivity activity, final String msgbackup, final String filename, final String type) {
        confirmRestore(activity, msgbackup, filename, type);
    }


    public static void openBackupChooser(final BackupActivity activity) {
        activity.showBackupChooser();
    }

    public static void reloadBackupList(final BackupActivity activity) {
        activity.refreshBackupList();
    }

    public static List getDriveItems(final BackupActivity activity) {
        return activity.driveItems;
    }

    public static void restoreFromDrive( final AppCompatActivity activity, final String dbfileid) {
        downloadDriveBackup(activity, dbfileid);
    }

    /**
     * Stores the name of the backup being shared so the request-500 branch of onActivityResult can
     * record it; returns the value just stored.
     */
    public static String setPendingCloudFile(final BackupActivity activity, final String file) {
        activity.pendingCloudFile = file;
        return activity.pendingCloudFile;
    }

    /**
     * Downloads the Drive file into cacheDir/data.zip, replacing any earlier download with that
     * name, then restores from it with preferences included. A failure is only logged and no
     * restore runs.
     */
    public static void downloadDriveBackup(final AppCompatActivity activity, final String dbfileid) {

        AppLog.debug("downloadDriveAndRestore INICIO se va a descargar el dbfileid="+dbfileid);
        final String tmpfolder = activity.getCacheDir().getAbsolutePath();
        final File tmp_dbfile = new File(tmpfolder + File.separator + "data.zip");

        Task<FileOutputStream> task = DriveService.getInstance().downloadFile(dbfileid, tmp_dbfile);
        task.addOnSuccessListener(new OnSuccessListener<FileOutputStream>() {
            @Override
            public void onSuccess(FileOutputStream kk) {
                AppLog.debug("downloadDriveAndRestore INICIO se ha descargado OK en " + tmp_dbfile);
                BackupManager backup = new BackupManager();
                backup.setRestorePreferences(true);
                backup.restoreFromFile( activity,tmp_dbfile);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                AppLog.error("downloadDriveAndRestore", "downloadDriveAndRestore ERROR DESCARGANDO BD! ", exception);
            }
        });
    }

    /**
     * dialog and which are unused; the context must be an AppCompatActivity, or the cast throws
     * ClassCastException.
     */
    public static void restoreFromUri(Context c, android.net.Uri uri, DialogInterface dialog, int which) {
        BackupManager backup = new BackupManager();
        backup.restoreFromUri((AppCompatActivity) c, uri);
    }

    public static AppCompatActivity getHostActivity(final BackupActivity activity) {
        return activity.asActivity();
    }

    /**
     * Launches the file picker with request code 3, whose result onActivityResult turns into a
     * confirmRestoreUri dialog. Without the permission it requests storage access, and the user
     * has to tap again once it is granted.
     */
    private void pickBackupFile(FileHelper backupfile, DialogInterface dialog, int which) {
        boolean granted = AppPreferences.get(this).hasPermission(this, 7);
        if(granted) {
            AppLog.debug("se va a llamar a selectPicFromFileManager");
            backupfile.pickFile(this, 3, "*/*");
        } else {
            backupfile.requestStoragePermission(this, this);
        }
    }

    /**
     * file_selected may be null (the request-3 path passes null); it only feeds the display path
     * shown in the confirmation text.
     */
    public static void confirmRestoreUri(final Context c, final Uri uri, final String file_selected) {
        Utils.showConfirmDialog(c,
                (dialog, which) -> {
                    restoreFromUri(c, uri, dialog, which);
        }, c.getString(R.string.activity_backup_txt_confirm_restore, new FileHelper().getDisplayPath(c, uri, file_selected)), c.getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
    }

    /**
     * The restore runs only when the user confirms. TYPE "Dropbox" prefixes the folder path to
     * filename (the row's MESSAGE) and needs activity to be a BackupActivity for the cast. "Drive"
     * needs a non-empty file id. Any other type, such as "Local" or "MANUAL", is restored from
     * dbfileid as a path.
     */
    public static void confirmRestore(final AppCompatActivity activity,  final String filename,  final String dbfileid, final String type) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener(
        ) {
            public void onClick(DialogInterface dialog, int which) {

                if (type.equalsIgnoreCase("Dropbox")) {

                    AppLog.debug("Se va a restaurar desde  Dropbox dbfile="+ filename);
                    ((BackupActivity) activity).restoreFromDropbox(DropboxPaths.backupFolder + filename);
                }
                else if(type.equalsIgnoreCase("Drive")) {

                    if(!TextHelper.isEmpty(dbfileid)) {
                        restoreFromDrive(activity, dbfileid);
                    } else {
                        AppLog.warn("Backup desde Drive dbfileid=null");
                    }
                } else {
                    BackupManager backup = new BackupManager();
                    backup.restoreFromPath(activity, dbfileid);
                }
            }
        };

        Utils.showConfirmDialog(activity, onClick, activity.getString(R.string.activity_backup_txt_confirm_restore, filename), activity.getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
    }

    /**
     * Builds the file name once, when the dialog opens, so the timestamp is the opening time and
     * not the time an item is chosen.
     */
    public void showExportOptions() {
        final String out_filename = createBackupFileName();
        DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.activity_backup_txt_choose_backup_destination).
                setItems(R.array.backup_dest_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FileHelper backupfile = new FileHelper();
                        switch (which) {
                            //MANUALLY
                            case 1: {
                                backupfile.pickDirectory(getHostActivity(BackupActivity.this), BackupActivity.this, 101);
                                break;
                            }
                            //LOCAL
                            case 0: {
                                // Writes the backup in one step; a null Uri means it failed, and
                                // the branch then prunes backups instead of adding a history row.
                                Uri uri = new BackupManager().createSharedBackup(getHostActivity(BackupActivity.this), out_filename);
                                if(uri==null) {
                                    Utils.showToastText(getHostActivity(BackupActivity.this),  getHostActivity(BackupActivity.this).getString(2131822207));
                                    backupfile.pruneBackups(BackupActivity.this);
                                } else {
                                    // Uri.getPath can be null for opaque Uris, so the FileHelper
                                    // display path is used as the history message in that case.
                                    String full_path_=uri.getPath();
                                    if(full_path_==null) {
                                        full_path_ = backupfile.getDisplayPath(getHostActivity(BackupActivity.this), uri, null);
                                    }
                                    Utils.addBackupHistory(getHostActivity(BackupActivity.this), full_path_, uri.toString(), "MANUAL");
                                    reloadBackupList(BackupActivity.this);
                                    Utils.showToastText(getHostActivity(BackupActivity.this), getHostActivity(BackupActivity.this).getString(R.string.activity_backup_backup_ok));
                                }
                                break;
                            }
                            //CLOUD
                            case 2: {
                                // Creates the zip in the cache directory, then copies it into
                                // filesDir under the same name so it sits where FileProvider can
                                // serve it.
                                BackupManager backup = new BackupManager();
                                String src = backup.createBackup(getHostActivity(BackupActivity.this), getHostActivity(BackupActivity.this).getCacheDir().getPath(), out_filename);

                                if (src == null) {
                                    Utils.showToast(getHostActivity(BackupActivity.this), R.string.activity_backup_no_backup_exists);
                                    backupfile.pruneBackups(BackupActivity.this);
                                    return;
                                }
                                File src_file = new File(src);
                                File dst_file = new File(getHostActivity(BackupActivity.this).getFilesDir(), out_filename);
                                try {
                                    if (backupfile.copyFile(src_file, dst_file) == false) {
                                        Utils.showError(getHostActivity(BackupActivity.this), BackupActivity.this.getString(2131820614) + ". File could not be copied.");
                                        backupfile.pruneBackups(BackupActivity.this);
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Recorded before the share starts because the result only arrives
                                // later, through request code 500, where this name becomes the
                                // CLOUD history entry.
                                setPendingCloudFile(BackupActivity.this, out_filename);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("application/zip");
                                Uri zippedarchive = FileProvider.getUriForFile(getHostActivity(BackupActivity.this), "com.tordador.cuadernoprofesor.fileprovider", dst_file);
                                getHostActivity(BackupActivity.this).grantUriPermission("com.tordador.cuadernoprofesor.fileprovider", zippedarchive, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setData(zippedarchive);
                                intent.putExtra(Intent.EXTRA_STREAM, zippedarchive);
                                // Replaces the intent's flags with only read permission, which is
                                // what the receiving app needs to read the zip through the content
                                // Uri.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    BackupActivity.this.startActivityForResult(intent, 500);
                                } catch (Exception e) {
                                    Utils.showError(getHostActivity(BackupActivity.this), BackupActivity.this.getString(2131820614) + ". " + e.getMessage());
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views use it.
        Utils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        // Both lists are filled before the first cursor is built. loadLocalItems is synchronous,
        // but the Drive listing finishes later and then triggers a rebuild of the list through its
        // own callback.
        loadDriveItems();
        loadLocalItems();

        MergeCursor mergedCursor =  buildMergedCursor();

        String[] fromcolumns = new String[]{
                "DATE",
                "TYPE",
                "MESSAGE"
        };

        // Pairs in order with fromcolumns: DATE goes to txt_date1, TYPE to txt_date2 and MESSAGE
        // to txt_note.
        int[] views = new int[]{R.id.txt_date1, R.id.txt_date2, R.id.txt_note};
        adapter = new BackupHistoryAdapter(this, R.layout.historyitem, mergedCursor, fromcolumns, views, 0);

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setEmptyView(findViewById(android.R.id.empty));

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening a row is gated by isPremium, while the restore button below is gated by
                // isSubscribed.
                if (Utils.isPremium(BackupActivity.this) == false) {
                    Utils.showPremiumDialog(BackupActivity.this, BackupActivity.this);
                } else {
                    // Get the cursor, positioned to the corresponding row in the result set
                    Cursor cursor = getAdapter(BackupActivity.this).currentCursor();
                    cursor.moveToPosition(position);

                    // Drive and local-folder rows all carry _id -1, while history rows carry their
                    // table ID, so the row is used only when the _id at this position equals the
                    // id the list reported for the click.
                    long alarmID = cursor.getLong(cursor.getColumnIndex("_id"));

                    if (alarmID == id) {

                        final String dbfileid = cursor.getString(cursor.getColumnIndex("DBFILE"));
                        final String msg = cursor.getString(cursor.getColumnIndex("MESSAGE"));
                        String type = cursor.getString(cursor.getColumnIndex("TYPE"));
                        // A DBFILE stored as the text "null" is treated the same as a SQL NULL:
                        // the row has no file to restore.
                        if (dbfileid == null || dbfileid.equalsIgnoreCase("null")) {
                            Utils.showInfo(getHostActivity(BackupActivity.this), getHostActivity(BackupActivity.this).getString(R.string.activity_backup_no_backup_available));
                        } else {
                            showRestoreDialog(getHostActivity(BackupActivity.this), msg, dbfileid, type);
                        }
                    }
                }
            }
        });

        Button btnBackup = (Button) findViewById(R.id.btnBackup);
        btnBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showExportOptions();
            }
        });

        Button btnRestore = (Button) findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Si no tiene suscripción aparecerá un mensaje para comprar la versión premium
                if (Utils.isSubscribed(BackupActivity.this) == false) {
                    Utils.showPremiumDialog(BackupActivity.this, BackupActivity.this);
                } else {
                    openBackupChooser(BackupActivity.this);
                }
            }
        });
        /*
         * Borrar backups
         */
        Button btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener(
                ) {
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the same device filter as buildMergedCursor, so it clears exactly
                        // the history rows this screen shows. Drive entries and local-folder files
                        // are untouched and show up again after the reload.
                        DatabaseHelper.getInstance(getHostActivity(BackupActivity.this)).
                                execute("DELETE FROM BACKUP_HISTORY" +
                                        " WHERE DEVICEID IS NULL OR DEVICEID='" + Utils.getDeviceId(BackupActivity.this) + "'");

                        reloadBackupList(BackupActivity.this);
                        dialog.dismiss();
                    }
                };
                // Fills the delete-question format string with the localized name of the item
                // type.
                String msg = String.format(getString(R.string.txt_question_delete_), getString(R.string.activity_backup_file_type));
                Utils.showDeleteConfirm(getHostActivity(BackupActivity.this), msg, onClick);
            }
        });
        Button btnPrice = (Button) findViewById(R.id.btnPrices);
        btnPrice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getHostActivity(BackupActivity.this), PreferencesActivity.class);
                intent.putExtra("PREMIUM", true);
                BackupActivity.this.startActivityForResult(intent, 2);
            }
        });

        //Hace el prune
        final FileHelper backupfile = new FileHelper();
        // Runs on every creation, after the list has been built from the current files.
        backupfile.pruneBackups(this);
    }

    /**
     * Columns and their order match the SELECT in buildMergedCursor so MergeCursor can read every
     * row with the same indexes. Each row gets _id -1 and an empty PREFSFILE.
     */
    public final MatrixCursor buildDriveCursor() {
        MatrixCursor matrixCursor =
                new MatrixCursor(new String[]{"_id", "MESSAGE", "DATE", "TYPE", "DBFILE", "PREFSFILE"});
        Iterator iterator = driveItems.iterator();
        while (iterator.hasNext()) {
            DriveBackupItem item = (DriveBackupItem) iterator.next();
            String[] columnValues = new String[]{"-1", item.message, item.date, item.type, item.dbFile, ""};
            matrixCursor.addRow(columnValues);
        }

        return matrixCursor;
    }

    /**
     * Appends one row per local file to the given cursor and returns that same cursor, using the
     * same column layout and _id -1 as the Drive rows.
     */
    public final MatrixCursor addLocalBackups(MatrixCursor cursor) {
        AppLog.debug("addLocalBackups INICIO num="+localItems.size());

        Iterator iterator = localItems.iterator();
        while (iterator.hasNext()) {
            LocalBackupItem item = (LocalBackupItem) iterator.next();
            AppLog.debug("addLocalBackups Añadiendo item.DBFILE=" + item.dbFile+" item.DATE="+item.date+" item.TYPE="+item.type);
            String[] columnValues = new String[]{"-1", item.message, item.date, item.type, item.dbFile, ""};
            cursor.addRow(columnValues);
        }
        return cursor;
    }

    /**
     * When the activity was started with REFRESH=true, it sets RESULT_OK with REFRESH=true as its
     * result on every resume. The fresh Intent carries only that extra back to the caller.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Get the Intent that started the Activity, if there was one
        Intent intent = getIntent();
        if(intent!=null) {
            boolean refresh = intent.getBooleanExtra("REFRESH", false);
            if(refresh==true) {
                AppLog.debug("onResume refreshFragmentNotas poniendo REFRESH");
                intent = new Intent();
                intent.putExtra("REFRESH", true);
                this.setResult(RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 3 comes from pickBackupFile. A returned Uri is confirmed and restored directly;
        // a missing Uri falls through with nothing done.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Uri uri = null;
            AppLog.debug("onActivityResult uri data=" + data);
            if (data != null) {
                uri = data.getData();
                AppLog.debug("onActivityResult uri devuelta=" + uri);
                if(uri!=null) {
                    confirmRestoreUri(this, uri, null);
                    return;
                }
            }
        }
        //Respuesta de: Restaurar desde MANUALLY
        else if (requestCode == 100 && resultCode == RESULT_OK) {
            final FileHelper backupfile = new FileHelper();
            String file_selected = backupfile.getPathFromResult(this, data);
            Uri uri = null;
            if (file_selected != null) {
                uri = Uri.fromFile(new File(file_selected));
                if(uri!=null) {
                    confirmRestoreUri(this, uri, file_selected);
                    return;
                }
            }
        }

        // Request 101 comes from pickDirectory in showExportOptions. The result is the directory
        // the backup must be written into.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            String result_file = null;
            // Directorio elegido (solo en almacenamiento con ámbito)
            Uri uri = null;
            // URI del fichero de backup creado
            Uri file_uri = null;
            String full_path_file=null;
            final FileHelper backupfile = new FileHelper();

            if (Utils.usesScopedStorage()) {
                uri = data.getData();
                AppLog.debug("onactivityresult directory PATH TO DIR="+uri);
                if (uri != null) {
                    String out_filename = createBackupFileName();

                    ExportResult result = backupfile.createDocument(this, uri, out_filename, "application/zip");
                    if(result!=null)   {
                        result_file = (new BackupManager()).writeBackup(this, result.target);
                        if (result_file != null) {
                            file_uri = result.uri;
                            AppLog.debug("Después del backaup la URI del fichero es="+result.uri);
                        } else {
                            AppLog.warn("RESULTFILE ES NULL.");
                        }
                    }
                }
            } else {
                String out_filename = createBackupFileName();
                full_path_file = backupfile.getPathFromResult(this, data);
                String tmpfolder = null;
                if (full_path_file != null) {
                    BackupManager backup = new BackupManager();
                    tmpfolder = backup.createBackup(this, full_path_file, out_filename);

                    if (tmpfolder != null) {
                        file_uri = Uri.fromFile(new File(tmpfolder));
                    }
                    result_file = tmpfolder;
                } else {
                    Utils.showToast(this, 2131820614);
                    backupfile.pruneBackups(this);
                }
            }

            // uri is non-null only on the scoped-storage path, where the history message starts as
            // the chosen directory's name. A writeBackup result of "OK" (any case) then gets the
            // new document's name appended, for example a directory named Backups becomes
            // "Backups/" followed by the file name. Otherwise the message is result_file itself.
            if (result_file != null) {
                String msg=result_file;
                if(uri!=null) {
                    msg = (new FileHelper()).getNameFromUri(uri);
                }
                AppLog.debug("BACKUP onActivityResult result_file=" + result_file+ "  uri_file="+file_uri.toString()+" name="+msg);
                if(result_file.equalsIgnoreCase("OK")) {
                    DocumentInfo df = DocumentInfo.fromUri(this, file_uri);
                    msg = msg+ File.separator +df.getName();
                }

                Utils.addBackupHistory(this, msg, file_uri.toString(), "MANUAL");
                refreshBackupList();
                Utils.showToastText(this, this.getString(R.string.activity_backup_backup_ok));
            } else {
                Utils.showToast(this, 2131820614);
            }
        }

        // Hands any result for request 200 to FileHelper.importContent, whatever the resultCode.
        if (requestCode == 200) {
            new FileHelper().importContent(this, data);
        }
        // Request 500 is the share intent from the cloud export. Only RESULT_OK stores
        // pendingCloudFile as a CLOUD history row, and that row has no DBFILE.
        if (requestCode == 500) {
            if(resultCode==RESULT_OK) {
                Utils.addBackupHistory(this, pendingCloudFile, null, "CLOUD");
                refreshBackupList();
                Utils.showToast(this, R.string.activity_backup_backup_ok);
            } else {
                Utils.showToast(this, 2131820614);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs a network connection and the Dropbox backup preference to be enabled; otherwise it
     * shows a message and returns before any dialog appears.
     */
    public void restoreFromDropbox(final String dbfileid) {

        if(Utils.isNetworkAvailable(this)==false) {
            Utils.showToast(this, R.string.no_connection_available);
            return;
        }
        AppPreferences preferences = AppPreferences.get(this);
        final boolean do_dropbox = preferences.getBoolean(getString(R.string.PREFERENCE_BACKUP_DROPBOX), false);
        if (do_dropbox == false) {
            Utils.showError(this, getString(R.string.error_something_configurating_dropbox));
            return;
        }
        //Descargo la BD o zip de Dropbox y ya invoco a inport
        final ProgressDialog progressDialog = new ProgressDialog(this);
        try {
            String message = getString(R.string.importing_database);

            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Non-cancelable, so it closes only through the dismiss calls in onComplete, onError
            // or the catch block below.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The local name is chosen by the remote name's ending, compared in lowercase:
            // "...data.zip" downloads to cacheDir/data.zip, a name ending in "cpdb" to
            // cacheDir/data.cpdb, and anything else to cacheDir/novalid.
            String fname = "novalid";
            if (dbfileid.toLowerCase().endsWith("zip")) {
                fname = "data.zip";
            } else if (dbfileid.toLowerCase().endsWith("cpdb")) {
                fname = "data.cpdb";
            }
            AppLog.debug("downloadDropbox file_src="+dbfileid+" dest="+getCacheDir().getAbsolutePath() + File.separator + fname);
            DropboxDownloadTask downloaddropbox = new DropboxDownloadTask(this,DropboxClientFactory.getClient(this),dbfileid,getCacheDir().getAbsolutePath() + "/" + fname,
                    new DropboxDownloadTask.Callback() {
                        @Override
                        public void onComplete(String tmp_name, String path) {
                            progressDialog.dismiss();

                            // tmp_name is the local file the task reports; if it does not exist,
                            // the error toast shows that name.
                            File dbfile = new File(tmp_name);
                            if (dbfile.exists() == false) {
                                Utils.showToastText(BackupActivity.this, String.format(BackupActivity.this.getString(R.string.error_backup_could_not_be_imported), tmp_name));
                            } else {
                                AppLog.debug("downloadDropbox se ha descargado OK el fichero dbfile="+tmp_name);
                                BackupManager backup = new BackupManager();
                                backup.setRestorePreferences(true);
                                // The downloaded copy is deleted only when the restore reports
                                // success, so it stays in the cache after a failed restore.
                                if(backup.restoreFromFile(BackupActivity.this, dbfile)==true) {
                                    dbfile.delete();
                                }
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            AppLog.error("downloadDropbox", "ERROR descargando Dropbox" + ex.getMessage(), ex);
                            progressDialog.dismiss();
                        }
                    }
            );
            downloaddropbox.execute();
        } catch (Exception e) {
            Utils.logException(Log.ERROR, "downloadDropbox()", e);
            progressDialog.dismiss();
        }
    }

    /**
     * Rows come out as Drive files, then local-folder files, then history rows sorted by DATE
     * descending. Only the history part is ordered.
     */
    public final MergeCursor buildMergedCursor() {
        Cursor c_local = DatabaseHelper.getInstance(this).
                query("SELECT ID as _id, MESSAGE, DATE, TYPE, DBFILE, PREFSFILE FROM BACKUP_HISTORY"
                        + " WHERE DEVICEID IS NULL OR DEVICEID='"+Utils.getDeviceId(this)+"'"
                        +" ORDER BY DATE DESC");
        MatrixCursor c_cloud = buildDriveCursor();

        c_cloud = addLocalBackups(c_cloud);

        return  new MergeCursor(new Cursor[]{c_cloud,c_local});
    }

    /**
     * Calendar.HOUR is the 12-hour field (0-11), and hour and minutes are appended with no padding
     * or separator, so 11:02 in the morning gives "112" and 3:07 gives "37".
     */
    public final String createBackupFilePrefix() {
        final Calendar cal = Calendar.getInstance();

        final int hour = cal.get(Calendar.HOUR);
        final int minutes = cal.get(Calendar.MINUTE);

        StringBuilder b = new StringBuilder();
        b.append("backup_").
                append(cal.get(Calendar.YEAR)).
                append("-").
                append(cal.get(Calendar.MONTH) + 1). // Note: zero based!
                append("-").
                append(cal.get(Calendar.DAY_OF_MONTH)).
                append("-").
                append(hour).
                append(minutes).
        append("_");
        return b.toString();
    }

    /**
     * Combines the timestamp prefix with a fixed suffix, for example "backup_" plus date parts
     * plus "37_data.zip".
     */
    public final String createBackupFileName() {
        return createBackupFilePrefix() + "data.zip";
    }

    /**
     * The folder comes from the "backup_local_dir" preference, defaulting to
     * Utils.getDefaultBackupDir. Every entry in the folder becomes an item, whatever its name.
     */
    public final void loadLocalItems() {
        String default_backup_folder = Utils.getDefaultBackupDir(this);
        AppPreferences preferences = AppPreferences.get(this);
        default_backup_folder = preferences.getString("backup_local_dir", default_backup_folder);
        AppLog.debug("loadDefaultFolderItems default_backup_folder="+default_backup_folder);
        // Both early returns leave localItems as it was, because the clear below runs only once
        // the folder has been listed.
        if(default_backup_folder==null)return;
        File folder = new File(default_backup_folder);
        File[] listFiles = folder.listFiles();
        // La carpeta puede no existir todavía
        if(listFiles==null)return;
        AppLog.debug("loadDefaultFolderItems num files="+listFiles.length);
        localItems.clear();

        DateFormatter  tool = new DateFormatter();
        for (int i = 0; i < listFiles.length; i++) {
            // The list date is the file's last-modified time, formatted by DateFormatter.
            Date fecha = new Date(listFiles[i].lastModified());
            localItems.add(new LocalBackupItem(listFiles[i].getAbsolutePath(), tool.format(fecha, true),"Local",listFiles[i].getAbsolutePath()));
        }
    }
    /**
     * Runs only when the PREFERENCE_BACKUP_AUTOMATICO flag is on, the network is up and
     * DriveService has an instance. The listing runs asynchronously and refreshes the screen when
     * it completes.
     */
    public final void loadDriveItems(){

        AppLog.debug("loadDriveItems INICIO");
        AppPreferences preferences = AppPreferences.get(this);
        final boolean cuenta_vinculada =preferences.
                getBoolean(getString(R.string.PREFERENCE_BACKUP_AUTOMATICO), false);

        if(cuenta_vinculada==false)return;
        if(Utils.isNetworkAvailable(this)==false) {
            // Skips the alert while the activity is finishing.
            if(isFinishing()==false) {
                Utils.showAlert(this, getString(R.string.no_connection_available), "Google Drive", android.R.drawable.ic_dialog_alert);
            }
            return;
        }
        if(DriveService.getInstance()==null)return;

        // Cleared before the listing starts, so Drive rows vanish from the next rebuild until the
        // success callback adds them back.
        driveItems.clear();
        Task<FileList> task = DriveService.getInstance().listFiles(true);
        if(task==null) {
            AppLog.warn("loadDriveItems files=null");
            return;
        }
        task.addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList files) {

                if (files != null && files.getFiles() != null) {
                    for (com.google.api.services.drive.model.File file : files.getFiles()) {

                        AppLog.debug("Encontrado fichero "+file.getName()+" propiedades="+file.getAppProperties()+" trashed="+file.getTrashed()+" id="+file.getId());
                        boolean is_trashed = file.getTrashed() == null ? false : file.getTrashed().booleanValue();
                        // Skips files named "TeacherGradebook" (any case), any file whose name
                        // contains "preferences", and trashed files; a null trashed flag counts as
                        // not trashed.
                        if(file.getName().equalsIgnoreCase("TeacherGradebook") || file.getName().contains("preferences") || is_trashed) {
                            //Es un fichero de preferencias o el fichero de la BD por lo que ignoro
                            continue;
                        }
                        // The date comes from the "FECHA" app property when app properties exist,
                        // even if that key is missing and yields null. Otherwise it is the
                        // modified time, or "N/A".
                        String date = "N/A";
                        if(file.getAppProperties()!=null) {
                            date = (String)file.getAppProperties().get("FECHA");

                        } else if (file.getModifiedTime()!=null){
                            date = file.getModifiedTime().toString();
                        }
                        getDriveItems(BackupActivity.this).add(new DriveBackupItem(file.getName(), date, "Drive", file.getId()));
                    }
                    // Rebuilds the list only when the response has a file list, after all accepted
                    // files were added.
                    reloadBackupList(BackupActivity.this);
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppLog.error("loadDriveItems", "loadDriveItems folders", e);
            }
        });
    }

    /**
     * Requires adapter, which onCreate assigns. It rebuilds all three sources from the current
     * driveItems, localItems and table rows.
     */
    public final void refreshBackupList() {
        adapter.replaceCursor(buildMergedCursor());
    }

    /**
     * Shows the file-browser layout in a dialog; confirming it starts the picker through
     * pickBackupFile.
     */
    public final void showBackupChooser() {

        final View vista =  LayoutInflater.from(this).inflate(R.layout.nativeuifilebrowserexample, null);
        final FileHelper backupfile = new FileHelper();
        Utils.showViewDialog(BackupActivity.this, vista, (dialog, which) -> {
            this.pickBackupFile(backupfile, dialog, which);
        }, R.string.activity_backup_txt_choose_backup, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Callback from the premium dialog: returns SHOW_PRICE_PLAN=true to the caller and closes this
     * screen.
     */
    @Override
    public void onShowPlanPrices() {
        Intent data = new Intent();
        data.putExtra("SHOW_PRICE_PLAN", true);
        setResult(RESULT_OK, data);
        finish();
    }

    public final AppCompatActivity asActivity() {
        return this;
    }
}
