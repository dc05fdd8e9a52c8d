/*
 * Creates and restores backups of the app's database file data.cpdb together with a preferences
 * dump, packed into one zip. A backup first runs a small query to check that the database opens,
 * then zips the database and temp.prefs into the cache, and finally copies the zip to a folder or
 * a content Uri; on Android R and later it also copies the saved file into a Documents entry in
 * MediaStore. A restore copies the chosen Uri to backup.bak in the cache and unzips it there;
 * restoreDatabase then closes the live database, overwrites its file, applies the preferences if
 * allowed and reopens it. If the zip holds no database, the copied file itself is restored as a
 * raw database through the legacy path. Public fields such as context, uriOriginal, source_file,
 * dest_folder and error_message carry state between the methods, so each entry point sets them
 * before the shared steps run.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.tordador.cuadernoprofesor.MainActivity;
import com.chinalwb.are.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Per-operation state lives in instance fields that each entry point overwrites, so one instance
 * should run one backup or restore at a time.
 */
public class BackupManager2 {

    /**
     * Name of the zip file inside the cache directory; backup writes it and restore copies the
     * source onto it.
     */
    public final String default_backup_name="backup.bak";

	public android.content.Context context;
	/**
	 * Holds a user-facing message set by the restore steps. restoreFromUri and restoreSyncFromFile
	 * show it in an alert and then reset it to null.
	 */
	public String error_message=null;
    /**
     * File being restored. The legacy fallback reads its path when the Uri gives neither a display
     * name nor a path.
     */
    public File source_file=null;

    /**
     * When false, restoreLegacy rejects any source whose name does not end with data.cpdb.
     */
    public boolean accept_any_name=false;
    /**
     * When false, restoreDatabase replaces only the database and leaves the preferences alone.
     */
    public boolean sync_prefs=true;
    /**
     * Passed to PreferencesStore.restoreFromFile when the preferences are restored.
     */
    public String prefs_name=null;
    public String backup_filename;

    /**
     * Only backupToFolder checks this flag; writeBackupTo always runs the database probe.
     */
    public boolean skip_db_check=false;

    /**
     * Copies the temporary zip to its final place and deletes the temporary file whether or not
     * the copy worked. It returns the final absolute path, or null after reporting the write
     * error. The error report casts context to Activity and uses dest_folder, so backupToFolder
     * must have set both.
     */
    public final String copyThenDelete(File tempBackupFile, File finalBackupFile) {
        FileStorageHelper hlp=new FileStorageHelper();
        if(!hlp.copyFile(tempBackupFile,finalBackupFile)) {
             hlp.handleWriteError((Activity) context,null,dest_folder);
             tempBackupFile.delete();
             return null;
        }else{
            tempBackupFile.delete();
        }
        return finalBackupFile.getAbsolutePath();
    }


    /**
     * Writes the current preferences to temp.prefs first, so the zip holds a snapshot taken at the
     * same moment as the database file. The zip path is the cache directory path with
     * default_backup_name appended to it, and each call rewrites it.
     */
    public final File createBackupZip(){
        String backup_file=context.getCacheDir().getPath()+default_backup_name;
        File source = context.getDatabasePath("data.cpdb");
        File PART_prefs_file = new File(context.getCacheDir(), "temp.prefs");
        PreferencesStore prefs=PreferencesStore.getInstance(context);
        prefs.saveToFile(PART_prefs_file);
        ZipUtil zip=new ZipUtil();
        zip.compressFiles(new String[]{source.getPath(),PART_prefs_file.getPath()},backup_file);
        // Closes the zip output so the archive is complete before it is opened for copying.
        zip.closeZipOutput();
        File backFile=new File(backup_file);
        return backFile;
    }

