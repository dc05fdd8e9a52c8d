/*
 * Backs up the app's database from several maintenance entry points, mainly runMaintenanceTasks,
 * which is run on leaving an activity or closing the app. First, if the database is flagged as
 * changed, it asks Android's backup service for a backup. Then, if automatic local backup is on
 * and the chosen schedule is due, it copies the database into the cache and uploads it to Dropbox,
 * Google Drive and OneDrive, each gated by its own preference, and finally copies it to the
 * default folder. State shared between runs lives in PreferencesStore: the rotating slot number
 * (CURRENT_BACKUP_NUM), the time of the last local copy (ULTIMO_BACKUP) and the cached Drive
 * folder id (DRIVE_DIRECTORY_ROOT_KEY). Drive uploads use the cached folder id, or else find or
 * create the folder through DriveFolderQueryListener before uploading.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.tordador.cuadernoprofesor.MainActivity;
import com.chinalwb.are.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;

/**
 * backup tasks para subir la base de datos a discos externos
 *
 */
public class BackupTasks
{
/** contexto de la aplicacion */
public Context context;

/** 
 * constructor
 * @param context -contexto de la aplicacion, suele ser una Activity
 */
public BackupTasks(Context context)
{
    // Used for preferences, resource strings, the database and the cache directory; when
    // AppUtils.isAndroidROrLater() is false, runBackupToDefaultFolder casts it to Activity, so in
    // that case it must be one.
    this.context=context;
}

    /**
     * Entry point for automatic uploads: passes false for show_toast and forwards every other
     * argument unchanged.
     */
    public final void uploadToDropBox2(String d, String file_name, String destFolderName, String zip_name)
    {
        startDropBoxUpload(d, file_name,destFolderName,  zip_name,false);
    }

    /**
     * Exceptions thrown while building or starting the DropboxUploadTask are logged here and not
     * rethrown; the upload's own outcome is handled by that task.
     */
    public final void startDropBoxUpload(String d, String file_name, String dropbox_folder_path ,String dropbox_filename,boolean show_toast)
    {
        Logger.info("uploadToDropBox INICIO");
        try {
            DropboxUploadTask du=new DropboxUploadTask( context, DriveBackupManager.getInstance(context), d, file_name,dropbox_folder_path,dropbox_filename,show_toast);
            du.execute();
        }
        catch(Exception e)
        {
            AppUtils.logError(Log.ERROR,"uploadToDropBox()",e);
        }
    }

    /**
     * sube a one Drive (microsoft) un fichero
     * @param d - el directorio origen en cache antes de subirlo al disco externo
     * @param fileName
     * @param zipName - nombre del fichero destino
     */
    public final void uploadToOneDrive(String d, String fileName, String zipName)
    {
        // createFolder hands the folder id to the success callback, which casts it to String and
        // starts the upload; both lambdas return Unit because they go through Kotlin function
        // types.
        OneDriveHelper.INSTANCE.createFolder(
                (v) -> uploadFileToOneDrive(d,fileName,zipName,(String)v),
                (e)->logOneDriveFolderError((Exception)e)
        );
    }

    /**
     * Returns Unit so it can be used as the failure callback of createFolder.
     */
    public static Unit logOneDriveFolderError(Exception e) {
        AppUtils.logError(Log.ERROR,"uploadToMicrosoftOneDrive Error uploadToMicrosoftOneDrive obteniendo folderId",e);
        return Unit.INSTANCE;
    }

    /**
     * sube el fichero a la carpeta de OneDrive, eligiendo el metodo de subida segun
     * si el fichero ocupa menos de 4 MB o no
     * @param d
     * @param fileName
     * @param zipName
     * @param folderId
     */
    public static Unit uploadFileToOneDrive(String d, String fileName, String zipName, String folderId)
    {
        final File localFile;
        localFile = new File(d, fileName);

        // File.length() gives 0 for a missing file, so a missing cache copy takes the small-file
        // branch.
        long file_size = localFile.length();
        // Integer division truncates to whole MB: 4,194,303 bytes gives 3 and goes to uploadFile,
        // while 4,194,304 bytes gives 4 and goes to uploadFileToFolder.
        long file_size_mb=file_size / (1024*1024);
        if (file_size_mb < 4) {
            OneDriveHelper.INSTANCE.uploadFile(localFile, folderId, zipName,
                    (res) -> logDriveUploadSuccess((String)res),
                    (e) -> logDriveUploadFailure((Exception)e)
            );
        }
        else
        {
            OneDriveHelper.INSTANCE.uploadFileToFolder(folderId,zipName, localFile,
                    (res)->logUploadSuccess((String)res),
                    (e)->logUploadFailure((Exception)e));
        }
        return Unit.INSTANCE;
    }
    /**
     * Result callbacks for the large-file branch; they only log and return Unit to fit the Kotlin
     * callback type.
     */
    public static Unit logUploadFailure(Exception e)
    {
        Logger.info("tareasMantenimientoSalir "+"Error subiendo archivo ="+e);
        return Unit.INSTANCE;
    }
    public static Unit logUploadSuccess(String s)
    {
        Logger.info("tareasMantenimientoSalir "+"Archivo Subido exitosamente id ="+s);
        return Unit.INSTANCE;
    }

