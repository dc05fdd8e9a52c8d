package unnamed;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Backups to Microsoft OneDrive, as the settings screen reaches them. The Microsoft sign-in
 * library (MSAL) is not served here, so no OneDrive account can be signed in: the user name is
 * unknown and a sign-in fails; the backups themselves belong to the cloud issue. With no account
 * signed in, every call on the app's OneDrive folder ends in onError.
 */
public final class OneDriveHelper {

    public static final OneDriveHelper INSTANCE = new OneDriveHelper();

    private OneDriveHelper() {
    }

    /**
     * Gives the signed-in OneDrive user's e-mail, or null with none signed in.
     */
    public void fetchUsername(Function1<? super String, Unit> onResult) {
        onResult.invoke(null);
    }

    public void signIn(Activity activity, String loginHint, Function0<Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        onError.invoke(new IllegalStateException("Microsoft sign-in (MSAL) is not available"));
    }

    /**
     * With no account signed in, signing out is done at once.
     */
    public void signOut(Function0<Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        onSuccess.invoke();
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
