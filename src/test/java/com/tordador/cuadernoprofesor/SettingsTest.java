/*
 * Checks the settings screen and the app-wide services around it. Settings screens are opened from
 * the main menu, and list choices are fed through choose(), which follows the same path a
 * preference dialog takes. What lands in PreferencesStore, the database, FirebaseAuth or the
 * result bundle is then read back. Several tests go on to relaunch or recreate a screen to show a
 * choice taking effect. Before each test, a release document for the current version is written to
 * Firestore; the updater test replaces it and serves the download from a local HttpServer. Locale,
 * sign-in, database and server are undone after every test.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;
import static com.tordador.cuadernoprofesor.Screens.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings;
import com.tordador.cuadernoprofesor.academic.GroupsFragment;
import com.tordador.cuadernoprofesor.academic.TermsFragment;
import com.tordador.cuadernoprofesor.activities.auth.LoginActivity;
import com.tordador.cuadernoprofesor.activities.updater.UpdaterActivity;
import com.tordador.cuadernoprofesor.preferences.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.PasswordUtils;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The default Locale is global to the JVM, so the one at class load is kept and restored after
     * each test.
     */
    private static final Locale START_LOCALE = Locale.getDefault();
    /**
     * Set only by the updater test, so tearDown stops it only when it exists.
     */
    private HttpServer server;

    @Before
    public void releaseDocument() {
        // The release the app checks, as the Firestore project holds it: this version, up to date.
        release(AppUtils.getAppVersionCode(RuntimeEnvironment.getApplication()), "http://127.0.0.1:1/none.apk");
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Delay 0 stops the server at once.
            server.stop(0);
        }
        Locale.setDefault(START_LOCALE);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    /**
     * Opens a private field for reading through reflection.
     */
    private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void release(long versionCode, String apk) {
        Map<String, Object> release = new HashMap<>();
        release.put("version_code", versionCode);
        release.put("apk", apk);
        release.put("release_notes", Arrays.asList("Faster grades", "New themes"));
        release.put("release_date", new Timestamp(new Date(1765000000000L)));
        // Writes the document at centros_settings/release; a later call replaces it. The returned
        // task is not awaited.
        FirebaseFirestore.getInstance().collection("centros_settings").document("release").set(release);
    }

    /** The settings screen, opened from the main screen's menu as a user does. */
    private static PreferencesActivity settings(MainActivity main) {
        return (PreferencesActivity) Screens.menu(main, R.id.menu_settings);
    }

    private static PreferenceFragmentCompat fragment(Activity settings) {
        // The preference fragment fills android.R.id.content.
        return (PreferenceFragmentCompat) ((PreferencesActivity) settings).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static <T extends Preference> T pref(Activity settings, int key) {
        // The int form looks up the key from a string resource.
        return fragment(settings).findPreference(settings.getString(key));
    }

    private static <T extends Preference> T pref(Activity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    private static void click(Preference preference) {
        preference.performClick();
        idle();
    }

    /** What a list preference's dialog does with the user's choice. */
    private static void choose(Preference preference, Object value) {
        // A listener that returns false keeps the old value, as a real preference would. Other
        // Preference types only have their listener called.
        if (preference.callChangeListener(value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else if (preference instanceof SwitchPreference) {
                ((SwitchPreference) preference).setChecked((Boolean) value);
            }
        }
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Bundle resultado(Activity settings) {
        Intent result = shadowOf(settings).getResultIntent();
        // null means the settings screen has not set a result.
        return result == null ? null : result.getBundleExtra("RESULTADO");
    }

    @Test
    public void themeChosenInTheSettingsColoursTheScreensAfterTheRestart() {
        MainActivity main = Screens.main();
        PreferencesActivity settings = settings(main);
        click(pref(settings, R.string.key_preferences_tema));
        ListView themes = dialog().getListView();
        // Position 1 in the theme list is the one the assertions expect to be green.
        shadowOf(themes).performItemClick(1);
        idle();

        assertEquals(R.style.AppTheme_Green, PreferencesStore.getInstance(settings).getInt("TEMA", 0));
        assertEquals(settings.getString(R.string.theme_green), pref(settings, R.string.key_preferences_tema).getSummary());
        assertTrue(resultado(settings).getBoolean("RESTART"));

        settings.finish();
        // The finished settings screen's result is handed to the main screen as if it had
        // returned. The main screen must then be destroyed, and a relaunch must pick up the new
        // theme.
        shadowOf(main).receiveResult(new Intent(main, PreferencesActivity.class), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        assertTrue(main.isDestroyed());
        MainActivity restarted = (MainActivity) Screens.launch();
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(restarted.getColor(R.color.theme_green_primary), primary.data);
    }

    @Test
    public void languageChosenShowsTheSettingsInThatLanguage() {
        PreferencesActivity settings = settings(Screens.main());
        // List value "1" must store "es".
        choose(pref(settings, R.string.KEY_language), "1");

        assertEquals("es", PreferencesStore.getInstance(settings).getString("LOCALE", null));
        assertEquals("Español", pref(settings, R.string.KEY_language).getSummary());
        assertTrue(resultado(settings).getBoolean("RESTART"));

        // A new settings screen shows the stored language.
        PreferencesActivity again = (PreferencesActivity) Screens.start(new Intent(settings, PreferencesActivity.class));
        assertEquals("Idioma", pref(again, R.string.KEY_language).getTitle().toString());
    }

    @Test
    public void fontSizeChosenIsKeptShownAndScalesTheTextAtTheNextStart() {
        MainActivity main = Screens.main();
        float normal = main.getResources().getConfiguration().fontScale;
        PreferencesActivity settings = settings(main);
        // Value "2" must scale fonts by 1.3 at the next launch: with a normal scale of 1.0, the
        // relaunched scale is 1.3.
        choose(pref(settings, R.string.KEY_font_size), "2");

        assertEquals("2", PreferencesStore.getInstance(settings).getString(settings.getString(R.string.KEY_font_size), null));
        assertEquals("Extra large", pref(settings, R.string.KEY_font_size).getSummary());
        assertEquals(normal * 1.3f, Screens.launch().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void photosFolderPickedIsKept() {
        PreferencesActivity settings = settings(Screens.main());
        click(pref(settings, R.string.key_preferences_backup_photos_dir));
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APhotos");
        // The picker's result is returned with a tree URI. Its path becomes the preference and the
        // summary, and the full URI is kept under its own key.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(folder));
        idle();

        PreferencesStore prefs = PreferencesStore.getInstance(settings);
        assertEquals(folder.getPath(), prefs.getString(settings.getString(R.string.key_preferences_backup_photos_dir), null));
        assertEquals(folder.toString(), prefs.getString("PREFERENCES_PHOTOS_URI_DEST", null));
        assertEquals(folder.getPath(), pref(settings, R.string.key_preferences_backup_photos_dir).getSummary());
    }

    @Test
    public void displayOptionChangedRestartsTheMainScreen() {
        MainActivity main = Screens.main();
        PreferencesActivity settings = settings(main);
        choose(pref(settings, R.string.key_preferences_show_average), false);

        // The fallback is true, so the assertion passes only if false was stored.
        assertFalse(PreferencesStore.getInstance(settings).getBoolean(settings.getString(R.string.key_preferences_show_average), true));
        assertTrue(resultado(settings).getBoolean("RESTART"));
    }

    @Test
    public void passwordIsSetThenRemovedThenSetAgain() {
        PreferencesActivity settings = settings(Screens.main());
        Preference password = pref(settings, R.string.key_preferences_set_password);

        click(password);
        ((EditText) dialog().findViewById(R.id.set_password_editText1)).setText("1234");
        ((EditText) dialog().findViewById(R.id.set_password_editText2)).setText("1234");
        ok();
        assertEquals("1234", PasswordUtils.getStoredPassword(settings));

        // With a password set, the same item asks for it before removing it.
        click(password);
        Screens.editTexts(dialog()).get(0).setText("1234");
        ok();
        assertNull(PasswordUtils.getStoredPassword(settings));

        click(password);
        ((EditText) dialog().findViewById(R.id.set_password_editText1)).setText("abcd");
        ((EditText) dialog().findViewById(R.id.set_password_editText2)).setText("abcd");
        ok();
        assertEquals("abcd", PasswordUtils.getStoredPassword(settings));
    }

    @Test
    public void passwordSetInTheSettingsIsAskedForAtTheNextStart() {
        PreferencesActivity settings = settings(Screens.main());
        click(pref(settings, R.string.key_preferences_set_password));
        ((EditText) dialog().findViewById(R.id.set_password_editText1)).setText("1234");
        ((EditText) dialog().findViewById(R.id.set_password_editText2)).setText("1234");
        ok();

        MainActivity main = (MainActivity) Screens.launch();
        // The launch shows the password prompt, and a wrong entry keeps it open.
        Screens.editTexts(dialog()).get(0).setText("9999");
        ok();
        assertEquals(main.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        // Turning the device while it is asked for asks again; once given, a turn does not.
        AlertDialog asked = dialog();
        main = turn(main);
        // After a turn, a new prompt must be showing.
        assertTrue(dialog() != asked && dialog().isShowing());
        Screens.editTexts(dialog()).get(0).setText("1234");
        ok();
        assertFalse(dialog().isShowing());
        assertFalse(main.isFinishing());
        asked = dialog();
        turn(main);
        // After the right password, a turn leaves the same dialog as the latest, so no new prompt
        // is shown.
        assertTrue(dialog() == asked);
    }

    /** Turns the device: the screen is made again; gives the new one. */
    private static MainActivity turn(MainActivity main) {
        // recreate() builds a new MainActivity. The one that is resumed and is not the old one is
        // returned.
        main.recreate();
        idle();
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof MainActivity && activity != main) {
                return (MainActivity) activity;
            }
        }
        throw new AssertionError("no new main screen");
    }

    @Test
    public void wrongPasswordKeepsThePassword() {
        PreferencesActivity settings = settings(Screens.main());
        Preference password = pref(settings, R.string.key_preferences_set_password);
        click(password);
        ((EditText) dialog().findViewById(R.id.set_password_editText1)).setText("1234");
        ((EditText) dialog().findViewById(R.id.set_password_editText2)).setText("1234");
        ok();

        click(password);
        Screens.editTexts(dialog()).get(0).setText("9999");
        ok();

        // A wrong password leaves the stored password unchanged.
        assertEquals(settings.getString(R.string.password_wrong), dialogMessage());
        assertEquals("1234", PasswordUtils.getStoredPassword(settings));
    }

    @Test
    public void differentPasswordsAreNotSaved() {
        PreferencesActivity settings = settings(Screens.main());
        click(pref(settings, R.string.key_preferences_set_password));
        ((EditText) dialog().findViewById(R.id.set_password_editText1)).setText("1234");
        ((EditText) dialog().findViewById(R.id.set_password_editText2)).setText("1243");
        ok();

        // Mismatched entries store nothing.
        assertEquals(settings.getString(R.string.set_password_error_mismatch), dialogMessage());
        assertNull(PasswordUtils.getStoredPassword(settings));
    }

    @Test
    public void sampleDataIsDeletedAndCreatedAgain() {
        PreferencesActivity settings = settings(Screens.main());
        long seeded = count("SELECT COUNT(*) FROM STUDENT WHERE SAMPLE=1");
        assertTrue(seeded > 0);

        // "B" deletes the sample data once OK is pressed, and the result then asks for a refresh.
        choose(pref(settings, R.string.key_preferences_load_sample_data), "B");
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM STUDENT WHERE SAMPLE=1"));
        assertTrue(resultado(settings).getBoolean("REFRESH"));

        // "C" recreates the data off the main thread; its toast marks the end of the work.
        choose(pref(settings, R.string.key_preferences_load_sample_data), "C");
        ok();
        waitFor("the sample data", () -> settings.getString(R.string.sample_data_ok).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(seeded, count("SELECT COUNT(*) FROM STUDENT WHERE SAMPLE=1"));
        assertEquals(settings.getString(R.string.sample_data_ok), ShadowToast.getTextOfLatestToast());
        // The sample columns made again keep their grade type's 2 decimals: 8.5 is not rounded up.
        Screens.setGrade(Screens.firstCell(), "8.5");
        // A new main screen reads the cell that setGrade wrote.
        assertEquals("8.5", Screens.grid(Screens.main()).tableFixHeaders.getCell(0, 0).gradeText.getText().toString());
    }

    @Test
    public void sampleDataCreatedAgainLeavesAnotherCoursesGroupsAndTermsInThatCourse() {
        MainActivity main = Screens.main();
        String first;
        // Keeps the active course's name, so it can be made active again afterwards.
        try (android.database.Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery("SELECT NAME FROM CURSO WHERE ACTIVO=1", null)) {
            c.moveToFirst();
            first = c.getString(0);
        }
        // Another course with a group and a term of its own, then the first course active again.
        ActivityAcademicSettings academic = (ActivityAcademicSettings) Screens.menu(main, R.id.menu_academic);
        Screens.addActiveCourse(academic, "2027-28");
        Screens.click(Screens.<GroupsFragment>academicPage(academic, 6).getView().findViewById(R.id.academic_list_fab));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nome_disciplina)).setText("4B");
        ok();
        Screens.click(Screens.<TermsFragment>academicPage(academic, 7).getView().findViewById(R.id.academic_list_fab));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.evalEditText)).setText("Summer");
        ok();
        Screens.activateCourse(academic, first);
        // The other course's id, as text for binding to the ? marks below.
        String other = String.valueOf(count("SELECT ID FROM CURSO WHERE NAME=?", "2027-28"));

        PreferencesActivity settings = settings(Screens.main());
        choose(pref(settings, R.string.key_preferences_load_sample_data), "B");
        ok();
        choose(pref(settings, R.string.key_preferences_load_sample_data), "C");
        ok();
        waitFor("the sample data", () -> settings.getString(R.string.sample_data_ok).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        // Recreating the sample data leaves the other course's own group and term in place and
        // adds no sample groups to it.
        assertEquals(1, count("SELECT COUNT(*) FROM GROUPS WHERE NAME='4B' AND CURSOID=?", other));
        assertEquals(1, count("SELECT COUNT(*) FROM TERM WHERE NAME='Summer' AND CURSOID=?", other));
        assertEquals(0, count("SELECT COUNT(*) FROM GROUPS WHERE SAMPLE=1 AND CURSOID=?", other));
    }

    @Test
    public void studentsPersonalDataIsErasedAndTheirNamesCutToTheFirstLetter() {
        PreferencesActivity settings = settings(Screens.main());
        // The first student gets a one-letter name, a surname and an email.
        DatabaseHelper.getInstance(settings).getDatabase().execSQL("UPDATE STUDENT SET NAME='A', SURNAME='Lovelace', EMAIL='ada@example.com' WHERE ID=(SELECT MIN(ID) FROM STUDENT)");
        click(pref(settings, "key_preferences_delete_personal_info"));
        ok();

        // No student may keep any contact details, date of birth or photo, or a name longer than
        // one letter.
        assertEquals(0, count("SELECT COUNT(*) FROM STUDENT WHERE EMAIL<>'' OR TEL<>'' OR DOB<>'' OR PHOTO<>'' OR LENGTH(NAME)>1"));
        // The surname is cut to its first letter as well.
        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT WHERE NAME='A' AND SURNAME='L'"));
        assertEquals(settings.getString(R.string.ID_personal_info_deleted_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studentsPersonalDataIsErasedAlsoForAStudentWithoutASurname() {
        PreferencesActivity settings = settings(Screens.main());
        // The student dialogs ask for a surname, so the one left without it comes from the database.
        DatabaseHelper.getInstance(settings).getDatabase().execSQL("UPDATE STUDENT SET NAME=?, SURNAME=?, EMAIL=? WHERE ID=(SELECT MIN(ID) FROM STUDENT)",
                new Object[]{"Grace", "", "grace@example.com"});
        click(pref(settings, "key_preferences_delete_personal_info"));
        ok();

        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT WHERE NAME='G' AND SURNAME='' AND EMAIL=''"));
        assertEquals(0, count("SELECT COUNT(*) FROM STUDENT WHERE EMAIL<>'' OR LENGTH(NAME)>1 OR LENGTH(SURNAME)>1"));
    }

    @Test
    public void signOutGoesBackToTheSignIn() {
        PreferencesActivity settings = settings(Screens.main());
        Preference login = pref(settings, R.string.KEY_LOGIN);
        // The summary shows the signed-in email after a fixed prefix.
        assertEquals(settings.getString(R.string.ID_general_login_summary2) + "teacher@example.com", login.getSummary());

        click(login);
        ok();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out starts LoginActivity and changes the item's title.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(settings.getString(R.string.ID_general_nologin_title), login.getTitle().toString());
    }

    @Test
    public void subscriptionInfoShowsThePlanOfTheAccountAndItsDateInTheChosenFormat() {
        MainActivity main = Screens.main();
        Map<String, Object> premium = new HashMap<>();
        premium.put("expires_date", "2099-01-01T00:00:00Z");
        premium.put("product_identifier", "yearly_subscription");
        Map<String, Object> customer = new HashMap<>();
        customer.put("entitlements", Map.of("Premium access", premium));
        // The customer document is keyed by the signed-in user's uid.
        FirebaseFirestore.getInstance().collection("customers").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).set(customer);

        // Date format "2" is chosen on one settings screen; a second screen, opened afterwards,
        // reads it along with the plan.
        choose(pref(settings(main), R.string.key_preferences_date_format), "2");

        PreferencesActivity settings = settings(main);
        Preference info = pref(settings, R.string.KEY_SUBINFO);
        assertEquals(settings.getString(R.string.ID_subscription_type_yearly_title), info.getTitle().toString());
        // The summary must begin with "Renews on" and a date written as four digits, two digits
        // and two digits separated by hyphens.
        assertTrue(info.getSummary().toString(), info.getSummary().toString().matches("Renews on 2\\d{3}-\\d{2}-\\d{2} .*"));
    }

    @Test
    public void accountIsDeletedAfterTheQuestion() {
        PreferencesActivity settings = settings(Screens.main());
        click(pref(settings, R.string.id_account_delete));
        assertEquals(settings.getString(R.string.ID_account_delete_question2), dialogMessage());
        ok();

        // After deletion, signing in again gives no user.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("teacher@example.com", "secret1");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void feedbackOpensAnEmail() {
        PreferencesActivity settings = settings(Screens.main());
        click(pref(settings, R.string.key_preferences_feedback));

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The started intent is a chooser wrapping a mailto SENDTO intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
    }

    @Test
    public void freeUserGetsThePlansInsteadOfDriveBackups() {
        PreferencesActivity settings = settings(Screens.main());
        SwitchPreference drive = pref(settings, R.string.key_automatic_backup_drive);
        // The listener refuses the switch for a free user, so it stays off.
        choose(drive, true);

        assertFalse(drive.isChecked());
        assertEquals(settings.getString(R.string.premium_feature), dialogMessage());
        ok();
        // OK on the premium message sets SHOW_PRICE_PLAN in the result.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("SHOW_PRICE_PLAN", false));
    }

    @Test
    public void newReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "PK-new-version".getBytes();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gradebook.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        // Version 999 with the local URL replaces the document written before the test, so the
        // update item appears.
        release(999, "http://127.0.0.1:" + server.getAddress().getPort() + "/gradebook.apk");
        // Lets the app start the install without asking for the permission first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);

        PreferencesActivity settings = settings(Screens.main());
        Preference update = pref(settings, R.string.key_preferences_update);
        assertTrue(update.isVisible());
        assertEquals(settings.getString(R.string.ID_app_update_instructions2), update.getSummary());

        click(update);
        UpdaterActivity updater = (UpdaterActivity) Screens.next(settings);
        assertEquals(updater.getString(R.string.availableVersion, "999"), updater.binding.versionText.getText().toString());
        updater.binding.updateButton.performClick();
        // The download runs on the app's threads, so the test polls until the install button
        // shows.
        waitFor("the download", () -> updater.binding.installButton.getVisibility() == android.view.View.VISIBLE);

        assertEquals(updater.getString(R.string.download_complete), updater.binding.statusText.getText().toString());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.tordador.cuadernoprofesor.fileprovider", install.getData().getAuthority());
        // The FileProvider URI's last segment names the file saved under cache/updates.
        File downloaded = new File(updater.getCacheDir(), "updates/" + install.getData().getLastPathSegment());
        assertEquals(new String(apk), new String(Files.readAllBytes(downloaded.toPath())));
    }

    @Test
    public void weeklyReminderIsArmedAtStartAndPostsItsNotification() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm already exists because the app arms it as it starts.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver gets the alarm's saved intent directly, as if the alarm had fired.
        new NotificationService().onReceive(app, fired);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.weekly_notification_message), shadowOf(posted).getContentText().toString());
    }

    /** A push message with a title, a body and an action arrives while the app's process has importance. */
    private static void pushMessage(int importance) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        // The gcm.n.* keys are where RemoteMessage reads a notification's title and body.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Offer");
        data.putString("gcm.n.body", "Half price this week");
        data.putString("action", "paywall");
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.uid = app.getApplicationInfo().uid;
        process.importance = importance;
        // The process list holds only this app, with the given importance, which decides whether
        // it counts as foreground or background.
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.List.of(process));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data));
        idle();
    }

    @Test
    public void pushMessageInTheBackgroundPostsANotification() {
        pushMessage(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Offer", shadowOf(posted).getContentTitle().toString());
        assertEquals("Half price this week", shadowOf(posted).getContentText().toString());
    }

    @Test
    public void pushMessageWhileTheAppIsOpenIsShownOnTheMainScreen() {
        Screens.main();
        pushMessage(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // With the main screen open, the message body appears in a dialog instead of a
        // notification.
        assertEquals("Half price this week", dialogMessage());
    }

    @Test
    public void androidBackupTakesTheDatabaseFile() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Creating the helper makes the database file exist before the agent is inspected.
        DatabaseHelper.getInstance(app);
        MyBackupAgent agent = new MyBackupAgent();
        java.lang.reflect.Method attach = android.content.ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        // BackupAgent normally gets its context from the system, so attachBaseContext is called
        // through reflection before onCreate registers the helpers.
        attach.invoke(agent, app);
        agent.onCreate();

        // The file the agent's helper backs up, as FileBackupHelper resolves it.
        Object dispatcher = field(android.app.backup.BackupAgentHelper.class, "mDispatcher").get(agent);
        Map<?, ?> helpers = (Map<?, ?>) field(dispatcher.getClass(), "mHelpers").get(dispatcher);
        // Helpers are stored under the key the agent registered them with.
        Object files = helpers.get("CuadernoProfesorFiles");
        File filesDir = (File) field(android.app.backup.FileBackupHelper.class, "mFilesDir").get(files);
        String[] names = (String[]) field(android.app.backup.FileBackupHelper.class, "mFiles").get(files);

        File database = app.getDatabasePath("data.cpdb");
        assertTrue(database.exists());
        // The helper's first file, resolved against its files folder, must be the app's database
        // file.
        assertEquals(database.getCanonicalFile(), new File(filesDir, names[0]).getCanonicalFile());
    }
}
