package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tordador.cuadernoprofesor.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
    public static volatile DriveServiceHelper mInstance;
    public final Executor executor = Executors.newSingleThreadExecutor();
    public final Drive driveService;
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
    public final HttpHeaders googleAPIHeaders = new HttpHeaders();
    public final String apiKey;
    public final Context context;
    public String accessToken = null;
    public GoogleSignInAccount account = null;

    /**
     * Persiste el access token de Google Drive en disco.
     * @param accessToken token de acceso Oauth (null para borrarlo)
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // Persistir el ACCESS_TOKEN
        PreferencesStore.getInstance(context).edit().putString("ACCESS_TOKEN", accessToken).apply();
        if (accessToken != null) {
            googleAPIHeaders.setAuthorization("Bearer " + accessToken);
        }
    }

    /**
     * Constructor de una instancia.
     * @param driveService {@link Drive}
     * @param apiKey Api Key de Google Cloud
     * @param context el contexto de la app
     */
    public DriveServiceHelper(Context context, Drive driveService, String apiKey) {
        this.context = context;
        this.driveService = driveService;
        this.apiKey = apiKey;
        this.accessToken = PreferencesStore.getInstance(context).getString("ACCESS_TOKEN", null);
        String packageName = context.getPackageName();
        googleAPIHeaders.set("X-Android-Package", packageName);
        String signatureHash = AppUtils.getSignatureHash(context.getPackageManager(), packageName);
        googleAPIHeaders.set("X-Android-Cert", signatureHash);
        Logger.debug("DriveServiceHelper setting header packageName="+packageName+"  SHA1="+signatureHash);
    }

    /**
     * Establece la instancia de la clase.
     * @param driveServiceHelper instance of {@link DriveServiceHelper}
     */
    public static void setInstance(DriveServiceHelper driveServiceHelper) {
        mInstance = null;
        mInstance = driveServiceHelper;
    }

    /**
     * Devuelve el singleton.
     * @return instancia de la clase
     */
    public static synchronized DriveServiceHelper getInstance() {
        return mInstance;
    }

    /**
     * Crea una carpeta de forma síncrona.
     * @param name nombre de la carpeta
     * @return id de la carpeta creada
     */
    private String createFolder(String name) {
        File metadata = new File()
                .setParents(Collections.singletonList("root"))
                .setMimeType("application/vnd.google-apps.folder")
                .setName(name);
        File googleFile;
        try {
            googleFile = driveService.files().create(metadata).setFields("").setRequestHeaders(googleAPIHeaders).execute();
        } catch (UserRecoverableAuthIOException e2) {
            ((Activity) context).startActivityForResult(
                    e2.getIntent(), 1000);
            return null;
        } catch (IOException e) {
            AppUtils.logError(Log.ERROR, "createFolder subida ERROR googleFile=null", e);
            return null;
        }
        if (googleFile == null) {
            return null;
        }
        Logger.debug("createFolder se ha creado correctamente googleFile=" + googleFile + "" + googleFile.getId()+" name="+googleFile.getName());
        return googleFile.getId();
    }

    /**
     * Borra un fichero de forma síncrona.
     * @param fileId id del fichero
     * @return null
     */
    private Void deleteFile(String fileId) {
        try {
            driveService.files().delete(fileId).setRequestHeaders(googleAPIHeaders).execute();
        } catch (IOException e) {
            Logger.error("Error deleteFile fileid=" + fileId + " mDriveService=" + driveService);
            AppUtils.logError(Log.ERROR, "Error deleteFile fileid=" + fileId + " mDriveService=" + driveService, e);
        }
        return null;
    }

    /**
     * Busca un fichero por su nombre y lo borra.
     */
    private Void deleteFileFromFilename(String filename, final MainActivity.OnCompleteCallback callback) {
        Task queryTask = queryFilesTask();
        if (queryTask == null) {
            Logger.error("deleteFileFromFilename query=null");
            return null;
        }
        queryTask.addOnSuccessListener(new DeleteByNameSuccessListener(this, filename, callback));
        queryTask.addOnFailureListener(new OnQueryFailureListener(this, filename));
        return null;
    }

    /**
     * Descargar el archivo de forma síncrona con ID de archivo y Ruta a guardar
     * @param fileId ID del archivo en Google Drive
     * @param savePath archivo donde copiar el contenido
     * @return el stream de salida, ya cerrado
     */
    private FileOutputStream downloadFile(String fileId, java.io.File savePath) throws IOException {
        Logger.debug("downloadFile TOKEN=" + (accessToken != null ? "***" : null));
        Logger.debug("downloadFile fileid=" + fileId);
        Logger.debug("downloadFile API Key==" + (apiKey != null ? "***" : null));
        FileOutputStream outputStream = new FileOutputStream(savePath);
        driveService
                .files()
                .get(fileId)
                .setRequestHeaders(googleAPIHeaders)
                .setAlt("media") // use Files: get to download the file’s binary content
                .executeAndDownloadTo(outputStream);
        outputStream.flush();
        outputStream.close();
        return outputStream;
    }

    /**
     * Listar las carpetas de la nube que están en el root
     * @return lista de ficheros de Google Drive
     */
    private FileList listAppFolder() {
        FileList files = null;
        try {
            files = driveService.files().list()
                    .setSpaces("drive")
                    .setQ("mimeType='" + "application/vnd.google-apps.folder" + "' and name='TeacherGradebook'")
                    .setRequestHeaders(googleAPIHeaders)
                    .execute();
        } catch (UserRecoverableAuthIOException e2) {
            ((Activity) context).startActivityForResult(
                    e2.getIntent(), 1000);
            return null;
        } catch (IOException ie) {
            Logger.error("Error queryAppFolder ");
            AppUtils.logError(Log.ERROR, "Error queryAppFolder ", ie);
        }
        return files;
    }

    /**
     * Listar los ficheros de las carpetas e la nube que están en "TeacherGradebook"
     * @return lista de ficheros de Google Drive
     */
    private FileList queryFilesByName(boolean withAppProperties) {
        FileList result = null;
        try {
            result = driveService.files().list()
                    .setQ(String.format("name='%s' and mimeType='application/vnd.google-apps.folder'", "TeacherGradebook"))
                    .setFields("files(id)")
                    .setSpaces("drive")
                    .setRequestHeaders(googleAPIHeaders)
                    .execute();
            if (result.getFiles() != null && !result.getFiles().isEmpty()) {
                final String folderId = result.getFiles().get(0).getId();
                result = driveService.files().list()
                        .setQ(String.format("'%s' in parents", folderId))
                        .setFields("files(id, name, appProperties, modifiedTime, trashed)")
                        .setSpaces("drive")
                        .setRequestHeaders(googleAPIHeaders)
                        .execute();
            } else {
                result = null;
            }
        } catch (UserRecoverableAuthIOException e2) {
            ((Activity) context).startActivityForResult(
                    e2.getIntent(), 1000);
            return null;
        } catch (IOException ie) {
            Logger.error("Error queryFiles appproperties="+withAppProperties);
            AppUtils.logError(Log.ERROR, "Error queryFiles appproperties="+withAppProperties, ie);
            return null;
        }
        return result;
    }

    /**
     * Listar todos los ficheros de la nube
     * @return lista de ficheros de Google Drive
     */
    private FileList listAllFiles(boolean withAppProperties) {
        FileList result = null;
        try {
            result = driveService.files().list()
                    .setSpaces("drive")
                    .setRequestHeaders(googleAPIHeaders)
                    .execute();
        } catch (UserRecoverableAuthIOException e2) {
            ((Activity) context).startActivityForResult(
                    e2.getIntent(), 1000);
            return null;
        } catch (IOException ie) {
            Logger.error("Error queryFiles appproperties="+withAppProperties);
            AppUtils.logError(Log.ERROR, "Error queryFiles appproperties="+withAppProperties, ie);
        }
        return result;
    }

    /**
     * Listar ficheros del AppDataFolder.
     */
    private FileList listAppDataFiles() throws IOException {
        return driveService.files().list()
                .setFields("files(id, name, appProperties, modifiedTime)")
                .setSpaces("appDataFolder")
                .setRequestHeaders(googleAPIHeaders)
                .execute();
    }

    /**
     * Actualiza el fichero de forma síncrona.
     * @param localPath ruta del fichero
     * @param fileId id del fichero
     * @return el id del fichero actualizado o null si hubo algún error
     */
    private String updateFile(String localPath, String contentType, String uuid, String fileId) {
        java.io.File fileContent = new java.io.File(localPath);
        FileContent mediaContent = new FileContent(contentType, fileContent);
        File googleFile = new File();
        if (!StringUtils2.isEmpty(uuid)) {
            Map<String, String> appProperties = new HashMap<>();
            appProperties.put("UUID", uuid);
            googleFile.setAppProperties(appProperties);
        }
        try {
            googleFile = driveService.files().update(fileId, googleFile, mediaContent).setRequestHeaders(googleAPIHeaders).execute();
        } catch (IOException ie) {
            ie.printStackTrace();
            AppUtils.logError(Log.ERROR, "updateFile subida ERROR googleFile=null", ie);
            return null;
        }
        if (googleFile == null) {
            Logger.error("updateFile subida ERROR googleFile=null");
            AppUtils.logError(Log.ERROR, "updateFile subida ERROR googleFile=null", new IOException("Null result when requesting file creation."));
            return null;
        }
        // Here get fileID of the file uploaded
        return googleFile.getId();
    }

    /**
     * Listar las carpetas de la nube que están en el root
     * @return tarea con la lista de carpetas
     */
    public Task queryAppFolderTask() {
        Logger.debug("queryAppFolder TOKEN=" + (accessToken != null ? "***" : null));
        return Tasks.call(executor, this::listAppFolder);
    }

    /**
     * Listar los ficheros de la nube.
     * @return tarea con la lista de ficheros
     */
    public Task queryFilesTask() {
        return queryFilesTaskWith(false);
    }

    /**
     * Listar los ficheros de la nube.
     * @param withAppProperties si es true, lista los ficheros de la carpeta "TeacherGradebook" con sus appProperties;
     *                          si es false, lista todos los ficheros
     * @return tarea con la lista de ficheros
     */
    public Task queryFilesTaskWith(final boolean withAppProperties) {
        if (withAppProperties) {
            return Tasks.call(executor, () -> queryFilesByName(withAppProperties));
        } else {
            return Tasks.call(executor, () -> listAllFiles(withAppProperties));
        }
    }

    /**
     * Listar ficheros almacenados en el AppDataFolder.
     */
    public Task listAppDataFilesTask() {
        return Tasks.call(executor, this::listAppDataFiles);
    }

    /**
     * Establece la cuenta de Google.
     */
    public void setAccount(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Actualiza el fichero con Mimetype octet stream de forma asíncrona.
     * @param fileId id del fichero
     * @param localPath ruta del fichero
     * @param uuid  identificador de la versión del fichero subido
     * @return el id del fichero actualizado o null si hubo algún error
     */
    public Task uploadFileOctet(String fileId, String localPath, String uuid) {
        return uploadFileTyped(fileId, localPath, "application/octet-stream", uuid);
    }

    /**
     * Sube el fichero actualizándolo.
     * @param fileId id del fichero
     * @param localPath ruta del fichero
     * @param uuid identificador de la versión del fichero subido
     * @return el id del fichero actualizado o null si hubo algún error
     */
    public Task uploadFileTyped(String fileId, String localPath, String contentType, String uuid) {
        return Tasks.call(executor, () -> updateFile(localPath, contentType, uuid, fileId));
    }

    /**
     * Crea el fichero con Mimetype  octet stream de forma asíncrona.
     * @param localPath ruta del fichero
     * @param targetId carpeta destino
     * @param filename nombre del fichero en Google Drive
     * @param uuid  identificador de la versión del fichero subido
     * @return el id del fichero creado o null si hubo algún error
     */
    public Task uploadFileOctetAsync(String localPath, String targetId, String filename, String uuid) {
        return uploadFileAsync(localPath, targetId, filename, "application/octet-stream", uuid);
    }

    /**
     * Crea el fichero de forma asíncrona.
     * @param localPath ruta del fichero
     * @param targetId carpeta destino
     * @param filename nombre del fichero en Google Drive
     * @param uuid  identificador de la versión del fichero subido
     * @return el id del fichero creado o null si hubo algún error
     */
    public final Task uploadFileAsync(String localPath, String targetId, String filename, String contentType, String uuid) {
        return Tasks.call(executor, () -> uploadFile(uuid, localPath, contentType, targetId, filename));
    }

    /**
     * Crea el fichero de forma síncrona.
     * @param localPath ruta del fichero
     * @param targetId carpeta destino
     * @param filename nombre del fichero a crear
     * @param contentType mimetype del fichero
     * @param uuid identificador del contenido del fichero
     * @return el id del fichero creado o null si hubo algún error
     */
    private String uploadFile(String uuid, String localPath, String contentType, String targetId, String filename) {
        File googleFile;
        try {
            String date = new DateUtils().getNowDateTimeString();
            DateTime raw = new DateTime(Calendar.getInstance().getTime());
            java.io.File fileContent = new java.io.File(localPath);
            Map<String, String> appProperties = new HashMap<>();
            if (!StringUtils2.isEmpty(uuid)) {
                appProperties.put("UUID", uuid);
            }
            appProperties.put("FECHA", date);
            FileContent mediaContent = new FileContent(contentType, fileContent);
            File googleFileMetadata = new File()
                    .setModifiedTime(raw)
                    .setParents(Collections.singletonList(targetId))
                    .setName(filename);
            googleFileMetadata.setAppProperties(appProperties);
            googleFile = driveService.files().create(googleFileMetadata, mediaContent).setRequestHeaders(googleAPIHeaders).execute();
        } catch (IOException ie) {
            ie.printStackTrace();
            Logger.error(ie.getMessage());
            AppUtils.logError(Log.ERROR, "uploadFile subida ERROR googleFile=null", ie);
            return null;
        }
        if (googleFile == null) {
            Logger.debug("uploadFile subida ERROR googleFile=null");
            return null;
        }
        // Here get fileID of the file uploaded
        return googleFile.getId();
    }

    /**
     * Crea una carpeta de forma asíncrona.
     * @param name nombre de la carpeta
     * @return el tarea que deja el ID del fichero creado en result
     */
    public Task createFolderTask(final String name) {
        return Tasks.call(executor, () -> createFolder(name));
    }

    /**
     * Borra un fichero de forma asíncrona.
     * @param fileId id del fichero
     */
    public Task deleteFileTask(final String fileId) {
        Logger.debug("deleteFile se va a borrar  fileid=" + fileId + " TOKEN=" + (accessToken != null ? "***" : null));
        return Tasks.call(executor, () -> deleteFile(fileId));
    }

    /**
     * Borra un fichero por su nombre de forma asíncrona.
     * @param filename nombre del fichero
     */
    public Task deleteFileFromFilenameTask(final String filename, final MainActivity.OnCompleteCallback callback) {
        return Tasks.call(executor, () -> deleteFileFromFilename(filename, callback));
    }

    /**
     * Descargar el archivo de forma asíncrona con ID de archivo y Ruta a guardar
     * @param fileId ID del archivo en Google Drive
     */
    public Task downloadFileTask(final String fileId, final java.io.File outputFile) {
        return Tasks.call(executor, () -> downloadFile(fileId, outputFile));
    }
    /**
     * @return true si el servicio de Google Drive no está inicializado
     */
    public boolean isServiceMissing() {
        return driveService == null;
    }

    /**
     * @return true, si es pertinente mostrar un error al usuario por caducidad la cuenta o su ausencia
     */
    public boolean isAccountExpired() {
        if (account == null) {
            return true;
        } else {
            return account.isExpired();
        }
    }

}
