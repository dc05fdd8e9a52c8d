/*
 * Reads a local file and writes it to Dropbox on a new thread, replacing any file at the same
 * path. Success is recorded in the backup history from the main thread. Both success and failure
 * are toasted only when showToast is set.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads dir/fileName to the Dropbox folder under name in the background; the upload is added to
 * the backup history, and a toast tells the result when asked.
 */
public class DropboxUploadTask {
    public final Context context;
    public final DbxClientV2 client;
    public final String dir;
    public final String fileName;
    public final String folder;
    public final String name;
    public final boolean showToast;

    public DropboxUploadTask(Context context, DbxClientV2 client, String dir, String fileName, String folder, String name, boolean showToast) {
        this.context = context;
        this.client = client;
        this.dir = dir;
        this.fileName = fileName;
        this.folder = folder;
        this.name = name;
        this.showToast = showToast;
    }

    public void execute() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                if (client == null) {
                    throw new IllegalStateException("Dropbox is not connected");
                }
                // folder is joined to name with no separator, so it should end with a slash:
                // folder "backup/" and name "a.db" give "/backup/a.db".
                String path = "/" + folder + name;
                try (InputStream in = new FileInputStream(new File(dir, fileName))) {
                    // OVERWRITE replaces an existing file at path instead of failing or renaming.
                    client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                }
                main.post(() -> {
                    // The history entry is written only after the upload has finished.
                    AppUtils.logBackupHistory(context, name, path, "Dropbox");
                    if (showToast) {
                        AppUtils.showToastShort(context, name);
                    }
                });
            } catch (Exception e) {
                // Failures are always logged. The toast shows the exception's message, or "null"
                // when it has none.
                Logger.error("DropboxUploadTask", name, e);
                if (showToast) {
                    main.post(() -> AppUtils.showToastShort(context, String.valueOf(e.getMessage())));
                }
            }
        }).start();
    }
}
