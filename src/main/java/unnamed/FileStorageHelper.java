/*
 * Copies bytes between files, streams and content Uris, opens new documents inside picked folders
 * for writing, and starts the system pickers whose answers come back through request codes or
 * launchers. Copy failures are logged and reported as false or null instead of thrown; only
 * copyStream and openWritableStream pass IOException on. Uri helpers read file Uris directly as
 * paths and query the content resolver for others. The picker starters only fire intents: the
 * matching readers must be called from the caller's result handler with the returned Intent. Holds
 * no state.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import com.tordador.cuadernoprofesor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and document (Uri) copies used by backups and exports.
 */
public class FileStorageHelper {

    public boolean copyFile(File source, File dest) {
        // Both streams are closed by try-with-resources. dest is created or truncated. A missing
        // source throws FileNotFoundException, an IOException, so it gives false.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Logger.error("copyFile", source + " -> " + dest, e);
            return false;
        }
    }

    public void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1. It closes neither stream, which stay the
        // caller's to close.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The flush makes buffered outputs hand on every byte before the caller closes or reads
        // the target.
        out.flush();
    }

    public boolean writeStreamToFile(InputStream in, File dest) {
        // A null input is what openUriInputStream returns on failure, so a failed open gives false
        // without creating dest.
        if (in == null) {
            return false;
        }
        // Listing in as a resource means this method closes the caller's stream, even on failure.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            copyStream(input, out);
            return true;
        } catch (IOException e) {
            Logger.error("writeStreamToFile", String.valueOf(dest), e);
            return false;
        }
    }

    public boolean copyUriToFile(Context context, Uri uri, String destPath) {
        return writeStreamToFile(openUriInputStream(context, uri), new File(destPath));
    }

    public InputStream openUriInputStream(Context context, Uri uri) {
        try {
            // Any exception, such as a missing document or a revoked permission, is logged and
            // turned into null, which writeStreamToFile turns into false.
            return context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Logger.error("openUriInputStream", String.valueOf(uri), e);
            return null;
        }
    }

    /**
     * Creates the named document inside the folder Uri (a tree Uri, or a file Uri of a directory)
     * and opens it for writing; null when either step fails.
     */
    public ExportResult openUriOutputStream(Context context, Uri folder, String name, String mimeType) {
        try {
            // A file Uri is wrapped as the directory itself; any other Uri is treated as a
            // document tree.
            DocumentFile dir = ContentResolver.SCHEME_FILE.equals(folder.getScheme())
                    ? DocumentFile.fromFile(new File(folder.getPath()))
                    : DocumentFile.fromTreeUri(context, folder);
            DocumentFile file = dir == null ? null : dir.createFile(mimeType, name);
            if (file == null) {
                return null;
            }
            // The caller must close the returned stream; the Uri is returned so the new document
            // can be opened or shared later.
            OutputStream stream = context.getContentResolver().openOutputStream(file.getUri());
            return stream == null ? null : new ExportResult(stream, file.getUri());
        } catch (Exception e) {
            Logger.error("openUriOutputStream", folder + " " + name, e);
            return null;
        }
    }

    public String getCacheDirPath(Context context) {
        // Files here belong to the app's cache, which the system may clear.
        return context.getCacheDir().getPath();
    }

    public String getRealPathFromUri(Context context, Uri uri) {
        // File Uris already carry the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The _data column is asked for. A null cursor is allowed by try-with-resources and simply
        // skips the branch.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Logger.error("getRealPathFromUri", String.valueOf(uri), e);
        }
        // When no _data value is found, a content Uri's path part comes back, which need not be a
        // real file system path.
        return uri.getPath();
    }

    /**
     * The display name of the document, or fallback when the Uri has none.
     */
    public String getFileNameFromUri(Context context, Uri uri, String fallback) {
        // A null uri gives fallback without any query.
        if (uri == null) {
            return fallback;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // For a file Uri, the name is the last path segment.
            return new File(uri.getPath()).getName();
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Logger.error("getFileNameFromUri", String.valueOf(uri), e);
        }
        return fallback;
    }

    public void handleWriteError(Activity activity, Exception e, String folder) {
        Logger.error("handleWriteError", String.valueOf(folder), e);
        // The alert names the folder through error_write_folder.
        AppUtils.showAlert(activity, activity.getString(R.string.error_write_folder, folder));
    }

    /**
     * Picks a file whose path is read with getPathFromIntent; the result comes back under 100.
     */
    public void startFilePickerActivity(Context context, Activity activity) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        // Any type is accepted. 100 is also FOLDER_PICKER_REQUEST, so a screen that uses both
        // pickers cannot tell their results apart by request code.
        intent.setType("*/*");
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Picks a folder (a document tree); the result comes back under requestCode.
     */
    public void startFilePickerForResult(Context context, Activity activity, int requestCode) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets persistUriPermission keep the grant after the result arrives.
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The file path of a picker's result, or null when it holds none.
     */
    public String getPathFromIntent(Context context, android.content.Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return getRealPathFromUri(context, data.getData());
    }

    /**
     * Opens the system's document picker for a file of mimeType; the result comes back under
     * requestCode.
     */
    public void startFilePickerActivityForResult(Activity activity, int requestCode, String mimeType) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The name of the picked file: the document's name when uri is given, else the last part of
     * path; null when neither is given.
     */
    public String getFileName(Context context, Uri uri, String path) {
        // With uri null and path ending in report.csv, the result is "report.csv". With a uri, its
        // display name wins, and the path's name is used only when the query finds none.
        String fallback = path == null ? null : new File(path).getName();
        return getFileNameFromUri(context, uri, fallback);
    }

    /**
     * The folder path of a folder picker's result (asDocumentTree: the path a document tree
     * stands for), or null when it holds none.
     */
    public String getPathFilePickerData2(Context context, android.content.Intent data, boolean asDocumentTree) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // A tree Uri is turned into the Uri of its root document, so the _data query targets a
        // document; other Uris are queried as they are.
        if (asDocumentTree && android.provider.DocumentsContract.isTreeUri(uri)) {
            uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(uri, android.provider.DocumentsContract.getTreeDocumentId(uri));
        }
        return getRealPathFromUri(context, uri);
    }

    /**
     * Copies the image at uri into the app's photos folder as name; its path there, or null when
     * the copy fails.
     */
    public String saveImageFromUri(Context context, Uri uri, String name) {
        File dir = new File(AppUtils.getDefaultPhotosDirectory(context));
        // The photos folder is created when missing; null when that fails.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File dest = new File(dir, name);
        // Returns the absolute path of the copy.
        return writeStreamToFile(openUriInputStream(context, uri), dest) ? dest.getAbsolutePath() : null;
    }

    /**
     * Keeps read and write access to the document or folder the picker returned in data across
     * restarts.
     */
    public void persistUriPermission(Activity activity, android.content.Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (uri != null) {
            // Needs a result from a picker started with the persistable grant flag, such as the
            // folder pickers here; otherwise the platform throws SecurityException, which is not
            // caught here.
            activity.getContentResolver().takePersistableUriPermission(uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Opens the system's folder picker; its answer goes to fragment's onActivityResult with
     * requestCode.
     */
    public void startFilePickerFromFragmentForResult(Activity activity, androidx.fragment.app.Fragment fragment, int requestCode) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Starting from the fragment makes the result arrive in the fragment's onActivityResult,
        // not only the activity's.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The folder picker for the backups folder (request 100).
     */
    public void startFilePickerFragment(Activity activity, androidx.fragment.app.Fragment fragment) {
        // 100 is FOLDER_PICKER_REQUEST.
        startFilePickerFromFragmentForResult(activity, fragment, 100);
    }


    /**
     * The file system path of a folder picked as a tree URI on the device's shared storage
     * ("primary:Folder"), or null for other volumes.
     */
    public String getTreeUriPath(Uri treeUri) {
        if (ContentResolver.SCHEME_FILE.equals(treeUri.getScheme())) {
            // File Uris already carry the path.
            return treeUri.getPath();
        }
        String documentId = getTreeDocumentPath(treeUri);
        if (documentId == null || !documentId.startsWith("primary:")) {
            return null;
        }
        // The document id "primary:Documents/Backups" gives Documents/Backups under the external
        // storage root; "primary:" alone gives the root itself. Ids of other volumes return null
        // above.
        String folder = documentId.substring("primary:".length());
        File root = android.os.Environment.getExternalStorageDirectory();
        return folder.isEmpty() ? root.getAbsolutePath() : new File(root, folder).getAbsolutePath();
    }

    /**
     * The document id of a tree URI (volume:path).
     */
    public String getTreeDocumentPath(Uri treeUri) {
        try {
            // A Uri that is not a tree makes getTreeDocumentId throw; that becomes null here.
            return android.provider.DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isWritableFolder(String path) {
        File folder = new File(path);
        // A missing path fails isDirectory, so it gives false.
        return folder.isDirectory() && folder.canWrite();
    }

    /**
     * Before Android 10 the backup folders need the storage permission: asks for it when missing.
     */
    public void showPermissionDialog(Activity activity) {
        // Q is Android 10; from that version on nothing is asked. The answer reaches
        // onRequestPermissionsResult under request code 200.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q
                && androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
    }

    /**
     * Opens the system's document picker for a file of mimeType; the result comes back under
     * requestCode.
     */
    public void pickFileWithIntent(Activity activity, int requestCode, String mimeType) {
        // Starts the same request as startFilePickerActivityForResult.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        activity.startActivityForResult(intent, requestCode);
    }


    /** Lets the user pick a picture; the result comes back to fragment as requestCode. */
    public void startFilePickerFragmentForResult(Activity activity, androidx.fragment.app.Fragment fragment, int requestCode) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        // Only images can be picked.
        intent.setType("image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    /** The file path of the document a picker returned, or null when it returned none. */
    public String getPathFromResult(Activity activity, android.content.Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        // Behaves the same as getPathFromIntent.
        return getRealPathFromUri(activity, data.getData());
    }

    /** Keeps the app's access to the document a picker returned. */
    public void handleResult(Activity activity, android.content.Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        try {
            // Only read access is kept. When the grant cannot be persisted, the SecurityException
            // is logged and the method returns normally.
            activity.getContentResolver().takePersistableUriPermission(data.getData(),
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Logger.error("handleResult", String.valueOf(data.getData()), e);
        }
    }

    /** Copies the document into the app's photo folder under name; its path, or null on failure. */
    public String copyToLocalFile(Activity activity, Uri uri, String name) {
        File dest = new File(AppUtils.getDefaultPhotosDirectory(activity), name);
        if (dest.getParentFile() != null) {
            // The mkdirs result is not checked; if the folder cannot be made, the copy fails and
            // null is returned.
            dest.getParentFile().mkdirs();
        }
        return copyUriToFile(activity, uri, dest.getPath()) ? dest.getPath() : null;
    }

    /**
     * Request code shared by the folder pickers; startFilePickerActivity's file picker uses the
     * same value.
     */
    public static final int FOLDER_PICKER_REQUEST = 100;

    public OutputStream openWritableStream(File file) throws IOException {
        // The caller must close the stream; an existing file is truncated.
        return new FileOutputStream(file);
    }

    /**
     * The app's folder for exports (created when missing).
     */
    public String getExportFolder(Context context) {
        // Lives in the app's own external files folder, which needs no storage permission.
        File dir = new File(context.getExternalFilesDir(null), "exports");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Opens the system folder picker; its result comes to fragment's onActivityResult with
     * request code 100.
     */
    public void openFolderPicker(Context context, androidx.fragment.app.Fragment fragment) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The result should be read with getFolderFromResult.
        fragment.startActivityForResult(intent, FOLDER_PICKER_REQUEST);
    }

    /**
     * The folder path a folder picker result names; null when it names none that is a path.
     */
    public String getFolderFromResult(Context context, android.content.Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        // Only file Uris and folders on the primary shared storage give a path.
        return getTreeUriPath(uri);
    }

    /**
     * Opens the system picker of one file of mimeType through launcher.
     */
    public void launchFilePicker(androidx.fragment.app.Fragment fragment, androidx.activity.result.ActivityResultLauncher<android.content.Intent> launcher, String mimeType) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
        // The answer arrives in the launcher's own callback, not through a request code.
        intent.setType(mimeType);
        launcher.launch(intent);
    }

    /**
     * Copies the file at sourcePath into out and closes out; false when it fails.
     */
    public boolean copyFileToStream(String sourcePath, OutputStream out) {
        // out is closed in every case, even when the source cannot be opened, so the caller must
        // not use it afterwards.
        try (InputStream in = new FileInputStream(sourcePath)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Logger.error("copyFileToStream", sourcePath, e);
            return false;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Logger.error("copyFileToStream", sourcePath, e);
            }
        }
    }

    /**
     * Opens the system folder picker; its result comes to activity's onActivityResult with
     * request code 100.
     */
    public void startFilePicker(Context context, Activity activity) {
        // Request code 100, the same value as the other folder pickers.
        activity.startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE), FOLDER_PICKER_REQUEST);
    }

    /** Copies the document at uri to path; path, or null when the copy failed. */
    public String copyUriToPathStream(Context context, Uri uri, String path) {
        // Returns path on success, so the call can be used directly as the new location.
        return copyUriToFile(context, uri, path) ? path : null;
    }

    /**
     * Lets the user pick the folder to export to; the result comes back to fragment as request
     * 100.
     */
    public void startFilePickerFromFragment(Activity activity, androidx.fragment.app.Fragment fragment) {
        // Delegates to openFolderPicker, so the request code is 100.
        openFolderPicker(activity, fragment);
    }

    /** Lets the user pick a file of mimeType; the result goes to launcher. */
    public void pickFileFromFragment(androidx.fragment.app.Fragment fragment, androidx.activity.result.ActivityResultLauncher<android.content.Intent> launcher, String mimeType) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        // Unlike launchFilePicker, this asks for an openable document.
        launcher.launch(intent);
    }

    /** name, with suffix added when it does not end with it. */
    public String ensureSuffix(String name, String suffix) {
        // The comparison ignores case: "Report.CSV" with ".csv" is kept, and "report" becomes
        // "report.csv". Locale.ROOT keeps the lowercase mapping independent of the device
        // language.
        return name.toLowerCase(java.util.Locale.ROOT).endsWith(suffix.toLowerCase(java.util.Locale.ROOT)) ? name : name + suffix;
    }
}
