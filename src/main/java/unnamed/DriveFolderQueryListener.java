/*
 * Handles the result of the Drive folder query started by BackupTasks.createDriveFolderAndBackup.
 * It looks for a folder named "TeacherGradebook", ignoring case, then caches its id in preferences
 * and continues with backupToDrive. If the list is null or has no match, it creates the folder;
 * FolderCreatedListener then continues the backup through this object's fields.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

public class DriveFolderQueryListener implements OnSuccessListener
{
    public final BackupTasks backupTasks;
    public final String srcFullPath;
    public final String zipName;

    public DriveFolderQueryListener(BackupTasks backupTasks, String srcFullPath, String zipName)
    {
        this.backupTasks = backupTasks;
        this.srcFullPath = srcFullPath;
        this.zipName = zipName;
    }

    public void onFolderQueryResult(FileList result)
    {

        Logger.info("createDriveFolderBackupToDrive  ya se ha leido el queryFolders() fileList=" + result);

        FileList fileList = result;
        if (fileList != null) {
            Logger.info("fileList.getFiles()=" + fileList.getFiles() + " num files=" + fileList.size());
            if (fileList.getFiles() != null) {
                for (File f : fileList.getFiles()) {
                    // The first matching name wins; later folders with the same name are ignored.
                    if (f.getName().equalsIgnoreCase("TeacherGradebook")) {
                        Logger.info("creaDirectorioDrive el directorio ya existe en Drive");
                        PreferencesStore.getInstance(backupTasks.context).edit().putString("DRIVE_DIRECTORY_ROOT_KEY", f.getId()).apply();
                        backupTasks.backupToDrive(srcFullPath, f.getId(), zipName);
                        return;
                    }
                }

            }

        }
        Task task = DriveServiceHelper.getInstance().createFolderTask("TeacherGradebook");
        // With no create task, no folder is made and this backup is skipped.
        if (task == null) return;
        task.addOnSuccessListener(new FolderCreatedListener(this));
        task.addOnFailureListener(new FolderCreateFailureListener(this));
    }

    @Override
    public void onSuccess(Object o)
    {
        onFolderQueryResult((FileList)o);
    }
}
