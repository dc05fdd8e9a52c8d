/*
 * Drives the backups screen, the settings and the main screen under Robolectric to check that
 * backups are written, listed, shared, restored or refused, and that automatic backups follow the
 * settings. Each test starts from Screens.main(), reaches BackupActivity or PreferencesActivity
 * through Screens.menu, and then checks three places: the files in the folder that
 * AppUtils.getExternalPhotosDir names, the rows of the BACKUP_HISTORY table, and the list text
 * that Screens.backupRows reads. Dialogs are answered through ShadowDialog and Screens.ok. Picker
 * and share results are fed back with receiveResult, then idle runs the posted work. tearDown
 * signs out of FirebaseAuth and resets the DatabaseHelper singleton between tests.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.backupRows;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.firstCell;
import static com.tordador.cuadernoprofesor.Screens.grade;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.leave;
import static com.tordador.cuadernoprofesor.Screens.ok;
import static com.tordador.cuadernoprofesor.Screens.setGrade;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.backup.BackupActivity;
import com.tordador.cuadernoprofesor.preferences.PreferencesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        // Resetting the singleton keeps the next test from working on the database instance this
        // test changed.
        DatabaseHelper.resetInstance();
    }

    private static BackupActivity backups(MainActivity main) {
        // The cast holds only while menu_backup starts BackupActivity; any other screen throws
        // ClassCastException here.
        return (BackupActivity) Screens.menu(main, R.id.menu_backup);
    }

    /** The backups screen on show: a restore or a turn makes it again. */
    private static BackupActivity shown() {
        // Only RESUMED activities are searched, so an instance that a restore or recreate replaced
        // is skipped. When none is resumed, the AssertionError fails the test.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof BackupActivity) {
                return (BackupActivity) activity;
            }
        }
        throw new AssertionError("no backups screen");
    }

    /** Chooses item of the list dialog that Back up opens. */
    private static void backUp(BackupActivity screen, int item) {
        click(screen.findViewById(R.id.backup_add));
        // The click has just opened the list dialog, so the latest dialog is that list. As the
        // tests use it, item 0 writes a local copy, 1 starts ACTION_OPEN_DOCUMENT_TREE, and 2
        // starts ACTION_SEND.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        // Without idle the backup work is still queued when the caller lists files or history.
        idle();
    }

    private static File backupFolder(Activity activity) {
        // Backups are listed from this directory. Its listFiles() is null when the folder was
        // never created, which the last test relies on.
        return new File(AppUtils.getExternalPhotosDir(activity));
    }

    private static List<String> history(Activity activity, String type) {
        List<String> rows = new ArrayList<>();
        // Returns the MESSAGE of every history row of the given TYPE in cursor order. The
        // try-with-resources closes the cursor even when an assertion later fails.
        try (Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery("SELECT MESSAGE FROM BACKUP_HISTORY WHERE TYPE=?", new String[]{type})) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    /**
     * Plays Android's part for a plain path read as a Uri: there is no content provider for it, so
     * reading fails (Robolectric would answer with an error of its own).
     */
    private static void noProviderFor(Activity activity, String path) {
        // The stream throws on its first read, so the app meets a FileNotFoundException as it
        // would on a device rather than Robolectric's own error.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(path), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new FileNotFoundException("No content provider: " + path);
            }
        });
    }

    /** Taps the first row of the list that shows name. */
    private static void clickRow(BackupActivity screen, String name) {
        // The row is opened as a Uri parsed from the plain path, so the failing stream must be
        // registered before the click. The first test still restores the data, so the app reaches
        // the file some other way once the Uri read fails.
        noProviderFor(screen, name);
        List<String> rows = backupRows(screen);
        int index = 0;
        // Rows read as type then name, e.g. "Local " followed by the absolute path, so matching
        // the suffix " " + name finds the row. If nothing matches, index ends at rows.size() and
        // the assertion names the missing row.
        while (index < rows.size() && !rows.get(index).endsWith(" " + name)) {
            index++;
        }
        assertTrue(name, index < rows.size());
        // The list position is used as the child index, which holds only while every row up to it
        // is laid out.
        click(((RecyclerView) screen.findViewById(android.R.id.list)).getChildAt(index));
    }

    @Test
    public void backUpChangeTheDataAndRestoreFromTheListBringsBackTheGradeThePreferencesAndWhatTheMainScreenShows() {
        MainActivity main = Screens.main();
        long cell = firstCell();
        String before = grade(cell);
        Spinner groups = main.findViewById(R.id.group_spinner);
        String group = groups.getSelectedItem().toString();
        // Max copies is "3" when the backup is taken and "5" afterwards. Reading "3" after the
        // restore shows that the preferences came back from the backup.
        PreferencesStore.getInstance(main).edit().putString(main.getString(R.string.key_preferences_copias_backup_max_copies), "3").apply();
        BackupActivity screen = backups(main);

        backUp(screen, 0);
        assertEquals(screen.getString(R.string.db_backup_ok), ShadowToast.getTextOfLatestToast());
        File[] files = backupFolder(screen).listFiles();
        // The folder held nothing before, so exactly one file means one backup was written. It is
        // also the file the later steps restore.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_data.bak"));
        assertEquals(1, history(screen, "MANUAL").size());
        assertTrue(backupRows(screen).contains("Local " + files[0].getAbsolutePath()));

        setGrade(cell, "1.5");
        // The group is renamed straight in the database. refreshData(false) then makes the spinner
        // show the new name, so a later return to the old name can only come from the restore.
        DatabaseHelper.getInstance(main).getDatabase().execSQL("UPDATE GROUPS SET NAME=?", new Object[]{"Renamed group"});
        main.refreshData(false);
        assertEquals("Renamed group", groups.getSelectedItem().toString());
        PreferencesStore.getInstance(main).edit().putString(main.getString(R.string.key_preferences_copias_backup_max_copies), "5").apply();

        clickRow(screen, files[0].getAbsolutePath());
        // The confirmation must name the file's absolute path before ok() starts the restore.
        assertEquals(screen.getString(R.string.confirm_restore_message, files[0].getAbsolutePath()), dialogMessage());
        ok();

        assertEquals(screen.getString(R.string.backup_restore_ok), ShadowToast.getTextOfLatestToast());
        // The grade changed to "1.5" after the backup, so seeing the earlier value proves the
        // database was replaced.
        assertEquals(before, grade(cell));
        assertEquals("3", PreferencesStore.getInstance(main).getString(main.getString(R.string.key_preferences_copias_backup_max_copies), null));
        // The screen after the restore carries REFRESH set true. The plain getBooleanExtra default
        // of false would fail the assertion.
        assertTrue(screen.getIntent().getBooleanExtra("REFRESH", false));

        // The restore made the screen again; turned, then left through See the plans, the main screen
        // shows the plans and the restored data.
        shown().recreate();
        idle();
        screen = shown();
        click(screen.findViewById(R.id.backup_premium));
        // Robolectric does not hand a finished activity's result to its caller. The code and
        // intent the screen set are passed to main by hand, as in
        // seeThePlansShowsThePlansOnTheMainScreen.
        shadowOf(main).receiveResult(new Intent(main, BackupActivity.class), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("paywall") instanceof unnamed.PricePlansDialog);
        // The spinner shows the group name from before the rename, so the main screen reloaded the
        // restored GROUPS table after the turn.
        assertEquals(group, groups.getSelectedItem().toString());
    }

    @Test
    public void backUpToAPickedFolderWritesTheBackupThereAndAddsItsHistoryRow() throws Exception {
        BackupActivity screen = backups(Screens.main());
        backUp(screen, 1);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // A folder in the cache plays the one the user picks. Uri.fromFile gives the file Uri that
        // the app writes the backup into.
        File folder = new File(screen.getCacheDir(), "picked");
        folder.mkdirs();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        idle();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The written file is a zip, and it holds the data.cpdb entry.
        assertTrue(entries(new java.io.FileInputStream(files[0])).contains("data.cpdb"));
        assertEquals(1, history(screen, "MANUAL").size());
        // The MANUAL history message begins with the picked folder's path, so the row records
        // where the copy went.
        assertTrue(history(screen, "MANUAL").get(0).startsWith(folder.getPath()));
    }

    private static List<String> entries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        // Entry names come back in zip order. Closing the ZipInputStream also closes the stream
        // passed in.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void shareWritesTheBackupThatTheShareIntentNames() throws Exception {
        BackupActivity screen = backups(Screens.main());
        backUp(screen, 2);
        ShadowActivity.IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("application/zip", share.intent.getType());
        Uri stream = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri uses the app's fileprovider authority, so the receiving app reads it
        // through the content resolver and not by path.
        assertEquals("com.tordador.cuadernoprofesor.fileprovider", stream.getAuthority());

        // The order matters: the database entry comes first, then the preferences entry.
        assertEquals(List.of("data.cpdb", "temp.prefs"), entries(screen.getContentResolver().openInputStream(stream)));

        shadowOf(screen).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The CLOUD row's message is the shared file's name, taken from the Uri's last path
        // segment, and it is checked once the share has returned RESULT_OK.
        assertEquals(List.of(stream.getLastPathSegment()), history(screen, "CLOUD"));
    }

    @Test
    public void restoreFromAPickedBackupFileBringsBackTheGrade() throws Exception {
        MainActivity main = Screens.main();
        long cell = firstCell();
        String before = grade(cell);
        BackupActivity screen = backups(main);
        backUp(screen, 0);
        File backup = backupFolder(screen).listFiles()[0];
        setGrade(cell, "2.5");

        click(screen.findViewById(R.id.backup_add_cloud));
        // backup_add_cloud first shows a note. This ok() dismisses it, and only then is the
        // ACTION_OPEN_DOCUMENT picker started.
        ok();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        // The second ok() confirms the restore of the picked file.
        ok();

        assertEquals(before, grade(cell));
    }

    @Test
    public void aFileThatIsNotABackupIsRefusedAndTheDataStays() throws Exception {
        MainActivity main = Screens.main();
        long cell = firstCell();
        // Setting "7" before the failed restore gives a value to check that nothing was
        // overwritten.
        setGrade(cell, "7");
        File notes = new File(main.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a backup".getBytes(StandardCharsets.UTF_8));
        }
        BackupActivity screen = backups(main);

        click(screen.findViewById(R.id.backup_add_cloud));
        ok();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        ok();

        // Plain text is not a zip, so the app shows its read error dialog, then a restore_failed
        // toast, and leaves the grade untouched.
        assertEquals(screen.getString(R.string.unzip_error_read_file), dialogMessage());
        assertEquals(screen.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("7", grade(cell));
    }

    @Test
    public void aHistoryRowWhoseDateDoesNotParseIsListedAfterTheDatedOnes() {
        MainActivity main = Screens.main();
        // A history row whose date does not parse, beside a dated one.
        String insert = "INSERT INTO BACKUP_HISTORY (MESSAGE, TYPE, DATE) VALUES (?, ?, ?)";
        // "N/A" is inserted first and cannot parse as a date, yet the expected order puts it last.
        // The list is therefore ordered by parsed date, with unparseable rows after the dated
        // ones.
        DatabaseHelper.getInstance(main).getDatabase().execSQL(insert, new Object[]{"Copy from the old phone", "CLOUD", "N/A"});
        DatabaseHelper.getInstance(main).getDatabase().execSQL(insert, new Object[]{"Copy of Monday", "CLOUD", "2024-05-06 10:00:00"});

        BackupActivity screen = backups(main);
        assertEquals(List.of("CLOUD Copy of Monday", "CLOUD Copy from the old phone"), backupRows(screen));
    }

    @Test
    public void clearHistoryEmptiesTheHistoryAndKeepsTheFiles() {
        BackupActivity screen = backups(Screens.main());
        backUp(screen, 0);
        assertEquals(1, history(screen, "MANUAL").size());

        click(screen.findViewById(R.id.backup_delete));
        ok();

        assertEquals(0, history(screen, "MANUAL").size());
        File backup = backupFolder(screen).listFiles()[0];
        // With the history empty, the list still shows the file as a Local row, so local rows come
        // from the folder and not from BACKUP_HISTORY.
        assertEquals(List.of("Local " + backup.getAbsolutePath()), backupRows(screen));
    }

    @Test
    public void leavingTheAppWritesAnAutomaticBackupWhenItIsOnOncePerPeriod() {
        MainActivity main = Screens.main();
        PreferencesStore.getInstance(main).edit().putBoolean(main.getString(R.string.key_automatic_backup_local), true).apply();

        leave(main);

        File[] files = backupFolder(main).listFiles();
        assertEquals(1, files.length);
        // The name is auto_, then slot 1, then a run of digits, then _data.bak. The last test
        // shows that without the switch nothing is written.
        assertTrue(files[0].getName(), files[0].getName().matches("auto_1_\\d+_data\\.bak"));
        assertEquals(1, history(main, "AUTO").size());

        // The period is daily by default: leaving again the same day writes no other copy.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        leave(main);
        assertEquals(1, backupFolder(main).listFiles().length);
    }

    private static Preference row(PreferencesActivity settings, int key) {
        // The settings screen keeps its PreferenceFragmentCompat at android.R.id.content. The row
        // is found by its key string, and is null if the key is absent.
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(settings.getString(key));
    }

    /** Sets the settings row key to value, as its switch or list does with the user's choice. */
    private static void setting(PreferencesActivity settings, int key, Object value) {
        Preference row = row(settings, key);
        // As the widget does, the value is stored only when the change listener accepts it; a
        // refusing listener leaves the row unchanged.
        if (row.callChangeListener(value)) {
            // Any row that is neither a list nor a text row is cast to SwitchPreference. A value
            // of the wrong type throws ClassCastException.
            if (row instanceof ListPreference) {
                ((ListPreference) row).setValue((String) value);
            } else if (row instanceof EditTextPreference) {
                ((EditTextPreference) row).setText((String) value);
            } else {
                ((SwitchPreference) row).setChecked((Boolean) value);
            }
        }
        idle();
    }

    @Test
    public void automaticBackupsSetInTheSettingsOnEveryExitTakeTheNumberOfCopiesChosen() {
        MainActivity main = Screens.main();
        PreferencesActivity settings = (PreferencesActivity) Screens.menu(main, R.id.menu_settings);
        setting(settings, R.string.key_automatic_backup_local, true);
        setting(settings, R.string.key_preferences_copias_backup_type, "3");
        setting(settings, R.string.key_preferences_copias_backup_max_copies, "5");
        // The summary shows the chosen count, so the listener stored "5".
        assertEquals("5", row(settings, R.string.key_preferences_copias_backup_max_copies).getSummary());

        List<String> slots = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Seven exits with a maximum of five copies. Files are recorded the first time their name
        // appears, and the field after the first "_" is the slot. The slots run 1 to 5, then the
        // sixth and seventh exits reuse 1 and 2, since the digit part still makes each name new.
        for (int exit = 0; exit < 7; exit++) {
            leave(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
            for (File file : backupFolder(main).listFiles()) {
                if (seen.add(file.getName())) {
                    slots.add(file.getName().split("_")[1]);
                }
            }
        }
        assertEquals(List.of("1", "2", "3", "4", "5", "1", "2"), slots);
    }

    @Test
    public void backupFileNameSetInTheSettingsStartsTheBackupsName() {
        MainActivity main = Screens.main();
        setting((PreferencesActivity) Screens.menu(main, R.id.menu_settings), R.string.key_preferences_copias_backup_file_prefix, "class3b");
        backUp(backups(main), 0);

        String name = backupFolder(main).listFiles()[0].getName();
        // The prefix typed into the text row begins the manual backup's name, before the "_".
        assertTrue(name, name.startsWith("class3b_"));
    }

    @Test
    public void seeThePlansShowsThePlansOnTheMainScreen() {
        MainActivity main = Screens.main();
        BackupActivity screen = backups(main);
        click(screen.findViewById(R.id.backup_premium));

        // Tapping backup_premium finishes the screen at once.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, BackupActivity.class), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // The main screen answers the result by showing PricePlansDialog under the "paywall" tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("paywall") instanceof unnamed.PricePlansDialog);
    }

    @Test
    public void leavingTheAppWritesNoBackupWhenAutomaticBackupsAreOff() {
        MainActivity main = Screens.main();
        leave(main);
        // listFiles() returns null because the folder was never created, so leaving with the
        // switch off writes no backup at all.
        assertNull(backupFolder(main).listFiles());
    }
}
