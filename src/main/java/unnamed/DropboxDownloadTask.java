/*
 * Runs one Dropbox download on a new thread, writing the remote file at source to the local path
 * destination. It then posts either onDownloaded or onError to the main thread, so the callbacks
 * may touch views.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.core.v2.DbxClientV2;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file into a local path in the background, then tells callback on the main
 * thread.
 */
public class DropboxDownloadTask {
    public interface Callback {
        void onDownloaded(String localPath, String dropboxPath);

        void onError(Exception e);
    }

    public final Context context;
    public final DbxClientV2 client;
    public final String source;
    public final String destination;
    public final Callback callback;

    public DropboxDownloadTask(Context context, DbxClientV2 client, String source, String destination, Callback callback) {
        this.context = context;
        this.client = client;
        this.source = source;
        this.destination = destination;
        this.callback = callback;
    }

    public void execute() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // A null client, which is what DriveBackupManager.getClient returns with no
                // account, is reported through onError like any other failure.
                if (client == null) {
                    throw new IllegalStateException("Dropbox is not connected");
                }
                // destination is created or overwritten; a failure partway through can leave a
                // partial file.
                try (OutputStream out = new FileOutputStream(destination)) {
                    client.files().download(source).download(out);
                }
                // Arguments come in the interface's order: local path first, Dropbox path second.
                main.post(() -> callback.onDownloaded(destination, source));
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
            }
        }).start();
    }
}
