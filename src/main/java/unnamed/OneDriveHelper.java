package unnamed;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app's OneDrive folder (Microsoft Graph). Microsoft sign-in is not part of the app yet, so
 * no account is signed in and every call ends in onError.
 */
public final class OneDriveHelper {
    public static final OneDriveHelper INSTANCE = new OneDriveHelper();

    private OneDriveHelper() {
    }

    private static Unit notSignedIn(Function1<? super Exception, Unit> onError) {
        return onError.invoke(new IllegalStateException("No Microsoft account is signed in"));
    }

    /**
     * Finds or creates the app's folder; onSuccess gets its id.
     */
    public void createFolder(Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        notSignedIn(onError);
    }

    public void listFiles(String folderId, Function1<? super ArrayList<FileItem>, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        notSignedIn(onError);
    }

    /**
     * Downloads the item into the cache under name; onSuccess gets the file.
     */
    public void downloadFile(Activity activity, String itemId, String name, Function1<? super File, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        notSignedIn(onError);
    }

    /**
     * Simple upload, for files under 4 MB; onSuccess gets the new item's id.
     */
    public void uploadFile(File file, String folderId, String name, Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        notSignedIn(onError);
    }

    /**
     * Upload through an upload session, for larger files; onSuccess gets the new item's id.
     */
    public void uploadFileToFolder(String folderId, String name, File file, Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        notSignedIn(onError);
    }
}
