/*
 * Receives a Drive file listing and deletes the first file whose name matches filename, ignoring
 * case, then reports completion through the callback. onSuccess casts the task result to FileList
 * and hands it to onFilesListed. A matched file is deleted through helper.deleteFileTask;
 * OnDeleteCompleteListener later fires the callback and OnDeleteFailureListener logs errors.
 */
package unnamed;

import android.util.Log;

import com.tordador.cuadernoprofesor.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

public class DeleteByNameSuccessListener implements OnSuccessListener {
    public final DriveServiceHelper helper;
    public final String filename;
    public final MainActivity.OnCompleteCallback callback;

    public DeleteByNameSuccessListener(DriveServiceHelper helper, String filename, MainActivity.OnCompleteCallback callback) {
        this.helper = helper;
        this.filename = filename;
        this.callback = callback;
    }

    public void onFilesListed(FileList fileList) {
        // A null listing returns without ever calling the callback.
        if (fileList != null) {
            for (File gFile:fileList.getFiles()) {
                if (gFile.getName().equalsIgnoreCase(filename)) {
                    try {
                        Task deleteTask = helper.deleteFileTask(gFile.getId());
                        // A null task also returns without calling the callback.
                        if (deleteTask == null) {
                            return;
                        }
                        deleteTask.addOnCompleteListener(new OnDeleteCompleteListener(this));
                        deleteTask.addOnFailureListener(new OnDeleteFailureListener(this, gFile));
                        // Only the first matching file is deleted
                        return;
                    } catch (Exception e) {
                        Logger.error("Error deleteFile fileid=" + gFile.getId() + " filename=" + filename);
                        AppUtils.logError(Log.ERROR, "Error deleteFile fileid=" + gFile.getId() + " filename=" + filename, e);
                        e.printStackTrace();
                    }
                }
            }
            // Reached only when no name matched or every scheduling attempt threw, so the callback
            // fires at once.
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    @Override
    public void onSuccess(Object object) {
        onFilesListed((FileList) object);
    }
}