    /**
     * Result callbacks for the small-file branch; they only log, with the same messages as the
     * large-file pair.
     */
    public static Unit logDriveUploadFailure(Exception e)
    {
        Logger.info("tareasMantenimientoSalir "+"Error subiendo archivo ="+e);
        return Unit.INSTANCE;
    }
    public static Unit logDriveUploadSuccess(String s)
    {
        Logger.info("tareasMantenimientoSalir "+"Archivo Subido exitosamente id ="+s);
        return Unit.INSTANCE;
    }

    /** recupera cual es  el número actual de autosync
     * @return el numero actual
     */
    public int getCurrentAutosyncNum()
    {
        // Reads CURRENT_AUTOSYNC_NUM, a counter separate from the CURRENT_BACKUP_NUM used by
        // runMaintenanceTasks; it is 0 until advanceAutosyncNum first stores a value.
        int current=PreferencesStore.getInstance(context).getInt("CURRENT_AUTOSYNC_NUM",0);
        return current;
    }
    public int getCurrentBackupNum()
    {
        // Last local backup slot, written only by runBackupToDefaultFolder after a successful
        // copy; it is 0 before the first one.
        int current=PreferencesStore.getInstance(context).getInt("CURRENT_BACKUP_NUM",0);
        return current;
    }

    /** incrementa el número de la próxima copia de autosync
     */
    public void advanceAutosyncNum()
    {
        int current=PreferencesStore.getInstance(context).getInt("CURRENT_AUTOSYNC_NUM",0);
        current++;

        FontScaleParser valueFontParser = new FontScaleParser();
        // Until a number is chosen, the settings' default of 5 copies applies.
        String autobackup_number_str = PreferencesStore.getInstance(context).getString(context.getString(R.string.key_preferences_copias_backup_max_copies), "5");
        int autobackup_number = valueFontParser.parse(autobackup_number_str);
        // Wraps the counter so it cycles 1..max: with max 5, a stored 5 becomes 6 and is reset to
        // 1, and a stored 0 becomes 1.
        if (current > autobackup_number)
            current=1;

        PreferencesStore.getInstance(context).edit().putInt("CURRENT_AUTOSYNC_NUM",current).apply();
    }

    /**
     * avisa al administrador de Backups del dispositivo de que los datos han cambiado
     * para que programe una copia
     *
     */
    public void requestBackup2()
    {
        Logger.info("Dirty=true. Se hace un requestBackup().");
        android.app.backup.BackupManager bm=new android.app.backup.BackupManager(context);
        // dataChanged only tells the system that data changed; the system decides when the backup
        // actually runs.
        bm.dataChanged();
    }

