/*
 * Every path into the app runs through start(), which installs the manifest's providers once per
 * Application and builds the activity with Robolectric's full setup. It then drains the main
 * looper and keeps following the activities that get started while the current one is finishing.
 * launch(), main(), menu() and next() only choose the intent that start() receives. The input
 * helpers (click, tap, type, ok) end with idle(), so the caller sees the app's answer at once. The
 * database helpers go through the DatabaseHelper singleton, waitFor() polls for work done on the
 * app's own threads, and the PDF helpers turn exported bytes into text a test can search. The only
 * shared state is the Application that the providers were last installed for.
 */
package com.tordador.cuadernoprofesor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.Purchases;
import com.tordador.cuadernoprofesor.backup.BackupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.AuthProviders;
import unnamed.DatabaseHelper;

/**
 * Plays the system's part for the app under Robolectric: installs the content providers of the
 * manifest, starts activities as the app asks and follows it from screen to screen. Also the
 * steps and look-ups the tests share.
 */
public final class Screens {
    /**
     * Robolectric gives each test a new Application. Comparing against this reference tells
     * installProviders() whether the current test's process already has its providers.
     */
    private static android.app.Application providersInstalledFor;

    private Screens() {
    }

    /**
     * Starts the launcher activity that the manifest names, then whatever it goes on to.
     */
    public static Activity launch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest marks as the launcher. If
        // that activity hands on and finishes, start() follows it to the next screen.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Signs a user in and starts the launcher, which then shows the main screen.
     */
    public static MainActivity main() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The flag is written before launch, so the launcher reads it as already off.
        unnamed.PreferencesStore.getInstance(app).edit().putBoolean("SHOW_ONBOARDING", false).apply();
        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        // Both calls return tasks that are not awaited here. The cast below throws
        // ClassCastException if the chain of started screens ends anywhere other than
        // MainActivity.
        auth.createUserWithEmailAndPassword("teacher@example.com", "secret1");
        auth.signInWithEmailAndPassword("teacher@example.com", "secret1");
        return (MainActivity) launch();
    }

    /**
     * Chooses the main screen's options menu item id, as a user does, and follows the screen it
     * starts, if any.
     */
    public static Activity menu(Activity activity, int id) {
        // clickMenuItem runs the activity's onOptionsItemSelected as a tap on the item would.
        shadowOf(activity).clickMenuItem(id);
        idle();
        // peek leaves the intent queued, so next() can take it with getNextStartedActivity. An
        // item that only opens a dialog or changes the same screen returns the activity itself.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? activity : next(activity);
    }

    /**
     * Starts the activity of intent and follows the activities it starts while it finishes.
     */
    public static Activity start(Intent intent) {
        // Providers come before the first activity, as they do in a real process.
        installProviders();
        Activity activity = create(intent);
        // A screen that starts another and finishes during setup is replaced by the screen it
        // started. getNextStartedActivity removes the intent from the queue, so each intent is
        // followed only once. The loop ends on a screen that is not finishing, or on a finishing
        // screen that started nothing, and that screen is returned.
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            activity = create(next);
        }
        return activity;
    }

    /**
     * The activity that activity last started, started in turn.
     */
    public static Activity next(Activity activity) {
        // Precondition: activity must have started something that has not been taken yet. A null
        // intent fails with a NullPointerException in create().
        return start(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * What the system does for a process before its activities: creates each provider the
     * manifest declares (Firebase and WorkManager start from theirs).
     */
    private static void installProviders() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A second start within the same test skips the installation, for example launch() called
        // after main().
        if (providersInstalledFor == app) {
            return;
        }
        providersInstalledFor = app;
        // The cache is cleared only when a new Application is seen, so this happens once per test.
        forgetFileProviderRoots();
        try {
            // GET_PROVIDERS fills PackageInfo.providers from the manifest. Each class is loaded by
            // name and created with its ProviderInfo, so it gets its declared authority before its
            // onCreate runs.
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // Either failure means the manifest and the classpath disagree. The exception is
            // wrapped unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static Activity create(Intent intent) {
        try {
            // Only explicit intents work here. An intent with no component, such as a chooser or
            // an ACTION_VIEW, fails on getComponent().
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, post-create, resume and makes the window visible, so the
            // returned activity is on screen.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Drains work posted during setup, such as fragment transactions and Handler posts,
            // before the caller looks at the screen.
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new process starts with no FileProvider roots: the library keeps them in a static cache,
     * which would otherwise point at an earlier test's data folder.
     */
    private static void forgetFileProviderRoots() {
        try {
            // sCache is FileProvider's private static map of authorities to path strategies, so it
            // is read with get(null). A library without that field makes this throw
            // IllegalStateException.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main thread run what the app has posted to it. */
    static void idle() {
        // Runs the tasks that are due now. Tasks posted with a delay still wait, which is why
        // SeatingTest advances the clock with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps view as a user does and lets the app answer. */
    static void click(View view) {
        // performClick calls the listener directly and skips touch dispatch and hit testing,
        // unlike tap().
        view.performClick();
        idle();
    }

    /** Touches the screen at the middle of view, as a user's finger does: the view under that point takes it. */
    static void tap(View view) {
        // Worked example: a view at window position (100, 40) that is 200×60 px is touched at
        // (200, 70).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Both events share the same down time, and the up event is stamped 50 ms later, well
        // short of a long press.
        long time = android.os.SystemClock.uptimeMillis();
        // Sending the events from the root lets the hierarchy hit-test the point. A field that
        // takes the touch gains focus, and type() relies on that focus.
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Types text on the keyboard into whichever field of dialog has the focus. */
    static void type(Dialog dialog, String text) {
        // The virtual keyboard map turns each character into the down and up key events a keyboard
        // would send, with shift added where needed. The decor view routes those events to the
        // focused view. Precondition: a field has focus (call tap() first).
        for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            dialog.getWindow().getDecorView().dispatchKeyEvent(key);
        }
        idle();
    }

    /** Presses OK (the positive button) of the latest dialog. */
    static void ok() {
        // Robolectric records the most recently shown dialog.
        ok(ShadowDialog.getLatestDialog());
    }

    /** Presses OK (the positive button) of dialog, of either AlertDialog kind. */
    static void ok(Dialog dialog) {
        // The framework and AppCompat AlertDialog classes share no type that declares getButton,
        // so each is cast separately. Any other Dialog fails with a ClassCastException. The dialog
        // stays open or closes as the app's listener decides.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /** The message the latest dialog shows. */
    static String dialogMessage() {
        // android.R.id.message is the TextView that AlertDialog fills from setMessage. A dialog
        // without a message gives null, and getText then fails.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The text fields of dialog, in layout order. */
    static List<EditText> editTexts(Dialog dialog) {
        // Starting from the decor view covers the whole window, including the dialog's custom
        // view.
        List<EditText> found = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth-first, visiting children in index order, which is the order they appear in the layout.
     * An EditText is recorded without looking inside it.
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The first column of the first row that sql, with args for its ?, gives on the app's database. */
    static long count(String sql, String... args) {
        // rawQuery binds args in order to the ? marks, and try-with-resources closes the cursor.
        // Callers use this for COUNT(*) queries and also for plain ids (firstCell, course ids).
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().rawQuery(sql, args)) {
            // Precondition: the query returns at least one row. With none, moveToFirst returns
            // false and getLong throws.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Lets the app's own threads (in real time: Robolectric's clock is simulated) and the main
     * thread run until condition holds; 60 s at most, as the first calls load and instrument
     * classes.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        // 6000 rounds with a 10 ms sleep each come to about 60 s, plus the time spent in idle and
        // in the checks. idle() runs before every check, so results the threads post back to the
        // main thread are applied. A condition that is already true returns without sleeping.
        for (int i = 0; i < 6000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the wait continue.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /**
     * on: the account holds an active premium entitlement (through the billing stand-in's test
     * hook), which the app hears of at once; off: the free plan again, as in a new process.
     */
    static void premium(boolean on) {
        if (on) {
            // One entitlement, keyed and named "Premium access" and marked active. The two nulls
            // leave the rest of CustomerInfo unset.
            Purchases.setTestCustomerInfo(new CustomerInfo(new EntitlementInfos(Map.of("Premium access", new EntitlementInfo("Premium access", true))), null, null));
        } else {
            Purchases.setTestCustomerInfo(null);
            // The active and premium flags on AuthProviders.state are cleared as well as the test
            // customer info.
            AuthProviders.state.setActive(false);
            AuthProviders.state.setPremium(false);
        }
    }

    /** What the system does when the user leaves the app (home button). */
    static void leave(Activity activity) {
        // Pause, then stop, in the order the system uses. The activity is not destroyed, so it
        // stays available to resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        idle();
    }

    /** The grades grid that main shows, once the main thread is idle. */
    static com.tordador.tablefixheaders.GradesFragment grid(MainActivity main) {
        // idle() first commits any fragment transaction the main screen has posted. The result is
        // null if nothing fills section_container, and the cast fails if another fragment type
        // does.
        idle();
        return (com.tordador.tablefixheaders.GradesFragment) main.getSupportFragmentManager().findFragmentById(R.id.section_container);
    }

    /** The id of the first grade cell of the database. */
    static long firstCell() {
        // Ordering by ID makes "first" the same on every call. count() returns the first column,
        // here the id.
        return count("SELECT ID FROM CELL ORDER BY ID LIMIT 1");
    }

    /** The grade stored in the cell cellId. */
    static String grade(long cellId) {
        // Precondition: the cell exists. The grade is returned as stored text, and null if GRADE
        // is null.
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().rawQuery("SELECT GRADE FROM CELL WHERE ID=?", new String[]{String.valueOf(cellId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Writes grade into the cell cellId straight in the database. */
    static void setGrade(long cellId, String grade) {
        // The update bypasses the app's screens. SettingsTest calls it before opening a screen, so
        // that screen loads the new value.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().execSQL("UPDATE CELL SET GRADE=? WHERE ID=?", new Object[]{grade, cellId});
    }

    /** The backup list's rows as the screen binds them: each row's type, a space and the name shown under its date. */
    static List<String> backupRows(BackupActivity screen) {
        RecyclerView list = screen.findViewById(android.R.id.list);
        // A RecyclerView creates and binds rows only during layout, so it is measured and laid out
        // here at exactly 1080×4000 px. Rows that fit in that height become children; rows beyond
        // it stay unbound and are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child index follows on-screen order from the top.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.subtitle)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.mark)).getText());
        }
        return rows;
    }

    /** The page at position of the academic settings (6 groups, 7 terms, 8 courses), brought on screen. */
    static <T extends androidx.fragment.app.Fragment> T academicPage(com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings settings, int position) {
        androidx.viewpager.widget.ViewPager pager = settings.findViewById(R.id.viewpager);
        // false jumps to the page without animation, so the page is attached once the looper is
        // idle.
        pager.setCurrentItem(position, false);
        idle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the page just made current. The cast to T is unchecked, so a wrong type only fails
        // where the caller uses it.
        return (T) settings.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** Adds the course name on the academic settings' courses page and makes it the active one. */
    static void addActiveCourse(com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings settings, String name) {
        // Position 8 is the courses page. Its button opens the add dialog, whose editText1 takes
        // the name, and OK saves it before activation.
        click(academicPage(settings, 8).getView().findViewById(R.id.addcoursefab));
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText(name);
        ok();
        activateCourse(settings, name);
    }

    /** Makes the course name the active one, from the edit button of its row on the courses page. */
    static void activateCourse(com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings settings, String name) {
        android.widget.ListView list = ((com.tordador.cuadernoprofesor.academic.FragmentListCourses) academicPage(settings, 8)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With a null convertView, getView builds and binds a new row for position i, detached
            // from the list. The click reaches whatever listener getView set on course_edit.
            View row = list.getAdapter().getView(i, null, list);
            // The name must match exactly. When names repeat, the first match wins.
            if (name.equals(((TextView) row.findViewById(R.id.course_name)).getText().toString())) {
                click(row.findViewById(R.id.course_edit));
                ((android.widget.Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switch_activo)).setChecked(true);
                ok();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The text of a PDF's content streams, inflated. */
    static String pdfText(byte[] pdf) throws Exception {
        // ISO-8859-1 maps each byte to the char of the same value, so indices in raw are byte
        // offsets into pdf. Inflater.setInput below depends on that.
        String raw = new String(pdf, java.nio.charset.StandardCharsets.ISO_8859_1);
        // The text starts with the whole raw file, so uncompressed content can be searched too.
        // Each inflated stream is appended after it.
        StringBuilder text = new StringBuilder(raw);
        int at = 0;
        // After each stream, at moves past its endstream, so the "stream" inside "endstream" is
        // not taken as a new stream.
        while ((at = raw.indexOf("stream", at)) >= 0) {
            // The data begins after the line break that follows the keyword. With a CR LF ending,
            // the LF is found, so start still lands on the first data byte.
            int start = raw.indexOf('\n', at) + 1;
            int end = raw.indexOf("endstream", start);
            // An unterminated stream ends the scan.
            if (end < 0) {
                break;
            }
            java.util.zip.Inflater inflater = new java.util.zip.Inflater();
            inflater.setInput(pdf, start, end - start);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                while (!inflater.finished()) {
                    int n = inflater.inflate(buf);
                    // inflate returns 0 when it needs more input or a preset dictionary. Neither
                    // will arrive, so the loop stops instead of spinning.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    out.write(buf, 0, n);
                }
            } catch (java.util.zip.DataFormatException e) {
                // not a compressed stream
            }
            // Whatever was inflated before a DataFormatException is still appended.
            text.append(out.toString("ISO-8859-1"));
            // 9 is the length of "endstream".
            at = end + 9;
        }
        return text.toString();
    }

    /**
     * The strings a PDF's pages show ([<hex>] TJ). The exporter's embedded fonts write glyph ids
     * (two bytes each) that keep the standard Macintosh order for ASCII (glyph = code - 29).
     */
    static String shownText(String content) {
        StringBuilder shown = new StringBuilder();
        // Group 1 is the hex between the brackets, and spaces before TJ are optional. Other text
        // operators, and arrays that hold spacing numbers, are not matched.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[<([0-9A-Fa-f]*)>\\] *TJ").matcher(content);
        while (m.find()) {
            String hex = m.group(1);
            // A string is read as two-byte glyph ids when its length is a multiple of 4 and it
            // starts with "00". For example, "00240025" gives 0x24 = 36, plus 29 = 65 'A', then
            // 'B'. "4869" starts with "48", so it is read one byte per character as "Hi".
            boolean glyphs = hex.length() % 4 == 0 && hex.startsWith("00");
            int step = glyphs ? 4 : 2;
            // Trailing digits shorter than step are dropped.
            for (int i = 0; i + step <= hex.length(); i += step) {
                int code = Integer.parseInt(hex.substring(i, i + step), 16);
                shown.append((char) (glyphs ? code + 29 : code));
            }
            // Each TJ string becomes one line.
            shown.append('\n');
        }
        return shown.toString();
    }
}
