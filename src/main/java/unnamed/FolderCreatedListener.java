/*
 * After the Drive backup folder is created, caches its id under DRIVE_DIRECTORY_ROOT_KEY so later
 * runs skip the folder query, then runs backupToDrive with the source path and name kept by the
 * query listener.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

public class FolderCreatedListener implements OnSuccessListener
{
    public final DriveFolderQueryListener queryListener;

    public FolderCreatedListener(DriveFolderQueryListener queryListener)
    {
        this.queryListener = queryListener;
    }

    public void onFolderCreated(String res)
    {
        PreferencesStore.getInstance(queryListener.backupTasks.context).edit().putString("DRIVE_DIRECTORY_ROOT_KEY", res).apply();
        Logger.info("creaDirectorioDrive creado el directorio OK. Folderid=" + res);
        queryListener.backupTasks.backupToDrive(queryListener.srcFullPath, res, queryListener.zipName);
    }

    @Override
    public void onSuccess(Object o)
    {
        // The create task's result is the new folder's id, as a String.
        onFolderCreated((String)o);
    }


}