    /**
     * Asks FileStorageHelper to create backup_filename as application/zip under the location. If
     * no stream comes back, it backs up to the external photos directory instead and returns that
     * file's Uri, or null. Otherwise it returns the document Uri only when writeBackupTo returned
     * "OK" and closing the stream did not throw.
     */
    public Uri backupToUri(Context context,Uri location,String backup_filename) {
        Logger.debug("doBackup uri_dest=" + location);
        FileStorageHelper fhelper=new FileStorageHelper();
        ExportResult outputStreamAN = fhelper.openUriOutputStream(context,location,backup_filename,"application/zip");
        Logger.debug("doBackup URIOutputStream=" + outputStreamAN);
        if (outputStreamAN == null) {
            Logger.error("No se ha podido hacer backup en directorio de usuario URIOutputStream=NULL");
            // context must be an Activity here, because of the cast.
            String fileName=backupToFolder(context, AppUtils.getExternalPhotosDir((Activity) context),backup_filename);
            if(fileName==null){
                return null;
            }else{
                return Uri.fromFile(new File(fileName));
            }
        }else{
            String r= writeBackupTo(context,outputStreamAN.stream);
            try {
                if(outputStreamAN.stream!=null) outputStreamAN.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                r=null;
            }
            return r!=null?outputStreamAN.uri:null;
        }
    }

