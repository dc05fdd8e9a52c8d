/*
 * Logs a failed creation of the Drive backup folder; no id is cached and no backup is attempted,
 * so the next Drive backup runs the folder query again.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public class FolderCreateFailureListener implements OnFailureListener
{
    public final DriveFolderQueryListener queryListener;

    public FolderCreateFailureListener(DriveFolderQueryListener queryListener)
    {
        this.queryListener = queryListener;
    }

    @Override
    public void onFailure(Exception e)
    {
        AppUtils.logError(Log.ERROR, "createDriveFolderBackupToDrive Error creando la carpeta para backups", e);
    }
}