    /**
     * ejecuta tareas de mantenimiento cuando se sale de una actividad o se cierra la aplicacion
     */
    public void runMaintenanceTasks()
    {
        Logger.info("tareasMantenimientoSalir runAll INICIO");

        try
        {
            PreferencesStore pref= PreferencesStore.getInstance(context);
            int current_backup=0;


            try {


                // The flag is cleared only after the request succeeds, so the next exit makes no
                // new request unless data changes again; if requestBackup2 throws, the flag stays
                // set and the rest of the method still runs.
                if (DatabaseHelper.getInstance(context).isChanged()) {
                    requestBackup2();
                    DatabaseHelper.getInstance(context).setChanged(false);
                }
            }
            catch(Exception e)
            {
                AppUtils.logError(Log.ERROR,"tareasmantenimientoSalir requestBackup()",e);
            }
            // Cloud uploads are started only inside this branch, so each of them needs this local
            // preference on as well as its own.
            if (pref.getBoolean(context.getString(R.string.key_automatic_backup_local), false))
            {
                Logger.info("tareasMantenimientoSalir AUTO BACKUP EN LOCAL INICIO");
                FontScaleParser valueFontParser = new FontScaleParser();

                String autobackup_number_str = pref.getString(context.getString(R.string.key_preferences_copias_backup_max_copies), "5");
                int autobackup_number = valueFontParser.parse(autobackup_number_str);

                // Type codes, per the branch comments below: 0 daily, 1 weekly, 2 monthly, 3 on
                // every exit; any other value backs up only when no previous backup exists.
                String autobacup_type_str = pref.getString(context.getString(R.string.key_preferences_copias_backup_type), "0");
                int autobacup_type = valueFontParser.parse(autobacup_type_str);

                int current_num_copia = (getCurrentBackupNum());
                // The next slot is the stored one plus one, wrapped to 1 past the maximum: stored
                // 5 with max 5 gives 1, stored 2 gives 3.
                current_backup = current_num_copia + 1;
                if (current_backup > autobackup_number)
                    current_backup = 1;
                // One name is shared by all targets; the slot and current millis make it differ
                // between runs.
                String zip_name = "auto_" + current_backup + "_" + System.currentTimeMillis() + "_" + "data.bak";
                long ultimo_backup = pref.getLong("ULTIMO_BACKUP", 0);
                Calendar cNow = Calendar.getInstance();
                Calendar cUltima = Calendar.getInstance();
                cUltima.setTime(new Date(ultimo_backup));
                boolean doBackup = false;

                    long diffInMillies = 0;
                // ULTIMO_BACKUP of 0 means no local backup has been recorded yet, so the backup
                // runs at once whatever the type.
                if (ultimo_backup != 0)
                {
                    diffInMillies = (cNow.getTimeInMillis() - cUltima.getTimeInMillis());
                    // Whole days, truncated: a gap of 36 hours gives 1 and a daily backup runs, 23
                    // hours gives 0 and it does not.
                    long diffDays = diffInMillies / (1000 * 60 * 60 * 24);

                    Logger.info("TIPO DE BACKUP=" + autobacup_type);


                    if (autobacup_type==3) // al salir
                    {
                        doBackup=true;
                    }
                    else if (autobacup_type== 0)//diario
                    {
                        if (diffDays >= 1)
                            doBackup = true;
                    }
                    else if (autobacup_type== 1)//semanal
                    {
                        if (diffDays >= 7)
                            doBackup = true;
                    }
                    else if (autobacup_type== 2)//mensual
                    {
                        if ((diffDays) >= 30)
                            doBackup = true;
                    }
                } else
                    doBackup = true;
                // Dropbox, Drive and OneDrive only start uploads; the local copy runs last and is
                // the only step that updates ULTIMO_BACKUP and the slot, so if it fails the whole
                // backup is due again on the next exit.
                if (doBackup) {
                    {
                        runDropboxBackup(zip_name);
                    }

                    runDriveBackup(zip_name);
                    runOneDriveBackup(zip_name);
                    runBackupToDefaultFolder(zip_name, current_backup);
                }
            }
        }
        catch(Exception e) {

            // Any exception in the scheduling or backup steps ends up here and is only logged.
            AppUtils.logError(Log.ERROR, "ERROR tareasMantenimientoSalir()", e);
        }
    }

    /**
     * copia la base de datos a la carpeta por defecto, registra la copia en el historial de backups
     * y guarda la fecha y el número de la última copia automática
     */
    public void runBackupToDefaultFolder(String zip_name, int current_backup)
    {
        Logger.info("tareasMantenimientoSalir runBackupDefaultFolder INICIO");
        BackupManager2 bm=new BackupManager2();
        // A null Uri means the local copy failed; then no history entry, time or slot is recorded.
        Uri selected_uri=bm.backupToDefaultFolder(context,zip_name);

        if (selected_uri != null)
        {
            PreferencesStore pref= PreferencesStore.getInstance(context);
            String default_folder_name=(AppUtils.isAndroidROrLater()?(Environment.DIRECTORY_DOCUMENTS+File.separator+context.getString(R.string.app_name)):AppUtils.getExternalPhotosDir((Activity) context));
            // A backups directory saved in preferences overrides the default; the zip name is
            // appended to build the path used as the history key.
            default_folder_name=pref.getString(context.getResources().getString(R.string.key_preferences_backups_dir),default_folder_name)+"/"+zip_name;

            // Removes any earlier AUTO history row with this exact path, with single quotes
            // doubled for the SQL literal, so the path is not listed twice.
            String sql="DELETE FROM BACKUP_HISTORY WHERE TYPE='AUTO' AND DBFILE='"+default_folder_name.replace("'", "''")+"' ";
            DatabaseHelper.getInstance(context).executeWriteSql(sql);

            Logger.info("AUTO COPIA uri a guardar=" + selected_uri.toString());
            AppUtils.logBackupHistory(context, default_folder_name, selected_uri.toString(),"AUTO");
            Calendar cNow = Calendar.getInstance();
            pref.edit().putLong("ULTIMO_BACKUP", cNow.getTimeInMillis()).apply();
            // Saving the slot only after success means failed copies don't advance the rotation.
            pref.edit().putInt("CURRENT_BACKUP_NUM", current_backup).apply();
        }
    }



