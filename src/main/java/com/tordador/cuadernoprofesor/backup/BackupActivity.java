/*
 * Shows one list of database backups, newest first, and lets the user make a new backup or restore
 * one. The list is built from four places: the BACKUP_HISTORY table, files in a local backup
 * folder, Google Drive and OneDrive. All of them go into allItems. History and local files load at
 * once. Drive and OneDrive load in the background, and their callbacks add entries and rebuild the
 * adapter again. Each loader first removes entries of its own type, so it can be rerun alone after
 * a backup. File pickers and the share intent report back through onActivityResult by request
 * code, and any successful restore calls setResultRefresh so the calling screen reloads its data.
 */
package com.tordador.cuadernoprofesor.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import unnamed.AlertDialogBuilder;
import unnamed.AppUtils;
import unnamed.BackupAdapter;
import unnamed.BackupItem;
import unnamed.BackupManager2;
import unnamed.ContextWrapperFactory;
import unnamed.DatabaseHelper;
import unnamed.DateUtils;
import unnamed.DriveBackupManager;
import unnamed.DriveServiceHelper;
import unnamed.DropboxDownloadTask;
import unnamed.DropboxPaths;
import unnamed.ExportResult;
import unnamed.FileItem;
import unnamed.FileStorageHelper;
import unnamed.ItemClickListener;
import unnamed.Logger;
import unnamed.OneDriveHelper;
import unnamed.PremiumInterface;
import unnamed.PreferencesStore;
import unnamed.StringUtils2;
import kotlin.Unit;


/**
 * BackupAdapter rows report taps through onItemClick from ItemClickListener, and onShowPlanPrices
 * from PremiumInterface closes this screen with a flag in its result.
 */
public class BackupActivity extends AppCompatActivity implements PremiumInterface, ItemClickListener {

    // Códigos de petición de los selectores de ficheros y del envío a la nube
    private static final int RESTOREBACKUP_INTENT = 3;
    /**
     * When this picker returns, onActivityResult turns the returned path into a file Uri and asks
     * the user to confirm the restore.
     */
    private static final int RESTOREBACKUP_PATH = 100;
    /**
     * The folder picker from the second backup option returns here, and onActivityResult then
     * writes the new backup into the chosen folder.
     */
    private static final int BACKUP_LOCAL = 101;
    /**
     * The share intent from the third backup option returns here, and its return is logged as a
     * CLOUD history entry under pendingFile.
     */
    private static final int FILE_BACKUP = 500;

    /**
     * Static, and replaced on every attachBaseContext, so it holds the factory of the instance
     * attached most recently.
     */
    public static ContextWrapperFactory contextHelper;
    public final int mode = 2;

    // Adapter para el RecyclerView
    public BackupAdapter adapter=null;

    // Copias de Drive, de la carpeta local y la lista completa que se muestra
    public final List<BackupItem> driveItems=new ArrayList<>();
    public final List<BackupItem> localItems= new ArrayList<>();
    /**
     * This is the list handed to BackupAdapter. Each entry carries a type, so a loader can remove
     * and re-add only its own entries without touching the other sources.
     */
    public final List<BackupItem> allItems=new ArrayList<>();

    // Nombre del último fichero pendiente de compartir con la nube
    public String pendingFile = null;

    /**
     * Set in onCreate before the first refreshAdapter, which needs it to be non-null.
     */
    public RecyclerView recyclerView=null;


    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored locale before the activity is created. If
        // applyStoredLocale returns null, the original context is used.
        contextHelper=new ContextWrapperFactory();

