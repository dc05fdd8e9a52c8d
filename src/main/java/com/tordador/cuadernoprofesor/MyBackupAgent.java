/*
 * Registers two Android backup helpers: one for the shared preferences file named by
 * PreferencesStore and one for the app's database file.
 */
package com.tordador.cuadernoprofesor;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import unnamed.PreferencesStore;

public class MyBackupAgent extends BackupAgentHelper {
    public final String prefsName = "CuadernoProfesorPrefs";
    public final String filesName = "CuadernoProfesorFiles";

    @Override
    public void onCreate() {
        Context context = this.getApplicationContext();
        // The file name comes from PreferencesStore, so the backup follows whichever file it uses.
        String prefs = PreferencesStore.getPreferencesName(context);
        SharedPreferencesBackupHelper prefsHelper = new SharedPreferencesBackupHelper(context, prefs);
        // The helper keys identify each data set at restore; changing them leaves data from
        // earlier backups unmatched.
        this.addHelper("CuadernoProfesorPrefs", prefsHelper);
        String databaseName = "data.cpdb";
        // The database is backed up as a raw file; FileBackupHelper takes its path relative to
        // the files folder.
        String databasePath = "../databases/" + databaseName;
        FileBackupHelper filesHelper = new FileBackupHelper(context, databasePath);
        this.addHelper("CuadernoProfesorFiles", filesHelper);
    }
}
