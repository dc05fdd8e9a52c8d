/*
 * Logs a failed delete of one Drive file to both Logger and AppUtils, naming the file and its id.
 * It does not call the callback, because OnDeleteCompleteListener runs on failure too and reports
 * completion there.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.services.drive.model.File;

public class OnDeleteFailureListener implements OnFailureListener {
    public final DeleteByNameSuccessListener listener;
    public final File file;

    public OnDeleteFailureListener(DeleteByNameSuccessListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void onFailure(Exception e) {
        Logger.errorWithTag("deleteFileFromFilename", "deleteFileFromFilename error borrando " + file.getName() + " fileid=" + file.getId(), e);
        AppUtils.logError(Log.ERROR, "deleteFileFromFilename error borrando " + file.getName() + " fileid=" + file.getId(), e);
    }
}