        Context localeContext = AppUtils.applyStoredLocale(newBase, contextHelper);
        super.attachBaseContext(localeContext != null ? localeContext : newBase);
    }


    /** A restore on this screen asked the calling screen to refresh its data; one before a recreate is in the intent. */
    private boolean refresh;

    /** Indica a la actividad llamante que debe refrescar los datos */
    public final void setResultRefresh(){
        // Called after each successful restore, whether from a file, Drive, Dropbox or OneDrive.
        Logger.debug("resetMainActivity poniendo RESET a true");
        // Kept so that onShowPlanPrices, which replaces the result intent, still asks the caller
        // to refresh.
        refresh = true;
        Intent i = new Intent();
        i.putExtra("REFRESH", true);
        // The result goes back only when the activity finishes, and a later setResult call
        // overwrites it.
        setResult(RESULT_OK, i);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_activity_2);

        recyclerView = findViewById(android.R.id.list);

        // reloadAll fills history and local files and starts the cloud queries. refreshAdapter
        // then shows what has loaded so far, and the cloud callbacks rebuild the list again when
        // their results arrive.
        reloadAll();
        refreshAdapter();

        ((Button) findViewById(R.id.backup_add)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the three-choice menu for making a new backup.
                showBackupOptions();
            }
        });
        ((Button) findViewById(R.id.backup_add_cloud)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Despite the button's id, this opens the restore chooser, not a backup.
                showChooseDialog();
            }
        });
        ((Button) findViewById(R.id.backup_delete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHelper dbhandler= DatabaseHelper.getInstance(getThisContext());
                        // Deletes the same rows that loadHistory shows: those for this device and
                        // those with no device id. Only history rows are removed, then the whole
                        // list is reloaded and redrawn.
                        dbhandler.executeWriteSql("DELETE FROM BACKUP_HISTORY WHERE DEVICEID IS NULL OR DEVICEID='"+AppUtils.getOrCreateDeviceId(BackupActivity.this)+"'");
                        reloadAll();
                        refreshAdapter();
                        dialog.dismiss();
                    }
                };
                // The confirmation text takes the action_backup string as its format argument.
                String message=String.format(BackupActivity.this.getString(R.string.backup_delete_confirmed),BackupActivity.this.getString(R.string.action_backup));
                AppUtils.showConfirm(getThisContext(),message,listener);
            }
        });

        ((Button) findViewById(R.id.backup_premium)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShowPlanPrices();
            }
        });

        FileStorageHelper fileStorage =new FileStorageHelper();
        // Runs on every creation, after the first list has been drawn.
        fileStorage.showPermissionDialog(this);
    }
    public final AppCompatActivity getThisContext(){
        // Returns the activity itself, so helpers can use it both as a Context and as an
        // AppCompatActivity.
        return BackupActivity.this;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Copies a REFRESH extra from the launching intent into this screen's result. A screen
        // started with that extra still tells its caller to refresh when it closes.
        Intent intent=this.getIntent();
        if(intent==null) return;
        // This local shadows the refresh field and does not change it.
        boolean refresh=intent.getBooleanExtra("REFRESH",false);
        if(refresh) {
            Logger.info("onResume refreshFragmentNotas poniendo REFRESH");
            Intent i = new Intent();
            i.putExtra("REFRESH", true);
            setResult(RESULT_OK, i);
        }

    }


    /**
     * The backup file name of the settings, then the date: hour is the 12-hour field and neither it
     * nor the minute is padded, e.g. 3:05 pm on 2024-7-9 gives "cuaderno_backup_2024-7-9-35_"; two
     * different times can give the same name, such as 1:15 and 11:5.
     */
    public final String buildBackupPrefix(){

        Calendar cal =Calendar.getInstance();
        Integer day=cal.get(Calendar.DATE);
        // Calendar months start at 0, so July reads 6 and becomes 7.
        Integer month=cal.get(Calendar.MONTH)+1;
        Integer year=cal.get(Calendar.YEAR);
        String dayOfMonth=cal.get(Calendar.HOUR) +""+ cal.get(Calendar.MINUTE) ;
        // If the prefix setting has no value, the key's own string resource is used as the prefix.
        String prefix = PreferencesStore.getInstance(this).getString(getString(R.string.key_preferences_copias_backup_file_prefix), getString(R.string.key_preferences_copias_backup_file_prefix));
        return   prefix + "_"+ year +"-"  +month +"-"+  day +"-" + dayOfMonth+"_";
    }
    public final String buildBackupFileName() {
        // Adds data.bak after the prefix's trailing underscore, giving
        // <prefix>_<year>-<month>-<day>-<hourminute>_data.bak.
        return  buildBackupPrefix() + "data.bak";
    }

    //     REFRESCAR LISTAS A PARTIR DE LA BD, FICHEROS O LA NUBE
    // =============================================================
    public final void reloadAll() {
        // Limpiar la lista para recargarla
        allItems.clear();
            // Drive and OneDrive return before their results arrive, so the caller's
            // refreshAdapter first shows only history and local files.
            loadHistory();
            loadLocalFolder();
            loadDriveItems();
            loadOneDriveItems();
    }
    // Cargar el historial de copias de la BD
    public final void loadHistory() {
        // Removes entries of these five types before reading the table again. A backup can then
        // call this alone without duplicating rows.
        removeItemsOfType("MANUAL");
        removeItemsOfType("AUTO");
        removeItemsOfType("AutoSync");
        removeItemsOfType("Dropbox");
        removeItemsOfType("CLOUD");
        // Rows for this device or with no device id, newest first. refreshAdapter sorts the whole
        // list again by parsed date in any case.
        String sql = "SELECT MESSAGE, DATE, TYPE, DBFILE FROM BACKUP_HISTORY WHERE DEVICEID IS NULL OR DEVICEID='"+AppUtils.getOrCreateDeviceId(BackupActivity.this)+"' ORDER BY DATE DESC";
        DatabaseHelper dbHandler = DatabaseHelper.getInstance(getThisContext());
        Cursor cursor = dbHandler.query(sql);

        // On an empty result, moveToFirst returns false, so nothing is added and the cursor is
        // still closed.
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex("MESSAGE"));
                String date = cursor.getString(cursor.getColumnIndex("DATE"));
                String type = cursor.getString(cursor.getColumnIndex("TYPE"));
                String dbfile = cursor.getString(cursor.getColumnIndex("DBFILE"));

                synchronized (allItems) {
                    allItems.add(new BackupItem(name, date, type, dbfile));
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    // Cargar datos de la carpeta de backup de copia
    public final void loadLocalFolder() {
        try {
            // Removed before the checks below, so an early return leaves no Local entries rather
            // than stale ones.
            removeItemsOfType("Local");
            PreferencesStore preferences = PreferencesStore.getInstance(this);
            String default_dir = AppUtils.getExternalPhotosDir(getThisContext());
            // Uses the folder saved under backup_local_dir, or the external photos directory from
            // AppUtils when none is saved.
            String default_backup_folder = preferences.getString("backup_local_dir", default_dir);
            Logger.info("loadDefaultFolderItems default_backup_folder="+default_backup_folder);
            if (default_backup_folder == null) {
                return;
            }
            File backupDir = new File(default_backup_folder);

            if (!backupDir.exists()) {
                return;
            }
            // listFiles returns null when the path is not a directory or cannot be read. Otherwise
            // every entry becomes a Local item, including subfolders and files of any kind.
            File[] files = backupDir.listFiles();
            if (files == null) {
                return;
            }

            localItems.clear();
            DateUtils dateUtils=new DateUtils();

            // Each file is added to localItems and, under the allItems lock, to allItems.
            for (File file : files) {
                Date date = new Date(file.lastModified());
                // The absolute path is both the label and the file reference. A Local item
                // therefore falls to the restoreFromPath branch in confirmRestore and shows its
                // full path in the confirmation.
                localItems.add(new BackupItem(
                        file.getAbsolutePath(),
                        dateUtils.formatDateOptionalTime(date,true),
                        "Local",
                        file.getAbsolutePath()
                ));
                synchronized (allItems) {
                    allItems.add(new BackupItem(
                            file.getAbsolutePath(),
                            dateUtils.formatDateOptionalTime(date,true),
                            "Local",
                            file.getAbsolutePath()
                    ));
                }
            }
        } catch(Exception e){
            // Logged only. Items added before the failure stay in both lists.
            AppUtils.logError(Log.ERROR,"BackupActivity loadDefaultFolderItems", e);
            e.printStackTrace();
        }
    }
    // Cargar datos de Drive
    public final void loadDriveItems() {
        Logger.info("loadDriveItems INICIO");
        PreferencesStore preferencesStore=PreferencesStore.getInstance(getThisContext());
        boolean gdriveEnabled=preferencesStore.getBoolean(getString(R.string.gdrive_enabled), false);
        // Returns before removing anything. When reloadAll calls this, Drive entries have already
        // been cleared.
        if(!gdriveEnabled) {
            return;
        }
        // Without a network, an alert is shown unless the activity is finishing, and no Drive
        // entries are added.
        if(! AppUtils.isNetworkAvailable(getThisContext())){
            if(!isFinishing()) {
                AppUtils.showAlertWithTitle(getThisContext(), getString(R.string.err_network_needed), "Google Drive", android.R.drawable.ic_dialog_alert);
            }
            return;
        }
        // Skipped silently when the helper has no instance. The same instance is used for the
        // query below.
        if(DriveServiceHelper.getInstance()==null){
            return;
        }
        removeItemsOfType("Drive");
        driveItems.clear();
        // The query runs as a Task. The listeners below run after reloadAll has returned.
        Task<FileList> task= DriveServiceHelper.getInstance().queryFilesTaskWith(true);

        if(task==null){
            Logger.warning("loadDriveItems files=null");
            return;
        }
        task.addOnSuccessListener(new OnSuccessListener<FileList>() {
            // Task listeners added without an executor run on the main thread, so refreshAdapter
            // can touch the RecyclerView from here.
            @Override
            public void onSuccess(FileList files) {
                if(files!=null && files.getFiles()!=null) {

                    for (com.google.api.services.drive.model.File file : files.getFiles()) {
                        Logger.info("loadDriveItems Encontrado fichero " + file.getName()+ " propiedades=" + file.getAppProperties()+ " trashed=" + file.getTrashed()+ " id=" + file.getId());
                        String date="N/A";

                        // A file is skipped if its name equals TeacherGradebook in any case, if
                        // its name contains preferences, or if it is marked trashed. A null
                        // trashed flag counts as not trashed.
                        boolean trashed=false;
                        if(file.getTrashed()!=null) trashed=file.getTrashed().booleanValue();
                        // Excluimos la carpeta de la app, los ficheros de preferencias y los de la papelera
                        if(!file.getName().equalsIgnoreCase("TeacherGradebook") && ! file.getName().contains("preferences") && !trashed) {
                            // If the file has app properties, the date is its FECHA entry, and
                            // Map.get gives null when that key is absent. If it has none, the
                            // modification time's string form is used. Otherwise the date stays
                            // N/A.
                            if(file.getAppProperties()!=null) {
                                date=file.getAppProperties().get("FECHA");
                            }else{
                                if(file.getModifiedTime()!=null) date=file.getModifiedTime().toString();
                            }
                            driveItems.add(new BackupItem(file.getName(), date, "Drive", file.getId(),file.getId()));
                            synchronized (allItems) {
                                allItems.add(new BackupItem(file.getName(), date, "Drive", file.getId(), file.getId()));
                            }
                        }
                    }
                    // Runs once per successful query, after all files are added, to sort and
                    // redraw.
                    refreshAdapter();
                }

            }
        });
        // A failed query is only logged, and the list keeps no Drive entries.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.error("loadDriveItems","loadDriveItems folders",e);
            }
        });




    }

    // Cargar datos de One Drive
    public final void loadOneDriveItems() {
        Logger.info("loadOneDriveItems INICIO");
        final PreferencesStore preferencesStore=PreferencesStore.getInstance(getThisContext());
        boolean onedriveEnabled=preferencesStore.getBoolean(getString(R.string.onedrive_enabled), false);
        if(!onedriveEnabled) {return;}
        if(! AppUtils.isNetworkAvailable(getThisContext())){
            if(!isFinishing()) {
                AppUtils.showAlertWithTitle(getThisContext(), getString(R.string.err_network_needed), "Microsoft OneDrive", android.R.drawable.ic_dialog_alert);
            }
            return;
        }

        // Local display format for OneDrive dates, applied in addOneDriveItems.
        final String dateformat="yyyy-MM-dd HH:mm";
        // Removed before the async chain starts, so the callback adds a fresh set.
        removeItemsOfType("OneDrive");
        // createFolder passes its result to loadOneDriveFolder, which lists that folder and hands
        // the files to addOneDriveItems. Each lambda returns Unit because the helper expects
        // Kotlin functions.
        OneDriveHelper.INSTANCE.createFolder(result -> {
            return loadOneDriveFolder(dateformat, result);
        }, result -> {
            // The error is cast to Exception and only logged.
            Logger.error("loadOneDriveItems", "loadOneDriveItems folders", (Exception) result);
            return Unit.INSTANCE;
        });
    }



    //************************************************************
    // Backup Manual
    //************************************************************


    public void showBackupOptions() {
        // The name is fixed when the menu opens, so all three choices use the time the menu was
        // shown.
        final String NAME=buildBackupFileName();
        final AlertDialogBuilder builder = new AlertDialogBuilder(getThisContext());
        // Choices come from R.array.local_backups by index: 0 writes to the default folder, 1 lets
        // the user pick a folder, 2 shares the file to another app.
        builder.setTitle(R.string.do_backup).setItems(R.array.local_backups, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FileStorageHelper fileStorage = new FileStorageHelper();
                if (which == 0) {
                    Uri uri = new BackupManager2().backupToDefaultFolder(getThisContext(), NAME);
                    // A null Uri means the backup failed, so the user is shown the error and the
                    // storage permission dialog.
                    if (uri == null) {
                        AppUtils.showToastShort(getThisContext(), getThisContext().getString(R.string.db_backup_error_dir));
                        fileStorage.showPermissionDialog(BackupActivity.this);

                    } else {
                        // Uri.getPath is null for opaque Uris, and then the display name is looked
                        // up through FileStorageHelper.
                        String filename = uri.getPath();
                        if (filename==null) filename = fileStorage.getFileNameFromUri(getThisContext(), uri,null);
                        // Logged as MANUAL with the Uri string. Only history and the local folder
                        // are reloaded, and the cloud entries stay as they are.
                        AppUtils.logBackupHistory(getThisContext(), filename, uri.toString(), "MANUAL");

                        loadHistory();
                        loadLocalFolder();
                        refreshAdapter();

                        AppUtils.showToastShort(getThisContext(), getThisContext().getString(R.string.db_backup_ok));
                    }
                } else if (which == 1) {
                    // The folder choice continues in onActivityResult under BACKUP_LOCAL.
                    fileStorage.startFilePickerForResult(getThisContext(), BackupActivity.this, BACKUP_LOCAL);
                }
                else if (which == 2) {
                    // The backup is written to the cache directory first, then copied into the
                    // files directory. The share intent hands out that copy.
                    String path=getThisContext().getCacheDir().getPath();
                    BackupManager2 backupManager=new BackupManager2();
                    String resultFile =backupManager.backupToFolder(getThisContext(),path,NAME);
                    if(resultFile!=null) {
                        File cacheFile=new File(resultFile);
                        File storageFile=new File(getThisContext().getFilesDir(),NAME);

                        try {
                            // A false result stops the share with an alert. An exception from the
                            // copy is only printed, and sharing goes on.
                            boolean saved = fileStorage.copyFile(cacheFile,storageFile);
                            if(!saved) {
                                AppUtils.showAlert(getThisContext(),BackupActivity.this.getString(R.string.db_backup_error) +  ". File could not be copied.");
                                fileStorage.showPermissionDialog(BackupActivity.this);
                                return;
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                        }


                        // Saved so the FILE_BACKUP result can log this name as a CLOUD backup.
                        pendingFile = NAME;

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("application/zip");
                        // Builds a content Uri through the app's FileProvider authority for the
                        // copy in the files directory.
                        Uri fileUri = FileProvider.getUriForFile(getThisContext(), "com.tordador.cuadernoprofesor.fileprovider", storageFile);
                        getThisContext().grantUriPermission("com.tordador.cuadernoprofesor.fileprovider", fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setDataAndType(fileUri, "application/zip");
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // setFlags replaces all earlier flags, leaving only the read grant for the
                        // receiving app.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            // Started for a result so the return arrives under FILE_BACKUP.
                            // Exceptions, such as no app being able to handle the intent, show an
                            // alert.
                            startActivityForResult(intent, FILE_BACKUP);
                        } catch (Exception ex) {
                            AppUtils.showAlert(getThisContext(),BackupActivity.this.getString(R.string.db_backup_error)+ ". " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    } else {
                        AppUtils.showToastResId(getThisContext(),R.string.action_backup_local_error);
                        fileStorage.showPermissionDialog(BackupActivity.this);
                    }

                }
            }
        });
        builder.show();
    }


    //************************************************************
    // Restaurar DB
    //************************************************************

    public final void downloadDriveBackup(final AppCompatActivity activity, final String dbfileid){
        Logger.info("downloadDriveAndRestore INICIO se va a descargar el dbfileid="+dbfileid);
        // A spinner that cannot be cancelled blocks the screen until the success or failure
        // listener dismisses it.
        final ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setMessage(getString(R.string.downloading));
        progressBar.setIndeterminate(true);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setCancelable(false);
        progressBar.show();

        String cachePath=activity.getCacheDir().getAbsolutePath();
        // Every Drive download targets the same cache file, data.bak.
        final File backupFile =  new  File (cachePath+ File.separator+ "data.bak");

        Task<FileOutputStream> task= DriveServiceHelper.getInstance().downloadFileTask(dbfileid,backupFile);
        task.addOnSuccessListener(new OnSuccessListener<FileOutputStream>() {
            @Override
            public void onSuccess(FileOutputStream fileOutputStream) {
                Logger.info("downloadDriveAndRestore INICIO se ha descargado OK en "+backupFile);
                BackupManager2 backupManager=new BackupManager2();
                // The name check is relaxed because the downloaded copy is always called data.bak.
                backupManager.setAcceptAnyName(true);
                boolean isRestored=backupManager.restoreFromFile(activity, backupFile);
                // Only a successful restore tells the caller to refresh. A failed one just closes
                // the spinner.
                if(isRestored){
                    setResultRefresh();
                }
                progressBar.dismiss();

            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Logger.error("downloadDriveAndRestore","downloadDriveAndRestore ERROR DESCARGANDO BD! ",exception);
                progressBar.dismiss();
                AppUtils.showToastResId(BackupActivity.this,R.string.err_downloading_db);
            }
        });

    }

    //******************************************************
    // BACKUPs EN DROPBOX
    //******************************************************

    public void downloadDropboxBackup(String dbfile) {
        // The network is checked before the spinner exists, so early returns have nothing to
        // dismiss.
        if(!AppUtils.isNetworkAvailable(this)){
            AppUtils.showToastResId(this,R.string.err_network_needed);
            return;
        }
        PreferencesStore preferencesStore=PreferencesStore.getInstance(this);
        boolean dropboxEnabled=preferencesStore.getBoolean(getString(R.string.dropbox_enabled), false);
        if(!dropboxEnabled) {
            AppUtils.showAlert(this, getString(R.string.dropbox_not_enabled));
            return;
        }
        final ProgressDialog progressBar = new ProgressDialog(this);
        try {
            progressBar.setMessage(getString(R.string.downloading));
            progressBar.setIndeterminate(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCancelable(false);
            progressBar.show();

            final AppCompatActivity activity=this;

            // The destination name is chosen by the lowercased extension. For example, Backup.ZIP
            // ends in zip and becomes data.bak, .cpdb becomes data.cpdb, and anything else becomes
            // novalid.
            String dbfileDst="novalid";
            if(dbfile.toLowerCase().endsWith("zip")) {dbfileDst="data.bak";}
            else if(dbfile.toLowerCase().endsWith("cpdb")) {dbfileDst="data.cpdb";}
            Logger.info("downloadDropbox file_src="+dbfile+" dest="+getCacheDir().getAbsolutePath()+ File.separator+dbfileDst);
            // The download task calls back with either an error or the local path it wrote.
            DropboxDownloadTask.Callback  callback=new DropboxDownloadTask.Callback() {
                @Override
                public void onError(Exception e) {
                    Logger.error("downloadDropbox", "ERROR descargando Dropbox" + e.getMessage(), e);
                    progressBar.dismiss();
                    AppUtils.showToastResId(BackupActivity.this, R.string.err_downloading_db);
                }

                // dbfile here is the local path the task reports, not the Dropbox path passed in.
                @Override
                public void onDownloaded(String dbfile, String source) {
                    File file=new File(dbfile);
                    // When the file is missing the progress dialog is closed and a notice shown.
                    if(!file.exists()){
                        progressBar.dismiss();
                        AppUtils.showToastShort(BackupActivity.this, String.format(BackupActivity.this.getString(R.string.backup_not_found),dbfile));
                    }else {
                        Logger.info("downloadDropbox se ha descargado OK el fichero dbfile=" + dbfile);
                        BackupManager2 backupManager=new BackupManager2();
                        backupManager.setAcceptAnyName(true);
                        boolean isRestored=backupManager.restoreFromFile(activity, file);
                        if(isRestored) {
                            // The cached copy is deleted only after a successful restore. After a
                            // failure it stays in the cache directory.
                            file.delete();
                            setResultRefresh();
                        }
                        progressBar.dismiss();
                    }

                }
            };
            // Downloads with the client from DriveBackupManager into the cache directory under the
            // name chosen above.
            new DropboxDownloadTask( this, DriveBackupManager.getClient(this),dbfile,getCacheDir().getAbsolutePath()+ "/"+dbfileDst,callback).execute();
        } catch (Exception e) {
            // Setup errors are logged and the spinner closed, without a toast.
            AppUtils.logError(Log.ERROR,"downloadDropbox()", e);
            progressBar.dismiss();
        }
    }

    /**
     * cachePath is the filepath argument from confirmRestore and is passed to the helper as the
     * download location. dbfileid is the OneDrive id.
     */
    public final void downloadOneDriveBackup(final AppCompatActivity activity, String cachePath, final String dbfileid){
        Logger.info("downloadOneDriveAndRestore INICIO se va a descargar el dbfileid="+dbfileid);
        final ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setMessage(getString(R.string.downloading));
        progressBar.setIndeterminate(true);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setCancelable(false);
        progressBar.show();


        // On success the helper passes the local File to restoreDownloadedFile. On failure the
        // spinner is closed and the error logged.
        OneDriveHelper.INSTANCE.downloadFile(activity,dbfileid, cachePath, result -> {
            return restoreDownloadedFile(activity, progressBar, result);
        }, result -> {
            progressBar.dismiss();
            return logOneDriveDownloadError((Exception) result);
        });
    }
    private @NonNull Unit restoreDownloadedFile(AppCompatActivity activity, ProgressDialog progressBar, File result) {
        Logger.info("downloadDriveAndRestore INICIO se ha descargado OK en"+result);
        BackupManager2 backupManager=new BackupManager2();
        backupManager.setAcceptAnyName(true);
        // The name check is relaxed here as in the other cloud restores, and the spinner is closed
        // whether or not the restore succeeded.
        boolean isRestored=backupManager.restoreFromFile(activity, result);
        if(isRestored){setResultRefresh();}
        progressBar.dismiss();
        return Unit.INSTANCE;
    }
    private @NonNull Unit loadOneDriveFolder(String dateformat, String result) {
        // Returns Unit at once while listing continues in the background.
        OneDriveHelper.INSTANCE.listFiles(result, listResult -> {
            return addOneDriveItems(dateformat, (ArrayList<FileItem>) listResult);
        }, errorResult -> {
            return logOneDriveListError((Exception) errorResult);
        });
        return Unit.INSTANCE;
    }
    /**
     * Returns Unit so it can serve directly as a lambda result for the Kotlin helper.
     */
    public static @NonNull Unit logOneDriveListError(Exception result) {
        Logger.error("loadOneDriveItems", "loadOneDriveItems folders", result);
        return Unit.INSTANCE;
    }
    /**
     * Also returns Unit, for use in the download failure lambda.
     */
    public static @NonNull Unit logOneDriveDownloadError(Exception result) {
        Logger.error("downloadOneDriveAndRestore", "downloadOneDriveAndRestore ERROR DESCARGANDO BD! ", result);
        return Unit.INSTANCE;
    }
    private @NonNull Unit addOneDriveItems(String dateformat, ArrayList<FileItem> result) {
        // Each file adds one OneDrive entry, and the list is redrawn once after the loop.
        for(FileItem item:result){
            String modifiedTime=item.getModifiedTime();
            String date="";
            // Convierte la fecha UTC de OneDrive al formato y zona horaria locales
            try {
                // Reads OneDrive's timestamp as UTC with milliseconds and shows it in the device
                // time zone. For example, T13:05:00.000Z becomes 15:05 on a device at UTC+2.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat formatter = new SimpleDateFormat(dateformat);
                formatter.setTimeZone(TimeZone.getDefault());
                date = formatter.format(sdf.parse(modifiedTime));
            } catch (ParseException e) {
                // A timestamp in another shape, such as one without milliseconds, fails to parse
                // and leaves the date empty.
                e.printStackTrace();
            }

            synchronized (allItems) {
                // The file name is the file reference and the drive id goes last. confirmRestore
                // receives the two through onItemClick.
                allItems.add(new BackupItem(item.getName(),  date, "OneDrive", item.getName(),item.getDriveId()));
            }

        }
        refreshAdapter();
        return Unit.INSTANCE;
    }




    public final void showChooseDialog() {

        final AppCompatActivity context = getThisContext();
        // Inflated with no parent because it becomes the dialog's content view.
        @SuppressLint("InflateParams") final View view = LayoutInflater.from(context).inflate(R.layout.backup_choice_io_dialog, null);

        final FileStorageHelper fileStorage = new FileStorageHelper();
        // The dialog's restore button runs launchFilePicker.
        AppUtils.buildAlertDialog(context, view, (dialog, which) -> {
            launchFilePicker(fileStorage, dialog, which);
        }, R.string.restore, android.R.drawable.ic_dialog_alert);
    }

    private void launchFilePicker(FileStorageHelper fileStorage, DialogInterface dialog, int which) {
        PreferencesStore preferencesStore=PreferencesStore.getInstance(getThisContext());
        // A stored boolean setting chooses between the system picker for any MIME type, whose Uri
        // returns under RESTOREBACKUP_INTENT, and the helper's own picker activity.
        boolean useFileManager=preferencesStore.getDefaultBoolean(getThisContext(), 7);
        if(useFileManager) {
            Logger.info("se va a llamar a selectPicFromFileManager");
            fileStorage.pickFileWithIntent(this, RESTOREBACKUP_INTENT, "*/*");
        }else{
            fileStorage.startFilePickerActivity(getThisContext(), BackupActivity.this);
        }
    }

    /**
     * Compares in reverse, o2 before o1, so sorting puts the newest backups first. Items whose date
     * does not parse go last.
     */
    public static int compareItems(BackupItem o1, BackupItem o2){
        // Both dates are parsed by DateUtils on every comparison.
        DateUtils dateUtils=new DateUtils();
        Date date2=dateUtils.parseDateTime(o2.date);
        Date date1=dateUtils.parseDateTime(o1.date);
        // Cases: only o1 fails gives 1-0=1, so o1 goes after; only o2 fails gives -1; both fail
        // gives 0, a tie.
        if(date1==null || date2==null) return (date1==null ? 1 : 0) - (date2==null ? 1 : 0);
        // Comparing date2 to date1 reverses the order. A newer o2 gives a positive value, so o2
        // sorts first.
        int compare= date2.compareTo(date1);
        return compare;
    }
    public final void sortItems() {
        // Collections.sort is stable, so tied items keep the order in which they were loaded.
        Comparator<BackupItem>comparator =  (o1, o2) -> BackupActivity.compareItems(o1, o2);
        Collections.sort(allItems, comparator);
    }
    // Ordena las copias por fecha descendente y vuelve a montar el adapter
    public final void refreshAdapter() {
        // Sorts first so the new adapter sees the final order. A new adapter and layout manager
        // are created on every call.
        sortItems();

        adapter = new BackupAdapter(allItems, BackupActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
    /**
     * Types match ignoring case, so Local removes local and Local alike. Removing through the
     * iterator avoids ConcurrentModificationException.
     */
    public final synchronized void removeItemsOfType(String type) {
        for (Iterator<BackupItem> iterator = allItems.iterator(); iterator.hasNext(); ) {
            BackupItem item = iterator.next();
            if(type.equalsIgnoreCase(item.type) ) {
                iterator.remove();
            }
        }
    }


    // Interface Premium
    @Override
    public void onShowPlanPrices() {
        Intent i = new Intent();
        i.putExtra("SHOW_PRICE_PLAN", true);
        // This result replaces any set by setResultRefresh, so it carries forward a refresh from a
        // restore here or from the launching intent.
        i.putExtra("REFRESH", refresh || getIntent().getBooleanExtra("REFRESH", false));
        setResult(RESULT_OK, i);
        // finish delivers the result, and the caller reads SHOW_PRICE_PLAN to show the plans.
        finish();
    }

    @Override
    public void onItemClick(String name, String dbfileid, String grupo, String type) {
        // Both null and the text null are rejected with a file-not-found notice.
        if(dbfileid==null || dbfileid.equalsIgnoreCase("null")) {AppUtils.showInfoAlert(getThisContext(),getThisContext().getString(R.string.err_localfile_notfound)); return;}
        Logger.debug("onItemClick restaurar message="+name+" file="+dbfileid+" driveid="+grupo+ " type="+type);
        // The arguments are reordered: dbfileid becomes confirmRestore's filepath, and grupo
        // becomes its fileid.
        confirmRestore(getThisContext(),name,dbfileid,grupo,type);

    }
    public final void confirmRestoreUri(Context context, Uri uri, String filePath) {
        // The restore runs only when the user confirms.
        DialogInterface.OnClickListener restoreListener = (dialog, which) -> restoreFromUri(context, uri, dialog, which);
        // The display name comes from the Uri, with the path also passed when it is known.
        String arg_name = new FileStorageHelper().getFileNameFromUri(context, uri, filePath);
        String message = context.getString(R.string.confirm_restore_message, arg_name);
        AppUtils.buildDialogWithIcon(context, restoreListener, message, context.getString(android.R.string.dialog_alert_title), android.R.drawable.ic_dialog_alert);
    }
    private void restoreFromUri(Context context, Uri uri, DialogInterface dialog, int which) {
        BackupManager2 backupManager=new BackupManager2();
        // The cast needs an activity as context. Both callers pass getThisContext.
        boolean isRestored=backupManager.restoreFromUri((AppCompatActivity) context,uri);
        if(isRestored){setResultRefresh();}
    }


    /**
     * The restore runs in the confirm listener and depends on type: the cloud types download first
     * and restore later, while any other type restores at once.
     */
    public final void confirmRestore(final AppCompatActivity activity, String name, String filepath, String fileid, String type) {

        // dialog de confirmación
        DialogInterface.OnClickListener RestoreListener =new DialogInterface.OnClickListener()
        {public void onClick(DialogInterface dialog, int which)
        {

            boolean isRestored=false;
            // Types match ignoring case.
            if (type.equalsIgnoreCase("Dropbox")) {
                Logger.info("Se va a restaurar desde  Dropbox dbfile="+name);
                // The Dropbox path is DropboxPaths.PREFIX followed by the item's name.
                String path=DropboxPaths.PREFIX+name;

                ((BackupActivity)activity).downloadDropboxBackup(path);
            } else if (type.equalsIgnoreCase("Drive")) {
                Logger.info("Se va a restaurar desde  Dropbox dbfile="+fileid);
                // Drive restores finish asynchronously and call setResultRefresh themselves, so
                // isRestored stays false on this path.
                if(!StringUtils2.isEmpty(fileid)) {
                    BackupActivity.this.downloadDriveBackup(activity, fileid);
                }else{
                    Logger.warning("Backup desde Drive dbfileid=null");
                }
            } else if (type.equalsIgnoreCase("OneDrive")) {
                Logger.info("Se va a restaurar desde  OneDrive dbfile="+fileid);
                if(!StringUtils2.isEmpty(fileid)) {
                    // Here filepath becomes the download location argument and fileid the OneDrive
                    // id.
                    BackupActivity.this.downloadOneDriveBackup(activity, filepath, fileid);
                }else{
                    Logger.warning("Backup desde OneDrive dbfileid=null");
                }
            } else {
                // Any other type, such as Local or the history types, restores at once from
                // filepath, and its result is checked right below.
                BackupManager2 backupManager=new BackupManager2();
                isRestored=backupManager.restoreFromPath(activity, filepath);
            }
            if(isRestored){
                setResultRefresh();
            }

        }};



        // Creamos y mostramos el AlertDialog
        String text;
        // Drive shows the file name. Other types show filepath, which for Local items is the full
        // path.
        if(type.equalsIgnoreCase("Drive")) {
            text=activity.getString(R.string.confirm_restore_message,name);
        }else {
            text=activity.getString(R.string.confirm_restore_message,filepath);
        }

        AppUtils.buildDialogWithIcon(activity, RestoreListener, text,activity.getString(android.R.string.dialog_alert_title),android.R.drawable.ic_dialog_alert);
    }


    //************************************************************************************
    // ANDROID EVENTS
    //************************************************************************************


    /**
     * Procesa los resultados de los selectores de ficheros para restaurar,
     * de la copia local y del envío de la copia a otra aplicación.
     *
     * @param requestCode El request code de la petición
     * @param resultCode  El result code devuelto (Activity.RESULT_OK, etc)
     * @param resultData  El resultData devuelto
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // The request-code branches are separate if statements. The two restore branches return
        // after showing a confirmation, so super is skipped for them.
        if (requestCode == RESTOREBACKUP_INTENT && resultCode == Activity.RESULT_OK) {

            Logger.info("onActivityResult uri data="+resultData);
            if (resultData != null) {
                Uri uri = resultData.getData();
                Logger.info("onActivityResult uri devuelta="+ uri);
                if (uri!=null) {
                    confirmRestoreUri(getThisContext(),uri,null);
                    return;
                }
            }
        }

        if (requestCode == RESTOREBACKUP_PATH && resultCode == Activity.RESULT_OK) {
            FileStorageHelper fileStorage=new FileStorageHelper();
            // The path is read from the picker result and turned into a file Uri for the
            // confirmation.
            String path = fileStorage.getPathFromIntent(getThisContext(), resultData);
            if (path!=null){
                File file=new File(path);
                Uri uri = Uri.fromFile(file);
                if(uri!=null){
                    confirmRestoreUri(getThisContext(),uri,path);
                    return;
                }
            }
        }
        //Backup Local
        if (requestCode == BACKUP_LOCAL && resultCode == Activity.RESULT_OK) {
            // resultFile stays null unless a backup was written. It decides between the success
            // and error toast below.
            String name = null;
            String resultFile=null;
            Uri   uriFile=null;
            Uri   treeUri=null;
            FileStorageHelper fileStorage = new FileStorageHelper();
            // When isEnabledByDefault is true, the result is a tree Uri and the backup streams
            // into a new document. Otherwise a filesystem path is read and the backup is written
            // there directly.
            if (AppUtils.isEnabledByDefault()) {
                treeUri = resultData.getData();
                Logger.info("onactivityresult directory PATH TO DIR="+treeUri);
                if (treeUri != null) {
                    final String NAME=buildBackupFileName();
                    // Creates a document with the backup name under the chosen tree and returns
                    // its Uri and an open stream. A null result means no backup.
                    ExportResult exportResult=fileStorage.openUriOutputStream(getThisContext(),treeUri,NAME,"application/zip");
                    if(exportResult!=null)
                    {
                        BackupManager2 backupManager2 = new BackupManager2();
                        OutputStream outputStream = exportResult.stream;
                        // The backup is written straight into the document stream.
                        resultFile=backupManager2.writeBackupTo(getThisContext(), outputStream);
                        try {
                            if(outputStream!=null) outputStream.close();
                        } catch (java.io.IOException e) {
                            // A failure while closing counts as a failed backup, since buffered
                            // data may not have been written.
                            resultFile=null;
                        }
                        if (resultFile!=null){
                            uriFile=exportResult.uri;
                            Logger.info("Despu\u00e9s del backaup la URI del fichero es=" + uriFile);
                        } else{Logger.warning("RESULTFILE ES NULL.");}
                    }
                }
            } else {
                String path = fileStorage.getPathFromIntent(getThisContext(), resultData);
                if (path != null) {
                    final String NAME=buildBackupFileName();
                    BackupManager2 backupManager=new BackupManager2();
                    resultFile=backupManager.backupToFolder(getThisContext(), path, NAME);
                    if (resultFile!=null) {
                        uriFile=Uri.fromFile(new File(resultFile));
                    }
                }else{
                    AppUtils.showToastResId(getThisContext(),R.string.db_backup_error);
                    fileStorage.showPermissionDialog(BackupActivity.this);
                }
            }
            // The history name is the readable tree path when a tree was chosen, otherwise the
            // file path that was written.
            if (resultFile != null) {
                if (treeUri!=null){
                    name = fileStorage.getTreeUriPath(treeUri);
                } else {
                    name = resultFile;
                }

                Logger.info("BACKUP onActivityResult result_file=" + resultFile + "  uri_file="+uriFile.toString() +" name="+name);
                if (resultFile.equalsIgnoreCase("OK") )
                {
                        DocumentFile documentFile= DocumentFile.fromSingleUri(getThisContext(),uriFile);
                        name=name+ File.separator +documentFile.getName();
                }
                // Logged as MANUAL with the file's Uri, then history and the local folder are
                // reloaded and the list redrawn.
                AppUtils.logBackupHistory(getThisContext(), name, uriFile.toString(), "MANUAL");
                loadHistory();
                loadLocalFolder();
                refreshAdapter();

                AppUtils.showToastShort(getThisContext(), getThisContext().getString(R.string.db_backup_ok));
            } else {
                AppUtils.showToastResId(getThisContext(), R.string.db_backup_error);
            }
        }

        // Stores the Uri permission carried in this result.
        if (requestCode == 200) {
            FileStorageHelper fileStorage = new FileStorageHelper();
            fileStorage.persistUriPermission(getThisContext(), resultData);
        }
        // Handled whatever resultCode the share target returned.
        if (requestCode == FILE_BACKUP) {
            if (pendingFile != null) {
                // Share targets report no outcome, so the return is logged as a cloud backup under
                // the name set before sharing.
                AppUtils.logBackupHistory(getThisContext(),pendingFile,null, "CLOUD");

                // Only history is reloaded before redrawing, so the new CLOUD entry appears.
                loadHistory();
                refreshAdapter();
                AppUtils.showToastResId(getThisContext(), R.string.db_backup_ok);
            } else {
                AppUtils.showToastResId(getThisContext(), R.string.db_backup_error);
            }
        }
        // Reached for every request except the two restore branches that return early.
        super.onActivityResult(requestCode, resultCode, resultData);

    }

}
