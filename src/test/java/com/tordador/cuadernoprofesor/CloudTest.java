/*
 * Checks backups to Google Drive, Dropbox and OneDrive, Drive autosync between two devices, and
 * importing a sheet picked in Drive. Each runs against the DriveStandIn, DropboxStandIn and
 * GraphStandIn servers started on their DEFAULT_PORT before each test. Network results arrive
 * later, so the tests poll with Screens.waitFor and a description rather than one idle. Helpers
 * play the user: switchOn changes a settings switch through its listener, pickGoogleAccount
 * answers the sign-in intent, and dropboxCode reads the page's code. tearDown stops the servers,
 * turns premium off, signs out of Google, OneDrive and Firebase, and clears the DriveServiceHelper
 * and DatabaseHelper instances.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.backupRows;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.firstCell;
import static com.tordador.cuadernoprofesor.Screens.grade;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.leave;
import static com.tordador.cuadernoprofesor.Screens.ok;
import static com.tordador.cuadernoprofesor.Screens.setGrade;
import static com.tordador.cuadernoprofesor.Screens.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.activities.ImportActivity;
import com.tordador.cuadernoprofesor.backup.BackupActivity;
import com.tordador.cuadernoprofesor.preferences.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DriveStandIn;
import standin.DropboxStandIn;
import standin.GraphStandIn;
import unnamed.DatabaseHelper;
import unnamed.DriveServiceHelper;
import unnamed.OneDriveHelper;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Each test gets fresh servers. The tests read drive.files and graph.names() to see what the
     * app uploaded.
     */
    private DriveStandIn drive;
    private DropboxStandIn dropbox;
    private GraphStandIn graph;

    @Before
    public void startStandIns() throws Exception {
        drive = (DriveStandIn) new DriveStandIn().start(DriveStandIn.DEFAULT_PORT);
        dropbox = (DropboxStandIn) new DropboxStandIn().start(DropboxStandIn.DEFAULT_PORT);
        graph = (GraphStandIn) new GraphStandIn().start(GraphStandIn.DEFAULT_PORT);
        // The cloud switches are premium.
        Screens.premium(true);
    }

    @After
    public void tearDown() {
        drive.stop();
        dropbox.stop();
        graph.stop();
        Screens.premium(false);
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // The OneDrive sign-out takes Kotlin callbacks that must return Unit. Both ignore the
        // outcome, since this only clears state.
        OneDriveHelper.INSTANCE.signOut(() -> kotlin.Unit.INSTANCE, e -> kotlin.Unit.INSTANCE);
        // Clearing the Drive helper makes the next sign-in build a new one, not reuse this test's.
        DriveServiceHelper.setInstance(null);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    private static PreferencesActivity settings(MainActivity main) {
        return (PreferencesActivity) Screens.menu(main, R.id.menu_settings);
    }

    /** Turns a settings switch on as the user does. */
    private static void switchOn(PreferencesActivity settings, int key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference pref = fragment.findPreference(settings.getString(key));
        // The switch is checked only when its listener accepts. The listener may also open a
        // dialog or start an activity, which the callers answer afterwards.
        if (pref.callChangeListener(true)) {
            pref.setChecked(true);
        }
        idle();
    }

    /** Plays Google's account picker: the user picks account. */
    private static void pickGoogleAccount(Activity activity, String account) {
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent must be Google's sign-in action before it is answered.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // The chosen account goes back under the "authAccount" extra with RESULT_OK.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", account));
        idle();
    }

    /** Settings → "Backups on Google Drive" on → the note → the Google account picker. */
    private PreferencesActivity signInToDrive(MainActivity main) {
        PreferencesActivity settings = settings(main);
        switchOn(settings, R.string.key_automatic_backup_drive);
        ok();
        pickGoogleAccount(settings, "teacher@gmail.com");
        // Sign-in counts as done once DRIVE_DIRECTORY_ROOT_KEY is stored, after the app has set up
        // its Drive folder.
        waitFor("the app's Drive folder", () -> PreferencesStore.getInstance(main).getString("DRIVE_DIRECTORY_ROOT_KEY", null) != null);
        return settings;
    }

    /** Settings → "Automatic backups" on. */
    private static void autoBackupsOn(MainActivity main) {
        switchOn(settings(main), R.string.key_automatic_backup_local);
    }

    private static String rowStartingWith(BackupActivity screen, String prefix) {
        // Returns the first row with that prefix, or null so that waitFor keeps polling.
        for (String row : backupRows(screen)) {
            if (row.startsWith(prefix)) {
                return row;
            }
        }
        return null;
    }

    /** Opens the backups screen, waits for the cloud row whose text starts with prefix and restores it. */
    private static BackupActivity restoreRow(MainActivity main, String prefix) {
        BackupActivity screen = (BackupActivity) Screens.menu(main, R.id.menu_backup);
        // Cloud rows appear only after the listing call answers, so the screen is polled until the
        // row shows.
        waitFor("the cloud row " + prefix, () -> rowStartingWith(screen, prefix) != null);
        RecyclerView list = screen.findViewById(android.R.id.list);
        // The row's list position is used as the child index, as in BackupTest.clickRow.
        click(list.getChildAt(backupRows(screen).indexOf(rowStartingWith(screen, prefix))));
        // Confirms the restore.
        ok();
        return screen;
    }

    @Test
    public void aDriveBackupGoesUpWhenTheAppIsLeftShowsInTheListAndRestoresTheGrade() {
        MainActivity main = Screens.main();
        signInToDrive(main);
        autoBackupsOn(main);
        long cell = firstCell();
        String before = grade(cell);

        leave(main);
        // Drive items keep their metadata as JSON. An automatic backup's name starts with auto_1_,
        // as local automatic copies do.
        waitFor("the backup on Drive", () -> drive.files.values().stream().anyMatch(f -> f.meta.get("name").getAsString().startsWith("auto_1_")));
        setGrade(cell, "1.5");

        restoreRow(main, "Drive auto_1_");
        waitFor("the restored grade", () -> before.equals(grade(cell)));
    }

    @Test
    public void afterANewStartWithTheGoogleAccountStillSignedInTheDriveBackupGoesUp() {
        MainActivity main = Screens.main();
        signInToDrive(main);
        autoBackupsOn(main);

        // A new start of the app: a new process, the Google account still signed in on the device.
        DriveServiceHelper.setInstance(null);
        // Clearing the helper and launching again plays a new process with the Google account
        // still signed in. The upload must still happen, so the helper has to be set up again from
        // that sign-in.
        leave(Screens.launch());
        waitFor("the backup on Drive", () -> drive.files.values().stream().anyMatch(f -> f.meta.get("name").getAsString().startsWith("auto_1_")));
    }

    @Test
    public void withTheDriveStandInStoppedTheRestoreSaysTheBackupCouldNotBeDownloaded() {
        MainActivity main = Screens.main();
        signInToDrive(main);
        autoBackupsOn(main);
        leave(main);
        // The wait ends once drive.files holds two items after one automatic backup.
        waitFor("the backup on Drive", () -> drive.files.size() == 2);
        long cell = firstCell();
        BackupActivity screen = (BackupActivity) Screens.menu(main, R.id.menu_backup);
        waitFor("the Drive row", () -> rowStartingWith(screen, "Drive auto_1_") != null);
        setGrade(cell, "1.5");

        // The server stops after the row was listed, so the list came from Drive but the download
        // fails. The grade stays "1.5".
        drive.stop();
        RecyclerView list = screen.findViewById(android.R.id.list);
        click(list.getChildAt(backupRows(screen).indexOf(rowStartingWith(screen, "Drive auto_1_"))));
        ok();
        waitFor("the error toast", () -> screen.getString(R.string.err_downloading_db).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1.5", grade(cell));
    }

    /** Plays the browser for Dropbox's page: reads the code it shows. */
    private static String dropboxCode(Intent page) throws Exception {
        // Opens the page the app sent to the browser and reads its body as UTF-8. The regex takes
        // the text of the code element, and assertTrue fails when the page lacks one.
        HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        try (InputStream in = c.getInputStream()) {
            Matcher m = Pattern.compile("<code id=\"code\">([^<]+)</code>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void aDropboxBackupGoesUpWhenTheAppIsLeftShowsInTheListAndRestoresTheGrade() throws Exception {
        MainActivity main = Screens.main();
        PreferencesActivity settings = settings(main);
        switchOn(settings, R.string.key_automatic_backup);
        // Turning on key_automatic_backup opens the Dropbox page with ACTION_VIEW. The code read
        // from it is typed into the first field of the dialog the app shows.
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Screens.editTexts(ShadowDialog.getLatestDialog()).get(0).setText(dropboxCode(page));
        ok();
        waitFor("the Dropbox account", () -> settings.getString(R.string.dropbox_connected).equals(ShadowToast.getTextOfLatestToast()));
        autoBackupsOn(main);
        long cell = firstCell();
        String before = grade(cell);

        leave(main);
        // Success is checked through the 'Dropbox' history row rather than on the server.
        waitFor("the Dropbox history row", () -> count("SELECT COUNT(*) FROM BACKUP_HISTORY WHERE TYPE='Dropbox'") == 1);
        setGrade(cell, "1.5");

        restoreRow(main, "Dropbox auto_1_");
        waitFor("the restored grade", () -> before.equals(grade(cell)));
    }

    @Test
    public void aOneDriveBackupGoesUpWhenTheAppIsLeftShowsInTheListAndRestoresTheGrade() {
        MainActivity main = Screens.main();
        PreferencesActivity settings = settings(main);
        switchOn(settings, R.string.key_automatic_backup_microsoft);
        // The OneDrive switch stores true with no dialog to answer, unlike Drive and Dropbox.
        assertTrue(PreferencesStore.getInstance(main).getBoolean(main.getString(R.string.key_automatic_backup_microsoft), false));
        autoBackupsOn(main);
        long cell = firstCell();
        String before = grade(cell);

        leave(main);
        waitFor("the backup on OneDrive", () -> graph.names().stream().anyMatch(name -> name.startsWith("auto_1_")));
        setGrade(cell, "1.5");

        restoreRow(main, "OneDrive auto_1_");
        waitFor("the restored grade", () -> before.equals(grade(cell)));
    }

    /** Settings → autosync on → confirm; the settings close and the main screen synchronises. */
    private static void autosync(MainActivity main, PreferencesActivity settings) {
        switchOn(settings, R.string.key_autosync_enabled);
        ok();
        // main started the settings for result. Finishing them and passing their code and intent
        // to main by hand makes main run the synchronisation.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        settings.finish();
        shadowOf(main).receiveResult(opened.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void autosyncCarriesAChangeToAnotherDeviceOfTheSameDriveAccount() {
        MainActivity main = Screens.main();
        long cell = firstCell();
        setGrade(cell, "9.75");
        autosync(main, signInToDrive(main));
        waitFor("the synchronised copy", () -> drive.files.values().stream().anyMatch(f -> f.meta.get("name").getAsString().equals("sync_data.bak")));
        // The upload counts as done once sync_data.bak exists and the sync_upload_ok toast has
        // shown.
        waitFor("the app's answer", () -> main.getString(R.string.sync_upload_ok).equals(ShadowToast.getTextOfLatestToast()));

        // Another device: its own data, never synchronised, the same Google account.
        main.resetDatabase();
        PreferencesStore.getInstance(main).edit().clear().apply();
        GoogleSignIn.getClient(main, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        DriveServiceHelper.setInstance(null);
        MainActivity other = Screens.main();
        // This device must not already hold "9.75", so that value can only come from the
        // synchronised copy.
        assertFalse("9.75".equals(grade(cell)));
        autosync(other, signInToDrive(other));

        waitFor("the synchronised copy restored", () -> other.getString(R.string.sync_office_copyfile_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9.75", grade(cell));
    }

    @Test
    public void aSheetPickedInDriveAfterTheSignInFromTheImportScreenIsReadAsCsvAndCanBeShown() {
        MainActivity main = Screens.main();
        // The sheet goes into the Drive root with the CSV bytes as its content. The test later
        // compares the cached file with those bytes.
        DriveStandIn.Item sheet = drive.put("Marks", DriveStandIn.SHEET, "root",
                "Name;Surname\nAda;Lovelace\nAlan;Turing\n".getBytes(StandardCharsets.UTF_8));
        ImportActivity importScreen = (ImportActivity) Screens.menu(main, R.id.menu_import);
        click(importScreen.findViewById(R.id.ImportActivity_button_select));
        pickGoogleAccount(importScreen, "teacher@gmail.com");
        // After sign-in the import screen opens the picker page in the browser.
        assertEquals("https://picker2.app.example/", shadowOf(importScreen).getNextStartedActivity().getDataString());

        // The picker page hands the sheet back to the import screen.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://picker2.app.example/Marks/" + sheet.meta.get("id").getAsString()));
        back.setClassName(main, ImportActivity.class.getName());
        ImportActivity screen = (ImportActivity) Screens.start(back);

        // Both texts are polled together: the button must read Common_text_showfile and the file
        // name must read Marks.csv.
        waitFor("the sheet's file", () -> screen.getString(R.string.Common_text_showfile).contentEquals(((TextView) screen.findViewById(R.id.ImportActivity_button_import)).getText())
                && "Marks.csv".contentEquals(((TextView) screen.findViewById(R.id.ImportActivity_text_filename)).getText()));
        assertTrue(screen.findViewById(R.id.ImportActivity_button_import).isShown());
        // The sheet is saved in the cache as Marks.csv, byte for byte the same as the uploaded
        // text.
        assertEquals("Name;Surname\nAda;Lovelace\nAlan;Turing\n", new String(readCache(screen, "Marks.csv"), StandardCharsets.UTF_8));
    }

    private static byte[] readCache(Activity activity, String name) {
        // The IOException is rethrown as an AssertionError, so the callers need no throws clause
        // and a missing file fails the test.
        try {
            return java.nio.file.Files.readAllBytes(new java.io.File(activity.getCacheDir(), name).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
