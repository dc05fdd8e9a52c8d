/*
 * Logs a failed file listing during delete-by-name, and the AppUtils message includes the
 * filename. The completion callback is not reached on this path, because no listing ever gets to
 * DeleteByNameSuccessListener.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public class OnQueryFailureListener implements OnFailureListener {
    public final DriveServiceHelper helper;
    public final String filename;

    public OnQueryFailureListener(DriveServiceHelper helper, String filename) {
        this.helper = helper;
        this.filename = filename;
    }

    @Override
    public void onFailure(Exception e) {
        Logger.errorWithTag("deleteFileFromFilename", "Error queryFiles ", e);
        AppUtils.logError(Log.ERROR, "Error deleteFileFromFilename Error queryFiles " + filename, e);
    }
}