    /**
     * Returns the marker "OK" on success and null on any failure. It leaves outputStream open, so
     * the caller has to close it, as backupToUri does.
     */
    public String writeBackupTo(Context context,OutputStream outputStream){

        this.context=context;
        if(outputStream==null){
            return null;
        }
        try {
            // This only checks that a query on GROUPS runs; whether the row exists is ignored,
            // because the result of moveToFirst is discarded. Any exception stops the backup
            // before the zip is built.
            String vquery="SELECT ID FROM GROUPS WHERE ID=0";
            Cursor c=DatabaseHelper.getInstance(context).query(vquery);
            c.moveToFirst();
            c.close();
        }catch(Exception ex){
            Logger.error("onStop", "ERROR haciendo copia en CACHE. BD posiblemente corrupta. "+ex.getMessage(),ex);
            return null;
        }
        File backFile=createBackupZip();
        try {
            FileInputStream f=new FileInputStream(backFile);
            FileStorageHelper hlp=new FileStorageHelper();
            hlp.copyStream(f,outputStream);
            return "OK";
        }catch(FileNotFoundException ex){
            ex.printStackTrace();
            Logger.error(ex.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("ERROR", e.getMessage(),e);
            return null;
        }
    }

    /**
     * Set by backupToFolder and read by copyThenDelete when it reports a failed copy.
     */
    public String dest_folder;

    /**
     * Returns the absolute path of folder/backup_filename, or null if folder or name is null, the
     * database probe fails, the directory cannot be created or the copy fails.
     */
    public String backupToFolder(Context context,String folder,String backup_filename){


        this.dest_folder=folder;
        this.backup_filename=backup_filename;
        this.context=context;
        // The error and source fields are cleared before the null checks, so even an early null
        // return leaves them reset.
        error_message=null;
        source_file=null;
        if (folder==null) return null;
        if (backup_filename==null) return null;

        if (!skip_db_check) {
            try {
                String vquery = "SELECT ID FROM GROUPS WHERE ID=0";
                Cursor c = DatabaseHelper.getInstance(context).query(vquery);
                c.moveToFirst();
                c.close();
            } catch (Exception ex) {
                Logger.error("onStop", "ERROR haciendo copia en CACHE. BD posiblemente corrupta. " + ex.getMessage(), ex);
                return null;
            }
        }

        // Creates the missing parent directories, so a nested folder path that does not exist yet
        // still works.
        File dest_dir = new File(dest_folder);
        if(!dest_dir.exists()) {
            if (!dest_dir.mkdirs()) {
                Logger.error("No se ha podido crear el directorio destino");
                return null;
            }
        }
        File backFile= createBackupZip();
        File finalFile=new File(dest_folder,backup_filename);
        String result=copyThenDelete(backFile,finalFile);
        return result;
    }



    /**
     * Same as backupToFolder with the app's cache directory as the destination.
     */
    public String backupToCache(Context context,String backup_filename){
        return backupToFolder(context,context.getCacheDir().getAbsolutePath(),backup_filename);
    }


    /**
     * If the preference PREFERENCES_BACKUP_URI_DEST holds a Uri, the backup goes there through
     * backupToUri. Otherwise it is written to the preferred folder, which defaults to the external
     * photos directory. Below Android R the saved file's Uri is returned; from R on, the content
     * Uri of a new Documents entry is returned instead.
     */
    public Uri backupToDefaultFolder(Context context,String backup_filename) {
           PreferencesStore prefs=PreferencesStore.getInstance(context);
           String preferencespath=prefs.getString(context.getString(R.string.PREFERENCES_BACKUP_DEST_FOLDER), AppUtils.getExternalPhotosDir((Activity)context));
           String uri_dest=prefs.getString("PREFERENCES_BACKUP_URI_DEST", null);
           Logger.debug("doBackupOnDefaultFolder dest_folder="+preferencespath+"  dest_uri="+ uri_dest+" backup_filename="+backup_filename);
               if (uri_dest==null) {
                   Uri r=null;
                   String fileName=backupToFolder(context,preferencespath, backup_filename);
                   if(fileName==null){
                       return null;
                   }else{
                       File fsaved=new File(fileName);
                       Uri uri_fsaved=Uri.fromFile(new File(fileName));

                       Logger.debug("doBackupOnDefaultFolder fichero guardado="+fileName+" EXISTE="+fsaved.exists()+"  URI string="+uri_fsaved);
                           if(AppUtils.isAndroidROrLater()){

                               // The app name becomes the subfolder under Documents, giving a
                               // relative path of Documents/<app name>.
                               String root = context.getString(R.string.app_name);

                               ContentResolver resolver = context.getContentResolver();
                               ContentValues cv = new ContentValues();
                               cv.put(MediaStore.MediaColumns.DISPLAY_NAME, backup_filename);
                               cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                               cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/"+root);
                               // If insert returns null, nothing is copied into MediaStore and the
                               // method returns null, although the file in the folder has already
                               // been saved.
                               Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), cv);

                               if(uri!=null && uri_fsaved!=null) {

                                   //Ahora leer el fichero temporal y copiarlo
                                   try {
                                        OutputStream outputStream = resolver.openOutputStream(uri);
                                        //Leemos bytes con inputStream
                                        if(outputStream!=null){
                                            // Reads the whole saved zip into memory and writes it
                                            // to the MediaStore entry in a single call. An
                                            // IOException is only printed, and r still takes the
                                            // inserted Uri.
                                            byte[] bytes=readUriBytes(context,uri_fsaved);
                                            if (bytes != null) {
                                                outputStream.write(bytes);
                                                //Cerramos stream
                                                outputStream.close();
                                            }
                                        }
                                   } catch (IOException e) {
                                       e.printStackTrace();
                                   }
                               }
                               r=uri;
                           }else{
                               r=uri_fsaved;
                           }
                   }
                 return r;
               } else {
                   return backupToUri(context, Uri.parse(uri_dest),backup_filename);
               }

            }

    /**
     * Reads the Uri through the ContentResolver in chunks of 1024 bytes into a growing buffer. It
     * returns the full contents, or null if no stream could be opened or a read failed.
     */
    public byte[] readUriBytes(Context context, Uri uri) {
        InputStream inputStream = null;
        byte[] bytes = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

                bytes = byteArrayOutputStream.toByteArray();
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }


    /**
     * Source that restoreBackupFiles copies into the cache. Every restore entry point sets it
     * first.
     */
    public Uri uriOriginal=null;
    /**
     * Restaurar GUI
     */
    public boolean restoreFromUri(Activity context, Uri uri) {
        // source_file is not reset here, so a file set by restoreFromFile is still there for the
        // legacy name lookup.
        this.uriOriginal=uri;
        this.context=context;
        error_message=null;
        Logger.debug("restore: se va a restaurar la uri getpath="+uri.getPath()+"  file="+ source_file);
        try {
            boolean b=restoreBackupFiles();

            if(b) {
                AppUtils.showToastResId(context,R.string.backup_restore_ok);
                Logger.debug("restore() se hace recreate");
                // The REFRESH extra and recreate make the activity rebuild its screens from the
                // restored database.
                context.getIntent().putExtra("REFRESH",true);
                context.recreate();
            }else{
                AppUtils.showToastResId(context,R.string.restore_failed);
                if(error_message!=null){
                    AppUtils.showAlert(context,error_message);
                    error_message=null;
                }
            }
            return b;
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("restore","ERRROR restore"+ex.getMessage(),ex);
        }
        return false;
    }

    public boolean restoreFromFile(Activity context, File f){
        // Set before delegating so that the legacy fallback can take the name from this file's
        // path.
        this.source_file=f;
        return restoreFromUri(context, Uri.fromFile(f));
    }

    public  boolean restoreFromPath(Activity context,String filepath) {
        Logger.debug("restore: va a restaurar filepath=" + filepath);
        if(filepath==null) {
            AppUtils.showToastResId(context,R.string.restore_failed);
            return false;
        }

        FileStorageHelper hlp=new FileStorageHelper();
        //Copiamos el fichero del URI a un temporal
        Uri uri=Uri.parse(filepath);
        InputStream in=hlp.openUriInputStream(context,uri);
        File temp=new File(hlp.getCacheDirPath(context),"temp.zip");
        boolean inputstreamOK=hlp.writeStreamToFile(in,temp);
        //Ahora hacemos el restore igual pero con el ZIP LOCAL que es temp
        if(inputstreamOK){
            return restoreFromFile(context,temp);
        }else{
            Logger.error("restore: error restaurando "+filepath+" . temp="+temp.getAbsolutePath()+"  Temp exists="+temp.exists()+" INTENTEMMOS LEGACY");
            File fichero;
            if(uri.getPath()!=null)
                fichero=new File(uri.getPath());
            else
                fichero=new File(filepath.replace("file://",""));
            if(!fichero.exists()) {

                // Used only when the direct path does not exist; the restore fails with a toast if
                // this path does not exist either.
                fichero=new File(hlp.getRealPathFromUri(context,uri));
                if(fichero.exists()){
                    boolean res=restoreFromFile(context,fichero);
                    return res;
                }else{
                    Logger.debug("NO EXISTE fichero " + fichero);
                    AppUtils.showToastResId(context,R.string.restore_failed);
                    return false;
                }
            }else{
                boolean res=restoreFromFile(context,fichero);
                return res;
            }
        }
    }


    /**
     * Se le pasa la RUTA NORMAL del fichero
     */
    public boolean restoreBeforeMigration(Context context,String backup_file) {
        // Takes a plain filesystem path and gives no toast or alert; the outcome is only logged
        // and returned.
        this.context=context;
        source_file=new File(backup_file);
        if(!source_file.exists()){
            Logger.error("restore backup antes de migrar ERROR. No existe fichero "+backup_file);
            return false;
        }
        Uri uri=Uri.fromFile(source_file);
        uriOriginal=uri;
        try {
            boolean b=restoreBackupFiles();
            if(b){
                Logger.debug("restore backup antes de migrar OK");
            }else{
                Logger.error("restore backup antes de migrar ERROR");
            }
            return b;
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("restore","ERRROR restore backup antes de migrar "+ex.getMessage(),ex);
        }
        return false;
    }

	/**
	 * Requires context and uriOriginal to be set. It returns false with error_message set when the
	 * copy or the unzip fails, and exceptions are turned into error_message with a false result.
	 */
	public final boolean restoreBackupFiles()   {

        String backup_file=context.getCacheDir().getPath()+File.separator+ default_backup_name;

        error_message=null;
        try {
            //-----------------------------
            //1.- Copiamos el URI original al fichero backup.bak dentro de CACHE
            //-----------------------------

            //Borramos el fichero destino aunque no exista
            new File(backup_file).delete();

            FileStorageHelper hlp=new FileStorageHelper();

            // The source is copied before anything is extracted, so a Uri that cannot be read
            // stops the restore before the live database is touched.
            boolean ok_backup= hlp.copyUriToFile(context,uriOriginal, backup_file);
            if(!ok_backup){
                error_message=context.getString(R.string.backup_error_copy_original);
                return false;
            }else{
                Logger.debug("doRestoration URI original copiada a la cache OK dest="+backup_file);
            }

            //-----------------------------
            //2.- Borramos los ficheros data.cpdb y temp.prefs de CACHE antes del UNZIP
            //-----------------------------
            File db_dest=new File(context.getCacheDir().getPath()+File.separator+"data.cpdb");
            File partprefs=new File(context.getCacheDir().getPath()+File.separator+"temp.prefs");
            if(db_dest.exists()) db_dest.delete();
            if(partprefs.exists()) partprefs.delete();

            //-----------------------------
            //3.- Hacemos el UNZIP
            //-----------------------------
            Logger.debug("Se va a hacer UNZIP de " + backup_file);

            ZipUtil zip=new ZipUtil();
            //El resultado se descomprime en el directorio CACHE
            boolean ok_unzip=zip.extractZip(context.getCacheDir().getPath(),default_backup_name);

            if(!ok_unzip) {
                Logger.error("ERROR UNZIP. NO SE HA PODIDO LEER.");
                error_message=context.getString(R.string.unzip_error_read_file);
                return false;
            }else{
                Logger.debug("UNZIP HECHO");
            }

            File origen = new File(context.getCacheDir().getPath()+File.separator+"data.cpdb");
            File prefsfile = new File(context.getCacheDir().getPath()+File.separator+"temp.prefs");

            //-----------------------------
            //4.- Hacemos la acción de restaurar tras hacer el Unzip o legacy
            //-----------------------------
            if(origen.exists()) {
                Logger.debug("Se va a hacer el  restaurarBackup");
                boolean restoreOK=restoreDatabase(origen,prefsfile);
                // The extracted files are removed whether the restore succeeded or not.
                if(origen.exists()) origen.delete();
                if(prefsfile.exists()) prefsfile.delete();
                return restoreOK;
            }else{
                Logger.error("EL fichero DB a restaurar no existe despúes del UNZIP. "+ origen.getAbsolutePath());
                Logger.debug("ERROR UNZIP. INTENTAMOS RESTAURACIÓN LEGACY.");
                // The name used to validate a legacy restore is the content display name, else the
                // Uri path. source_file is read only when uriOriginal is not null and its path is
                // null.
                String filename=hlp.getFileNameFromUri(context,uriOriginal,null);
                if(filename==null && uriOriginal!=null){
                    filename=uriOriginal.getPath();
                    if(filename==null && source_file!=null){
                        filename=source_file.getPath();
                    }
                }
                // The raw copied file backup.bak is restored as the database itself. For example,
                // a picked bare file named data.cpdb yields no extracted database, passes the name
                // check, and is copied over the live database.
                boolean ok_legacy=restoreLegacy(backup_file,filename);
                return ok_legacy;
            }
        }catch(Exception ex){
            Logger.error("doRestoration","ERROR "+ex.getMessage(),ex);
            error_message=ex.getMessage();
        }
        return false;
    }

    /**
     * Works like restoreFromUri, but refreshes the MainActivity in place and selects section 1
     * instead of recreating it.
     */
    public boolean restoreSyncFromFile(MainActivity context, String path) {

        uriOriginal= Uri.fromFile(new File(path));
        this.context=context;
        error_message=null;
        try {
            boolean b=restoreBackupFiles();
            if(b){
                AppUtils.showToastResId(context,R.string.sync_office_copyfile_ok);
                context.refreshData(true);
                context.selectSection(1,false);
            }else{
                AppUtils.showToastResId(context,R.string.sync_office_copyfile_error);
                if(error_message!=null){
                    AppUtils.showAlert(context,error_message);
                    error_message=null;
                }
            }
            return b;
        }catch(Exception ex){
            ex.printStackTrace();
            Logger.error("restoreSync","ERRROR restoreSync"+ex.getMessage(),ex);
        }
        return  false;
    }

    public void setPrefsName(String commonprefs) {
       this.prefs_name=commonprefs;
    }
    public void setSkipDbCheck(boolean b) {
        this.skip_db_check=b;
    }

    /**
     * An empty dbfile returns false. A null original_name skips the name check, so the file is
     * restored without validation.
     */
    public final boolean restoreLegacy(String dbfile,String original_name){
        Logger.debug("doRestoreBackupLegacy dbfile="+dbfile+" original_name="+original_name);

        boolean noexiste=StringUtils2.isEmpty(dbfile);
        if(!noexiste){

            // For example, a source named notes.zip is rejected with an alert unless
            // accept_any_name is true.
            if(null!=original_name && !original_name.endsWith("data.cpdb") && !accept_any_name){
                AppUtils.logError(Log.ERROR, "Fichero a restaurar no válido: "+original_name,new Exception("FICHERO RESTAURAR NO VALIDO"));
                AppUtils.showAlert(context, context.getString(R.string.invalid_file_error));
                return false;
            }
            return restoreDatabase(new File(dbfile),null);
        }
        return false;
    }

    //En los backups el fichero DB se llama data.cpdb
    public final boolean restoreDatabase(File origen, File partprefsfile){
        // Overwrites the live database file with origen, and applies the preferences only when
        // partprefsfile exists and sync_prefs is true. The legacy path passes null, which restores
        // the database alone.
        File destino = context.getDatabasePath("data.cpdb");
        Logger.debug("restaurarBackup se va a copiar " + origen + " a BD destino " + destino+ " y prefs="+partprefsfile);
        try {
            // The open connection is closed before its file is overwritten. reopen is then called
            // after both a failed copy and a successful one.
            DatabaseHelper.getInstance(context).getDatabase().close();
            if (origen. exists()) {
                FileStorageHelper hlp=new FileStorageHelper();
                Logger.debug("restaurarBackup fichero origen EXISTE. " + origen);
                if(!hlp.copyFile(origen,destino)) {
                    Logger.error("restaurarBackup error copyFile al copiar BD a su directorio. ");
                    DatabaseHelper.reopen(context);
                    return false;
                }else {
                    Logger.debug("restaurarBackup copyFile copiado BD a su directorio OK. ");
                }
                if(null!=partprefsfile && partprefsfile.exists() && sync_prefs) {
                    PreferencesStore prefs=PreferencesStore.getInstance(context);
                    // Logs the cloud sync flag before and after the restore, so a change in that
                    // preference shows up in the log.
                    Logger.debug("SYN PREFS ANTES = "+PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.cloud_sync_enabled),false));
                    prefs.restoreFromFile(partprefsfile,prefs_name );
                    Logger.debug("SYN PREFS DESPUES = "+PreferencesStore.getInstance(context).getBoolean(context.getString(R.string.cloud_sync_enabled),false));
                }
                DatabaseHelper.reopen(context);
                return true;
            } else {
                Logger.error("No existe BD UNZIP para restaurar " + origen);
                error_message = context.getString(R.string.backup_error_copy_origen);
                return false;
            }
        }catch(Exception ex){
            // An exception leaves its message in error_message, which the callers show to the
            // user.
            error_message=ex.getMessage();
            Logger.error("BACKUPMANAGER","restaurarBackup ERROR "+ex.getMessage(),ex);
            AppUtils.logError(Log.ERROR, "Error restaurarBackup(). src_dir="+origen+" name="+backup_filename+" prefs_name="+partprefsfile,ex);
        }
        return false;
    }

    public void setAcceptAnyName(boolean b){
        accept_any_name=b;
    }

    public void setSyncPrefs(boolean b) {
           sync_prefs=b;
    }

}
