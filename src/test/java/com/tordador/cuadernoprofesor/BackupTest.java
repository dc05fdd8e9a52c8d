package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.backup.BackupActivity;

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
        DatabaseHelper.resetInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static BackupActivity backups(MainActivity main) {
        return (BackupActivity) Screens.menu(main, R.id.menu_backup);
    }

    /** Chooses item of the list dialog that Back up opens. */
    private static void backUp(BackupActivity screen, int item) {
        click(screen.findViewById(R.id.backup_add));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static String alertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** What the system does when the user leaves the app (home button). */
    private static void leave(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        idle();
    }

    private static File backupFolder(Activity activity) {
        return new File(AppUtils.getExternalPhotosDir(activity));
    }

    private static String grade(Activity activity, long cellId) {
        try (Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery("SELECT GRADE FROM CELL WHERE ID=?", new String[]{String.valueOf(cellId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static long firstCell(Activity activity) {
        try (Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery("SELECT ID FROM CELL ORDER BY ID LIMIT 1", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private static void setGrade(Activity activity, long cellId, String grade) {
        DatabaseHelper.getInstance(activity).getDatabase().execSQL("UPDATE CELL SET GRADE=? WHERE ID=?", new Object[]{grade, cellId});
    }

    private static List<String> history(Activity activity, String type) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery("SELECT MESSAGE FROM BACKUP_HISTORY WHERE TYPE=?", new String[]{type})) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    /** The list's rows as the screen binds them: the name shown under the date. */
    private static List<String> rows(BackupActivity screen) {
        RecyclerView list = screen.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.mark)).getText().toString());
        }
        return names;
    }

    /**
     * Plays Android's part for a plain path read as a Uri: there is no content provider for it, so
     * reading fails (Robolectric would answer with an error of its own).
     */
    private static void noProviderFor(Activity activity, String path) {
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(path), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new FileNotFoundException("No content provider: " + path);
            }
        });
    }

    private static void clickRow(BackupActivity screen, String name) {
        noProviderFor(screen, name);
        RecyclerView list = screen.findViewById(android.R.id.list);
        int index = rows(screen).indexOf(name);
        assertTrue(name, index >= 0);
        click(list.getChildAt(index));
    }

    @Test
    public void backUpChangeAGradeAndRestoreFromTheListBringsBackTheGradeAndThePreferences() {
        MainActivity main = Screens.main();
        long cell = firstCell(main);
        String before = grade(main, cell);
        PreferencesStore.getInstance(main).edit().putString(main.getString(R.string.key_preferences_copias_backup_max_copies), "3").apply();
        BackupActivity screen = backups(main);

        backUp(screen, 0);
        assertEquals(screen.getString(R.string.db_backup_ok), ShadowToast.getTextOfLatestToast());
        File[] files = backupFolder(screen).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_data.bak"));
        assertEquals(1, history(screen, "MANUAL").size());
        assertTrue(rows(screen).contains(files[0].getAbsolutePath()));

        setGrade(screen, cell, "1.5");
        PreferencesStore.getInstance(main).edit().putString(main.getString(R.string.key_preferences_copias_backup_max_copies), "5").apply();

        clickRow(screen, files[0].getAbsolutePath());
        assertEquals(screen.getString(R.string.confirm_restore_message, files[0].getAbsolutePath()), alertMessage());
        confirm();

        assertEquals(screen.getString(R.string.backup_restore_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(before, grade(main, cell));
        assertEquals("3", PreferencesStore.getInstance(main).getString(main.getString(R.string.key_preferences_copias_backup_max_copies), null));
        assertTrue(screen.getIntent().getBooleanExtra("REFRESH", false));
    }

    @Test
    public void afterARestoreTheMainScreenShowsTheRestoredData() {
        MainActivity main = Screens.main();
        Spinner groups = main.findViewById(R.id.group_spinner);
        String group = groups.getSelectedItem().toString();
        BackupActivity screen = backups(main);
        backUp(screen, 0);
        File backup = backupFolder(screen).listFiles()[0];
        DatabaseHelper.getInstance(main).getDatabase().execSQL("UPDATE GROUPS SET NAME=?", new Object[]{"Renamed group"});
        main.refreshData(false);
        assertEquals("Renamed group", groups.getSelectedItem().toString());

        clickRow(screen, backup.getAbsolutePath());
        confirm();
        screen.finish();
        shadowOf(main).receiveResult(new Intent(main, BackupActivity.class), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();

        assertEquals(group, groups.getSelectedItem().toString());
    }

    @Test
    public void backUpToAPickedFolderWritesTheBackupThereAndAddsItsHistoryRow() throws Exception {
        BackupActivity screen = backups(Screens.main());
        backUp(screen, 1);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        File folder = new File(screen.getCacheDir(), "picked");
        folder.mkdirs();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        idle();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(entries(new java.io.FileInputStream(files[0])).contains("data.cpdb"));
        assertEquals(1, history(screen, "MANUAL").size());
        assertTrue(history(screen, "MANUAL").get(0).startsWith(folder.getPath()));
    }

    private static List<String> entries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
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
        assertEquals("com.tordador.cuadernoprofesor.fileprovider", stream.getAuthority());

        assertEquals(List.of("data.cpdb", "temp.prefs"), entries(screen.getContentResolver().openInputStream(stream)));

        shadowOf(screen).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(List.of(stream.getLastPathSegment()), history(screen, "CLOUD"));
    }

    @Test
    public void restoreFromAPickedBackupFileBringsBackTheGrade() throws Exception {
        MainActivity main = Screens.main();
        long cell = firstCell(main);
        String before = grade(main, cell);
        BackupActivity screen = backups(main);
        backUp(screen, 0);
        File backup = backupFolder(screen).listFiles()[0];
        setGrade(screen, cell, "2.5");

        click(screen.findViewById(R.id.backup_add_cloud));
        confirm();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        idle();
        confirm();

        assertEquals(before, grade(main, cell));
    }

    @Test
    public void aFileThatIsNotABackupIsRefusedAndTheDataStays() throws Exception {
        MainActivity main = Screens.main();
        long cell = firstCell(main);
        setGrade(main, cell, "7");
        File notes = new File(main.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a backup".getBytes(StandardCharsets.UTF_8));
        }
        BackupActivity screen = backups(main);

        click(screen.findViewById(R.id.backup_add_cloud));
        confirm();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        confirm();

        assertEquals(screen.getString(R.string.unzip_error_read_file), alertMessage());
        assertEquals(screen.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("7", grade(main, cell));
    }

    @Test
    public void clearHistoryEmptiesTheHistoryAndKeepsTheFiles() {
        BackupActivity screen = backups(Screens.main());
        backUp(screen, 0);
        assertEquals(1, history(screen, "MANUAL").size());

        click(screen.findViewById(R.id.backup_delete));
        confirm();

        assertEquals(0, history(screen, "MANUAL").size());
        File backup = backupFolder(screen).listFiles()[0];
        assertEquals(List.of(backup.getAbsolutePath()), rows(screen));
    }

    @Test
    public void leavingTheAppWritesAnAutomaticBackupWhenItIsOnOncePerPeriod() {
        MainActivity main = Screens.main();
        PreferencesStore.getInstance(main).edit().putBoolean(main.getString(R.string.key_automatic_backup_local), true).apply();

        leave(main);

        File[] files = backupFolder(main).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("auto_1_\\d+_data\\.bak"));
        assertEquals(1, history(main, "AUTO").size());

        // The period is daily by default: leaving again the same day writes no other copy.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        leave(main);
        assertEquals(1, backupFolder(main).listFiles().length);
    }

    @Test
    public void leavingTheAppWritesNoBackupWhenAutomaticBackupsAreOff() {
        MainActivity main = Screens.main();
        leave(main);
        assertNull(backupFolder(main).listFiles());
    }
}
