/*
 * Robolectric tests that drive the timetable screen the way a user does, through clicks, list
 * choices and dialog OK buttons, and then check the outcome in the SQLite tables, in the
 * preferences, on the grid views, in scheduled alarms and in an exported PDF. The static helpers
 * chain together: a click opens a dialog, dialog() picks up the newest one, choose() or ok() acts
 * on it, and text() or count() reads the result back.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.horario.HorarioActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import unnamed.ClassCell;
import unnamed.DatabaseHelper;
import unnamed.DayHeaderCell;
import unnamed.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    /**
     * Clears what would otherwise carry over into the next test: the Firebase sign-in and the
     * shared DatabaseHelper instance.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    /**
     * Each click that opens a dialog makes it the latest one, so helpers must fetch the dialog
     * again after every click rather than keep an old reference.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        AlertDialog d = dialog();
        // Clicks list row item with no view and id 0; idle() then runs the queued main-looper work
        // so any dialog the choice opens is showing.
        d.getListView().performItemClick(null, item, 0);
        idle();
    }

    private static String text(String sql) {
        // Returns the first column of the first row, or null when the query finds no rows;
        // try-with-resources closes the cursor on both paths.
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query(sql)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static HorarioActivity timetable(MainActivity main) {
        return (HorarioActivity) Screens.menu(main, R.id.menu_timetable);
    }

    /** Adds the hours start to end with the add button, as a user does. */
    private static void addHours(HorarioActivity h, int startHour, int endHour) {
        click(h.findViewById(R.id.fab_hours));
        AlertDialog d = dialog();
        TimePicker start = d.findViewById(R.id.tpStart);
        TimePicker end = d.findViewById(R.id.tpEnd);
        // Minutes are set to zero so the stored times come out as '08:00' and '09:00', the strings
        // the tests query for.
        start.setHour(startHour);
        start.setMinute(0);
        end.setHour(endHour);
        end.setMinute(0);
        ok(d);
    }

    private static ClassCell cell(HorarioActivity h, int row, int day) {
        // The row is the hour's index in gridTable and the day is the column, which matches DIA in
        // HORARIO: column 1 is the slot the tests read back with DIA=1.
        return (ClassCell) ((TableRow) h.gridTable.getChildAt(row)).getChildAt(day);
    }

    /** Opens the slot's edit dialog (the first option) and saves subject and room. */
    private static void editSlot(HorarioActivity h, int row, int day, String subject, String room) {
        click(cell(h, row, day));
        choose(0);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editName)).setText(subject);
        ((EditText) d.findViewById(R.id.editRoom)).setText(room);
        ok(d);
    }

    @Test
    public void slotIsAddedEditedAndDeleted() {
        HorarioActivity h = timetable(Screens.main());
        addHours(h, 8, 9);

        // One added hour writes seven HORARIO rows, one per day, while the grid row shows only
        // five cells.
        assertEquals(7, count("SELECT COUNT(*) FROM HORARIO WHERE HORA_INICIO='08:00' AND HORA_FIN='09:00'"));
        assertEquals(1, h.gridTable.getChildCount());
        assertEquals(5, ((TableRow) h.gridTable.getChildAt(0)).getChildCount());
        assertEquals("Monday", ((DayHeaderCell) ((TableRow) h.dayHeaderTable.getChildAt(0)).getChildAt(0)).dayText.getText().toString());

        editSlot(h, 0, 1, "Maths", "A1");
        assertEquals("Maths", text("SELECT TEXTO FROM HORARIO WHERE DIA=1 AND HORA_INICIO='08:00'"));
        assertEquals(1, count("SELECT COUNT(*) FROM HORARIO WHERE TEXTO='Maths'"));
        assertEquals("Maths", cell(h, 0, 1).getTitle().getText().toString());
        assertEquals("A1", cell(h, 0, 1).room);

        // The second option clears the slot once the confirmation dialog gets OK. The row stays in
        // HORARIO with an empty TEXTO, so the query returns "" rather than null.
        click(cell(h, 0, 1));
        choose(1);
        ok(dialog());
        assertEquals("", text("SELECT TEXTO FROM HORARIO WHERE DIA=1 AND HORA_INICIO='08:00'"));
        assertEquals("", cell(h, 0, 1).getTitle().getText().toString());
    }

    @Test
    public void theColourButtonClearsASlotsColour() {
        HorarioActivity h = timetable(Screens.main());
        addHours(h, 8, 9);
        String colour = "SELECT COLOR FROM HORARIO WHERE DIA=1 AND HORA_INICIO='08:00'";
        click(cell(h, 0, 1));
        choose(0);
        AlertDialog edit = dialog();
        // colorBox opens the colour picker and the first colour is picked, so the stored COLOR is
        // COLORS[0] written as a decimal string.
        click(edit.findViewById(R.id.colorBox));
        AcademicTest.pickFirstColour();
        ok(edit);
        assertEquals(String.valueOf(unnamed.ColorPicker.COLORS[0]), text(colour));

        click(cell(h, 0, 1));
        choose(0);
        edit = dialog();
        // colorBtn resets the colour, which is stored as "0".
        click(edit.findViewById(R.id.colorBtn));
        ok(edit);
        assertEquals("0", text(colour));
    }

    @Test
    public void overlappingHoursAreRefused() {
        HorarioActivity h = timetable(Screens.main());
        addHours(h, 8, 10);
        // 9:00 to 11:00 overlaps the stored 8:00 to 10:00 between 9 and 10, so the app shows the
        // conflict toast and no second set of seven rows is written.
        addHours(h, 9, 11);

        assertEquals(h.getString(R.string.exception_bd_conflict), ShadowToast.getTextOfLatestToast());
        assertEquals(7, count("SELECT COUNT(*) FROM HORARIO"));
    }

    @Test
    public void timetableNameIsAdded() {
        HorarioActivity h = timetable(Screens.main());
        // The first title cell opens the list of timetable names; after the new name is saved the
        // list holds two entries, the existing timetable and "Second term".
        click(h.titleTable.getChildAt(0));
        AlertDialog d = dialog();
        d.findViewById(R.id.add_button).performClick();
        ((EditText) d.findViewById(R.id.text_edit)).setText("Second term");
        click(d.findViewById(R.id.edit_button));

        assertEquals(1, count("SELECT COUNT(*) FROM HORARIO_NOMBRE WHERE NOMBRE='Second term'"));
        assertEquals(2, ((RecyclerView) d.findViewById(android.R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void zoomEnlargesTheCellsAndZoomFitPutsTheDayHeadersBackOverTheirDays() {
        HorarioActivity h = timetable(Screens.main());
        addHours(h, 8, 9);
        int width = (int) h.getResources().getDimension(R.dimen.col_default_width);

        click(h.findViewById(R.id.zoom_plus_cursoids));

        int zoomed = PreferencesStore.getInstance(h).getInt("HORARIO_COL_W", 0);
        // One zoom step widens the columns by a fifteenth; for example a default width of 150 px
        // becomes (int)(150 * 16/15) = 160.
        assertEquals((int) (width * (1f / 15 + 1f)), zoomed);
        assertEquals(zoomed, ((DayHeaderCell) ((TableRow) h.dayHeaderTable.getChildAt(0)).getChildAt(0)).getLayoutParams().width);
        click(h.findViewById(R.id.zoom_fit_cursoids));
        // Zoom fit stores 0, which getInt also returns when the key is absent.
        assertEquals(0, PreferencesStore.getInstance(h).getInt("HORARIO_COL_W", 0));
        // The day headers stand over their days again.
        int[] header = new int[2];
        int[] slot = new int[2];
        ((TableRow) h.dayHeaderTable.getChildAt(0)).getChildAt(1).getLocationInWindow(header);
        cell(h, 0, 1).getLocationInWindow(slot);
        assertEquals(slot[0], header[0]);
    }

    @Test
    public void remindersAreSetForClasses() {
        HorarioActivity h = timetable(Screens.main());
        addHours(h, 8, 9);
        // Monday's slot, the first row: its id is 1
        editSlot(h, 0, 0, "Maths", "A1");
        long slotId = Long.parseLong(text("SELECT ID FROM HORARIO WHERE DIA=0 AND HORA_INICIO='08:00'"));
        String weekly = h.getString(R.string.weekly_notification_message);
        // Makes the shadow AlarmManager report that exact alarms may be scheduled, before the
        // switch is turned on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        click(h.findViewById(R.id.add_notifications));
        AlertDialog d = dialog();
        ((SwitchCompat) d.findViewById(R.id.switchEnableNotifications)).setChecked(true);
        ok(d);

        assertEquals(1, count("SELECT SEND_NOTIFICATIONS FROM HORARIO_NOMBRE WHERE ID=" + h.getNameId()));
        AlarmManager alarms = (AlarmManager) h.getSystemService(Context.ALARM_SERVICE);
        Intent delivered = alarmFor(alarms, slotId);
        assertNotNull(delivered);
        assertEquals(NotificationService.class.getName(), delivered.getComponent().getClassName());
        // The slot's alarm carries the subject and room that editSlot saved, and another alarm
        // carries the weekly message.
        assertEquals(h.getString(R.string.notification_will_have_class_in, "Maths", "A1"), delivered.getStringExtra("notification_message"));
        assertTrue(alarmSays(alarms, weekly));

        click(h.findViewById(R.id.add_notifications));
        d = dialog();
        ((SwitchCompat) d.findViewById(R.id.switchEnableNotifications)).setChecked(false);
        ok(d);
        // Turning notifications off removes the per-slot alarm but leaves the weekly one in place.
        assertNull(alarmFor(alarms, slotId));
        assertTrue(alarmSays(alarms, weekly));
    }

    /** Whether an alarm is set that will deliver message. */
    private static boolean alarmSays(AlarmManager alarms, String message) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Reads the intent stored in each alarm's PendingIntent through its Robolectric
            // shadow.
            if (message.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("notification_message"))) {
                return true;
            }
        }
        return false;
    }

    /** What the alarm set for the slot slotId will deliver, or null when none is set. */
    private static Intent alarmFor(AlarmManager alarms, long slotId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // An intent without notification_id reads as 0; the int extra is widened to long
            // before it is compared with slotId.
            if (intent.getIntExtra("notification_id", 0) == slotId) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void gradesOfASlotsGroupOpenInTheMainScreen() {
        MainActivity main = Screens.main();
        HorarioActivity h = timetable(main);
        addHours(h, 8, 9);
        click(cell(h, 0, 0));
        choose(0);
        AlertDialog edit = dialog();
        // nameCourseIcon opens the list of groups, and choose(0) puts the first group into the
        // slot, so the cell then shows that group's NAME.
        click(edit.findViewById(R.id.nameCourseIcon));
        choose(0);
        ok(edit);
        long groupId = Long.parseLong(text("SELECT GROUPID FROM HORARIO WHERE DIA=0 AND HORA_INICIO='08:00'"));
        assertEquals(text("SELECT NAME FROM GROUPS WHERE ID=" + groupId), cell(h, 0, 0).getTitle().getText().toString());

        // Once a group is set, the slot's first option finishes the timetable with a result
        // instead of opening the edit dialog.
        click(cell(h, 0, 0));
        choose(0);
        assertTrue(h.isFinishing());
        // Robolectric does not pass the result back on its own, so the result code and intent of
        // the finished activity are handed to main by hand; idle() then lets main act on them.
        shadowOf(main).receiveResult(new Intent(main, HorarioActivity.class), shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
        idle();

        assertEquals(groupId, main.groupId);
        assertEquals(MainActivity.SECTION_GRADES, main.currentSection);
        // The group chosen in the slot becomes main's current group, its grades section opens, and
        // GROUPID is saved in the preferences.
        assertEquals(groupId, PreferencesStore.getInstance(main).getInt("GROUPID", 0));
    }

    @Test
    public void timetableIsExportedToPdf() throws Exception {
        HorarioActivity h = timetable(Screens.main());
        addHours(h, 8, 9);
        editSlot(h, 0, 3, "Chemistry", "Lab");

        click(h.findViewById(R.id.exportar_horario_icono));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.editText)).setText("horario");
        ((CheckBox) d.findViewById(R.id.fileNameCheck)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.radioButtonPortrait)).setChecked(true);
        ok(d);

        File pdf = new File(h.getCacheDir(), "horario.pdf");
        assertTrue(pdf.exists());
        // pdfText turns the bytes into a string so the header and the drawing operators can be
        // searched for.
        String content = Screens.pdfText(Files.readAllBytes(pdf.toPath()));
        assertTrue(content.startsWith("%PDF"));
        assertTrue(content.contains(glyphs("08:00 - 09:00")));
        assertTrue(content.contains(glyphs("Chemistry")));
        // an A4 page standing up
        assertTrue(content.contains("/MediaBox [0.0 0.0 595 842]"));
    }

    /**
     * text as the PDF's embedded OpenSans writes it: glyph numbers in hex, which for basic Latin
     * are the character codes less 29.
     */
    private static String glyphs(String text) {
        StringBuilder hex = new StringBuilder("<");
        for (char c : text.toCharArray()) {
            // Each character becomes four hex digits; for example 'A' (65) gives 65 - 29 = 36,
            // written as 0024, so "A" becomes "<0024>".
            hex.append(String.format("%04X", c - 29));
        }
        return hex.append(">").toString();
    }

}