    /**
     * copia la base de datos a la carpeta raiz en google drive llamada  "TeacherGradebook"
     * que debe crearse si no existe
     */
    public void runDriveBackup(String zip_name)
    {
        Logger.info("tareasMantenimientoSalir runBackupDrive INICIO");
        // Drive needs its own preference and a DriveServiceHelper instance; without one it returns
        // before making any cache copy.
        if (PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.key_automatic_backup_drive), false)) {
            if (DriveServiceHelper.getInstance() == null) {
                Logger.warning("ERROR tareasMantenimientoSalir() mDriveServiceHelper=NULL");
                return;
            }
            // A null here means no Drive folder id is cached yet, so the folder is looked up or
            // created first.
            String folderid_dest = PreferencesStore.getInstance(context).getString("DRIVE_DIRECTORY_ROOT_KEY", null);

            Logger.info("COMIENZA AUTO BACKUP EN GOOGLE DRIVE folderid_dest=" + folderid_dest + "  fichero=" + zip_name);
            BackupManager2 bm=new BackupManager2();
            // The cache copy always uses the same local name; the name used in Drive is zip_name.
            String src_fullpath=bm.backupToFolder(context,context.getCacheDir().getAbsolutePath(),"drive_data.bak");

            Logger.info("Se ha copiado en cache el fichero "+src_fullpath);
            if (src_fullpath != null) {//copiado a ficheros de la app
                if (folderid_dest == null)  //si no hay directorio root TeacherGradeBook
                    createDriveFolderAndBackup(src_fullpath,zip_name);//después hace el backup
                else {
                    backupToDrive(src_fullpath, folderid_dest,zip_name);
                }
            }
            else
                Logger.warning("tareasMantenimientoSalir Error generando fichero intermedio de backup");
        }
    }

    /**
     * hace la copia a dropbox
     */
    public void runDropboxBackup(String zip_name)
    {
        Logger.info("tareasMantenimientoSalir runBackupDropbox INICIO");
        if (PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.key_automatic_backup), false)) {
            try {
                BackupManager2 bm=new BackupManager2();
                String dropboxdata_local_filename=bm.backupToFolder(context,context.getCacheDir().getAbsolutePath(),"dropbox_data.bak");

                if (dropboxdata_local_filename != null) {
                    Logger.info("Se ha copiado base de datos en cache");
                    // Uploads the cache copy into the Dropbox "backup/" folder under zip_name.
                    uploadToDropBox2(context.getCacheDir().getAbsolutePath(), "dropbox_data.bak", "backup/", zip_name);
                }
                else
                {
                    Logger.warning("Error copiando base de datos en cache. ");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("tareasMantenimientoSalir","tareasMantenimientoSalir Error Dropbox",e);
            }
        }

    }

    /**
     * sube a one Drive (microsoft) el backup
     * @param zip_name
     */
    public void runOneDriveBackup(String zip_name) {
        Logger.info("tareasMantenimientoSalir runBackupMicrosoftOneDrive INICIO");
            if (PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.key_automatic_backup_microsoft), false)) {
                try {
                    BackupManager2 bm=new BackupManager2();
                    String microsoft_one_drivedata_local_filename=bm.backupToFolder(context,context.getCacheDir().getAbsolutePath(),"microsoft_one_drivedata.bak");


                    if (microsoft_one_drivedata_local_filename != null) {
                        Logger.info("Se ha copiado base de datos en cache");

                        // uploadToOneDrive reads the cache copy by directory and name, so both
                        // must match the copy made just above.
                        uploadToOneDrive(context.getCacheDir().getAbsolutePath(), "microsoft_one_drivedata.bak", zip_name);
                    }
                    else
                    {
                        Logger.warning("Error copiando base de datos en cache. ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("tareasMantenimientoSalir","tareasMantenimientoSalir Error Microsoft OneDrive",e);
                }
            }

    }

    /**
     * sube el fichero a google drive; si va bien borra el fichero local y si falla
     * olvida la carpeta de Drive guardada en las preferencias
     */
    public final void uploadBackupToDrive(String src_fullpath, String folderid_dest, String name)
    {
        Logger.info("runBackupToDrive INICIO src_fullpath="+src_fullpath+" zip_name="+name+" folderid_dest="+folderid_dest);
        Task task = DriveServiceHelper.getInstance().uploadFileOctetAsync(src_fullpath, folderid_dest, name, null);
        // With no upload task, nothing is uploaded and the cache copy stays on disk.
        if (task == null)return;
        task.addOnSuccessListener(new OnSuccessListener()
                                  {
                                      @Override
                                      public void onSuccess(Object o)
                                      {
                                          String s=(String)o;
                                          Logger.info("tareasMantenimientoSalir BACKUP BD EN DRIVE OK folderid_dest=" + folderid_dest + " name=" + name + " s=" + s);
                                          File f = new File(src_fullpath);
                                          // The cache copy is removed only after a successful
                                          // upload; the result of delete() is ignored.
                                          f.delete();
                                      }
                                  }
        );

        task.addOnFailureListener(e ->
                {
                    AppUtils.logError(Log.ERROR, "runBackupToDrive Error backup BD en DRIVE. src_fullpath=" + src_fullpath + " dest name=" + name + " folderid_dest=" +folderid_dest+" message="+e.getMessage(),e);
                    // Dropping the cached folder id makes the next Drive backup look up or create
                    // the folder again.
                    PreferencesStore.getInstance(context).edit().remove("DRIVE_DIRECTORY_ROOT_KEY").apply();
                }
        );
    }
    
    /**
     * hace backup hacia google drive del fichero srcFullPath; segun una preferencia sube directamente
     * o borra antes en Drive el fichero con el mismo nombre
     * @param srcFullPath  fichero origen
     * @param folder_id carpeta destino en Drive
     * @param zip_name nombre del fichero destino
     */
    public final void backupToDrive(String srcFullPath, String folder_id,String zip_name)
    {
        Logger.info("backupToDrive INICIO "+zip_name+"  folderid_dest="+folder_id);
        // With the no-delete preference on, the file is uploaded directly; otherwise any Drive
        // file with the same name is deleted first and the upload starts from the deletion's
        // onComplete callback.
        if (PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.key_automatic_backup_drive_no_delete), false)) {
            uploadBackupToDrive(srcFullPath, folder_id, zip_name);
        }
        else
        {
            String zip_name2=zip_name;
            Task deleteTask = DriveServiceHelper.getInstance().deleteFileFromFilenameTask(zip_name2, new MainActivity.OnDeleteCompleteListener() {
                @Override
                public void onComplete() {
                    Logger.info("backupToDrive BORRADO DE FICHERO BD VIEJO COMPLETADO "+zip_name2);
                    uploadBackupToDrive(srcFullPath, folder_id, zip_name);
                }
            });
            // A null delete task only logs a warning and returns without attaching the failure
            // listener.
            if (deleteTask == null) {
                Logger.warning("backupToDrive delete=null");
                return;
            }
            deleteTask.addOnFailureListener(new OnFailureListener() { @Override public void onFailure(Exception ex)
                {
                    AppUtils.logError(Log.ERROR, "backupToDrive deleteFileFromFilename ERROR", ex);
                } });
        }
    }

    /**
     * busca (o crea) la carpeta del google drive, después hace el backup
     * @param src_fullpath
     */
    public final void createDriveFolderAndBackup(String src_fullpath,String zip_name)
    {
        Logger.info("createDriveFolderBackupToDrive INICIO zip_name="+zip_name);
        // The success listener looks for an existing backup folder among the results and creates
        // one if none is found, then continues with backupToDrive.
        Task task = DriveServiceHelper.getInstance().queryAppFolderTask();
        task.addOnSuccessListener(new DriveFolderQueryListener(this,src_fullpath,zip_name));
        task.addOnFailureListener(new OnFailureListener() { @Override public void onFailure(Exception e)
        {
            AppUtils.logError(Log.ERROR, "createDriveFolderBackupToDrive Error createDriveFolderBackupToDrive haciendo queryFolders", e);
        } });
    }
}
