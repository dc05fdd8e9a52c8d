/*
 * Asks the Drive API of the signed-in account to export a Google Sheets file as CSV. The bytes
 * stream into a local file on DriveServiceHelper's executor, and the call ends in one of the
 * callback's two methods, on that executor's thread.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads a Google Sheets spreadsheet picked in Google Drive as a CSV file, through the Drive
 * service of the signed-in account (DriveServiceHelper).
 */
public class DriveFileDownloader {

    /**
     * Told on the download's thread how it ended.
     */
    public interface Callback {
        void onSuccess(File file);

        void onFailure(Exception e);
    }

    /**
     * Exports the spreadsheet fileId (named title in Drive) as CSV into target.
     */
    public static void download(String fileId, String title, File target, Callback callback) {
        DriveServiceHelper helper = DriveServiceHelper.getInstance();
        // Without a signed-in Drive service nothing is queued, and onFailure runs at once on the
        // caller's thread.
        if (helper == null || helper.isServiceMissing()) {
            callback.onFailure(new IllegalStateException("Not signed in to Google Drive: " + title));
            return;
        }
        helper.executor.execute(() -> {
            // target is created, or overwritten if it already exists.
            try (OutputStream out = new FileOutputStream(target)) {
                // Export converts on Drive's side, so fileId must name a Google Sheets document,
                // not an uploaded CSV or spreadsheet file.
                helper.driveService.files().export(fileId, "text/csv")
                        .setRequestHeaders(helper.googleAPIHeaders)
                        .executeAndDownloadTo(out);
                callback.onSuccess(target);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }
}
