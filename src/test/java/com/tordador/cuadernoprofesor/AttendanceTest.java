/*
 * Robolectric tests that drive the attendance section of the main screen: its grid of students and
 * date columns, adding, editing and deleting days, date order and filtering, the term spinner and
 * its premium gate, the kinds editor, CSV and PDF export, the summary screens, the duplicate-row
 * worker and a grade type worked out from attendance. Each test starts from the main activity with
 * the attendance section already opened. It acts through views and dialogs found by ID or tag,
 * then checks both the on-screen tables and SQL counts against the app database. Helpers insert
 * ATTENDANCE_LIST rows directly to set up past days, then reopen the section so a new grid reads
 * them. Teardown turns premium off, signs out of Firebase and resets the database singleton.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.mikepenz.iconics.IconicsDrawable;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import com.tordador.cuadernoprofesor.activities.ListaAsistenciaActivity;
import com.tordador.cuadernoprofesor.activities.ListaAsistenciaDetalleActivity;
import unnamed.AppUtils;
import unnamed.PreferencesStore;
import unnamed.AttendanceBodyCellView;
import unnamed.AttendanceFragment;
import unnamed.DatabaseHelper;
import unnamed.DateHeaderCell;
import unnamed.StudentCell;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * The running main activity; it is reassigned in the grade-type test once the academic
     * settings screen returns.
     */
    private MainActivity main;
    private AttendanceFragment grid;
    /**
     * Group and term the sample data opens on, read from the activity at setup; insertDay,
     * insertRow and every SQL check filter by them.
     */
    private long groupId;
    /**
     * Reassigned in the all-terms export test so insertDay writes into the second term, then set
     * back.
     */
    private long termId;

    @Before
    public void openAttendance() {
        // The grid loads in an AsyncTask: here it runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Screens.main();
        groupId = main.groupId;
        termId = main.termId;
        open();
    }

    @After
    public void tearDown() {
        // Premium, the Firebase session and the DatabaseHelper singleton outlive a single test, so
        // they are reset here before the next one starts.
        Screens.premium(false);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    /**
     * Selects the attendance menu item, takes the fragment now in section_container, then idles
     * the main looper so pending work finishes. Tests call it again after writing rows straight
     * into the database, so a new fragment loads them.
     */
    private void open() {
        Screens.menu(main, R.id.menu_attendance);
        grid = (AttendanceFragment) main.getSupportFragmentManager().findFragmentById(R.id.section_container);
        idle();
    }

    private static Dialog dialog() {
        // Helpers assume the dialog they need is the most recent one, so nested dialogs must be
        // handled innermost first.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Tags as the helpers use them: 2 is the date header table, 3 the student name column and 4
     * the body of attendance cells.
     */
    private TableLayout table(int tag) {
        return grid.getView().findViewWithTag(tag);
    }

    /** The date headers shown, left to right (the header row ends with a spacer). */
    private int dateColumns() {
        TableRow header = (TableRow) table(2).getChildAt(0);
        // For example, two dates give three children and a result of 2; an empty grid has only the
        // spacer, giving 0.
        return header.getChildCount() - 1;
    }

    private DateHeaderCell dateHeader(int column) {
        return (DateHeaderCell) ((TableRow) table(2).getChildAt(0)).getChildAt(column);
    }

    /** Adds an attendance day through the + button: the kind at grid position kind, a comment. */
    private void addDay(int kind, String comment) {
        click(grid.getView().findViewById(R.id.fabAdd));
        Dialog d = dialog();
        GridView icons = d.findViewById(R.id.gridIcons);
        // The click needs a view, a position and an ID, so a fresh view for that position is built
        // from the adapter just for the call. The position is also the stored TYPE: addDay(3,
        // "Excursion") yields rows with TYPE=3.
        icons.performItemClick(icons.getAdapter().getView(kind, null, icons), kind, icons.getAdapter().getItemId(kind));
        ((EditText) d.findViewById(R.id.editTextAsisComent)).setText(comment);
        // ok() confirms the latest dialog, which is the add-day dialog opened above.
        ok();
    }

    /** Long-presses view and chooses the context menu item. */
    private static void contextMenu(View view, int itemId) {
        view.performLongClick();
        idle();
        Dialog menu = dialog();
        // The menu shows either as a dialog holding android.R.id.list or as a framework
        // AlertDialog whose list comes from getListView.
        ListView items = menu.findViewById(android.R.id.list) != null ? menu.findViewById(android.R.id.list) : ((android.app.AlertDialog) menu).getListView();
        // Items are matched by ID, not position, so this does not depend on menu order; if none
        // matches, the test fails with an AssertionError.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            android.view.MenuItem item = (android.view.MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == itemId) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void gridListsTheGroupsStudents() {
        // One STUDENT_GROUP row per student enrolled in this group and term; the student table
        // should hold one row per student.
        long students = count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=" + groupId + " AND TERMID=" + termId);
        assertTrue(students > 0);
        assertEquals(students, table(3).getChildCount());
        StudentCell first = (StudentCell) ((TableRow) table(3).getChildAt(0)).getChildAt(0);
        // Names are shown with their position in front, so the first row starts with "1. ".
        assertTrue(((TextView) first.findViewById(R.id.studentName)).getText().toString().startsWith("1. "));
        assertEquals(0, dateColumns());
    }

    @Test
    public void addsAnAttendanceDay() {
        addDay(3, "Excursion");
        long students = table(3).getChildCount();
        // Adding a day writes one row per student, each with the chosen kind and the comment.
        assertEquals(students, count("SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE GROUPID=" + groupId + " AND TERMID=" + termId
                + " AND TYPE=3 AND COMENTARIO='Excursion'"));
        assertEquals(1, dateColumns());
        // A new day fills the body table with attendance cells, starting at the first row's first
        // column.
        assertTrue(((TableRow) table(4).getChildAt(0)).getChildAt(0) instanceof AttendanceBodyCellView);
    }

    private TableRow dataRow(int row) {
        return (TableRow) table(4).getChildAt(row);
    }

    private StudentCell studentCell(int row) {
        return (StudentCell) ((TableRow) table(3).getChildAt(row)).getChildAt(0);
    }

    /** The FAB menu's items, which the star button opens: 0 kinds, 1 date filter, 2 summary. */
    private View fabItem(int index) {
        click(grid.getView().findViewById(R.id.fabMain));
        android.view.ViewGroup root = (android.view.ViewGroup) grid.getView();
        // The three FAB items are taken as the root's last three children: with 10 children, index
        // 0 is child 7 and index 2 is child 9.
        return root.getChildAt(root.getChildCount() - 3 + index);
    }

    /** An attendance day daysAgo days back for every student of the group, as stored rows. */
    private void insertDay(int daysAgo, int type) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysAgo);
        // Dates are formatted with the same DateUtils call the rows are read with. The rows are
        // not on screen until open() runs again.
        String date = new unnamed.DateUtils().formatDateOptionalTime(day.getTime(), true);
        Cursor c = DatabaseHelper.getInstance(main).query("SELECT STUDENTID FROM STUDENT_GROUP WHERE GROUPID=" + groupId + " AND TERMID=" + termId);
        while (c.moveToNext()) {
            insertRow(c.getLong(0), date, type);
        }
        // Each student enrolled in the group and term gets one row, with no comment set.
        c.close();
    }

    private long insertRow(long studentId, String date, int type) {
        ContentValues v = new ContentValues();
        v.put("STUDENTID", studentId);
        v.put("GROUPID", groupId);
        v.put("TERMID", termId);
        v.put("DATE", date);
        v.put("TYPE", type);
        // Returns the new row ID from SQLiteDatabase.insert, or -1 if the insert fails; the worker
        // test uses it to create a duplicate row for the same student and date.
        return DatabaseHelper.getInstance(main).getDatabase().insert("ATTENDANCE_LIST", null, v);
    }

    /** Taps the sort button, which turns the date order over and loads the grid again. */
    private void flipDateOrder() {
        click(grid.getView().findViewById(R.id.calificationSortButton));
    }

    private static void choose(Dialog list, int position) {
        ListView items = ((AlertDialog) list).getListView();
        // Clicks by position with the adapter's ID for that row, then idles so the dialog's
        // listener finishes.
        items.performItemClick(null, position, items.getAdapter().getItemId(position));
        idle();
    }

    private static boolean paywallShown() {
        Dialog d = dialog();
        // A paywall is recognised by a showing AlertDialog that has a message and whose positive
        // button reads the premium_see_plans string.
        return d instanceof AlertDialog && d.isShowing()
                && d.findViewById(android.R.id.message) != null
                && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()
                        .equals(d.getContext().getString(R.string.premium_see_plans));
    }

    /** The attendance row of the grid's row of the only date: students in surname order, the default. */
    private long rowId(int row) {
        // The query has no date filter, so cursor position r matches grid row r only while one
        // date exists. The NOCASE collation and the ID tie-break keep the order stable.
        Cursor c = DatabaseHelper.getInstance(main).query("SELECT AL.ID FROM ATTENDANCE_LIST AL, STUDENT S WHERE AL.STUDENTID=S.ID AND AL.GROUPID="
                + groupId + " AND AL.TERMID=" + termId + " ORDER BY S.SURNAME COLLATE NOCASE, S.NAME COLLATE NOCASE, S.ID");
        // The row must be below the number of stored rows, otherwise the cursor has no current row
        // to read.
        c.moveToPosition(row);
        long id = c.getLong(0);
        c.close();
        return id;
    }

    @Test
    public void editsOneCellAndStepsToTheNextStudent() {
        addDay(1, "");
        AttendanceBodyCellView first = (AttendanceBodyCellView) dataRow(0).getChildAt(0);
        // Tapping the first cell's image opens the per-student editor on student 1.
        click(first.findViewById(R.id.asistenciaImage));
        Dialog d = dialog();
        ListView kinds = d.findViewById(android.R.id.list);
        // Picks kind 3 from the editor's list for the first student.
        kinds.performItemClick(null, 3, kinds.getAdapter().getItemId(3));
        ((EditText) d.findViewById(R.id.edtComentario)).setText("Sick");
        // Next saves student 1 and moves the same dialog on to student 2, as the "2. " label
        // shows.
        click(d.findViewById(R.id.next_button));
        assertTrue(((TextView) d.findViewById(R.id.txtEstudiante)).getText().toString().startsWith("2. "));
        kinds.performItemClick(null, 2, kinds.getAdapter().getItemId(2));
        // OK saves student 2's kind 2, so each of the first two rows holds its own value.
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE ID=" + rowId(0) + " AND TYPE=3 AND COMENTARIO='Sick'"));
        assertEquals(1, count("SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE ID=" + rowId(1) + " AND TYPE=2"));
        // The comment is also kept in COMMENTS, with type 7.
        assertEquals(1, count("SELECT COUNT(*) FROM COMMENTS WHERE TYPE=7 AND TEXTO='Sick'"));
    }

    @Test
    public void deletesADateColumnFromItsMenu() {
        // A day three days back is stored directly and the section reopened, so with today's day
        // the grid has two dates.
        insertDay(3, 1);
        open();
        addDay(1, "");
        // In the default ascending order column 0 is the older, inserted date; deleting it leaves
        // today's column and one row per student.
        contextMenu(dateHeader(0), R.id.menu_attendance_delete_date);
        ok();
        assertEquals(1, dateColumns());
        long students = table(3).getChildCount();
        assertEquals(students, count("SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE GROUPID=" + groupId + " AND TERMID=" + termId));
    }

    @Test
    public void studentMenuEditsTheStudentsAttendance() {
        addDay(1, "");
        // The second student's menu opens the editor on that student, shown as "2. ".
        contextMenu(studentCell(1), R.id.menu_attendance_student_edit);
        assertTrue(((TextView) dialog().findViewById(R.id.txtEstudiante)).getText().toString().startsWith("2. "));
    }

    @Test
    public void sortButtonTurnsTheDateOrder() {
        insertDay(3, 1);
        open();
        addDay(1, "");
        // Ascending order is the default, so column 0 holds the older of the two dates.
        CharSequence older = dateHeader(0).getText();
        flipDateOrder();
        // After the flip the older date moves to column 1, and the preference is stored as false.
        assertEquals(older, dateHeader(1).getText());
        assertFalse(PreferencesStore.getInstance(main).getBoolean("ASISTENCIA_ORDEN_ASC", true));
    }

    @Test
    public void dateFilterShowsTheLastSevenDays() {
        // A day 40 days back lies outside a last-7-days window, while the day added next falls
        // inside it.
        insertDay(40, 1);
        open();
        addDay(1, "");
        assertEquals(2, dateColumns());
        click(fabItem(1));
        Dialog d = dialog();
        ((CheckBox) d.findViewById(R.id.checkFilterEnabled)).setChecked(true);
        ((RadioButton) d.findViewById(R.id.radioLast7Days)).setChecked(true);
        // With the filter on, only the new day's column remains and the filter bar becomes
        // visible.
        ok();
        assertEquals(1, dateColumns());
        assertEquals(View.VISIBLE, grid.getView().findViewById(R.id.calificationFilterContainer).getVisibility());
    }

    /** The sample course has one term: a second one, and the section shown again. */
    private void secondTerm() {
        ContentValues v = new ContentValues();
        v.put("NAME", "2nd Term");
        // count returns the query's single value, here the ID of the active course; it assumes
        // exactly one course has ACTIVO=1.
        v.put("CURSOID", count("SELECT ID FROM CURSO WHERE ACTIVO=1"));
        DatabaseHelper.getInstance(main).getDatabase().insert("TERM", null, v);
        // Reopening rebuilds the section so the term spinner lists the new term.
        open();
    }

    @Test
    public void premiumUserChangesTheTerm() {
        Screens.premium(true);
        secondTerm();
        Spinner terms = grid.getView().findViewById(R.id.spinnerTerm);
        assertTrue(terms.getCount() > 1);
        // Picks whichever position is not currently selected.
        int other = terms.getSelectedItemPosition() == 0 ? 1 : 0;
        terms.setSelection(other);
        idle();
        long newTerm = ((unnamed.SpinnerItem) terms.getItemAtPosition(other)).id;
        assertEquals(newTerm, grid.getTermIdLong());
        // The grid reloads with the new term's students.
        assertEquals(count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=" + groupId + " AND TERMID=" + newTerm), table(3).getChildCount());
    }

    @Test
    public void freeUserCantChangeTheTermHere() {
        secondTerm();
        Spinner terms = grid.getView().findViewById(R.id.spinnerTerm);
        // The same switch as in the premium test, for a free user.
        terms.setSelection(terms.getSelectedItemPosition() == 0 ? 1 : 0);
        idle();
        // The term stays as it was and the paywall opens instead.
        assertEquals(termId, grid.getTermIdLong());
        assertTrue(paywallShown());
    }

    @Test
    public void addingDatesStopsAtTheFreeLimit() {
        // Days 2 to limit+1 back give limit distinct past dates. If the limit were 5, that is days
        // 2 to 6; day 7 then makes six.
        long limit = grid.getMaxColumns();
        for (int i = 0; i < (int) limit; i++) {
            insertDay(i + 2, 1);
        }
        click(grid.getView().findViewById(R.id.fabAdd));
        // At the limit, the add dialog still opens.
        assertNotNull(dialog().findViewById(R.id.gridIcons));
        dialog().dismiss();
        insertDay((int) limit + 2, 1);
        click(grid.getView().findViewById(R.id.fabAdd));
        // Past the limit, + shows the paywall instead of the add dialog.
        assertTrue(paywallShown());
        Screens.premium(true);
        click(grid.getView().findViewById(R.id.fabAdd));
        // Once premium is on, the same click opens the add dialog again.
        assertNotNull(dialog().findViewById(R.id.gridIcons));
    }

    @Test
    public void editsAnAttendanceKindsIconAndName() {
        click(fabItem(0));
        Dialog editor = dialog();
        ListView kinds = editor.findViewById(android.R.id.list);
        // Kind 3's row view is built from the editor's adapter; the edits are made on that view.
        View row = kinds.getAdapter().getView(3, null, kinds);
        ((EditText) row.findViewById(R.id.editTextIconDesc)).setText("Absent (no excuse)");
        click(row.findViewById(R.id.imageButtonIcon));
        // Two list dialogs, one after the other, pick the new icon for kind 3.
        choose(dialog(), 6);
        choose(dialog(), 3);
        // The icon is written to ATTENDANCE_LIST_ICON as soon as it is chosen, before the editor
        // is confirmed.
        assertEquals(1, count("SELECT COUNT(*) FROM ATTENDANCE_LIST_ICON WHERE TYPE=3 AND ICON='gmd_star'"));
        ok(editor);
        // The description is stored only when the editor's own OK is pressed.
        assertEquals(1, count("SELECT COUNT(*) FROM ATTENDANCE_LIST_ICON WHERE TYPE=3 AND DESC='Absent (no excuse)'"));
    }

    /** Opens the export dialog, names the file, picks every student and the format. */
    private Dialog export(String name, int formatRadio) {
        click(grid.getView().findViewById(R.id.imageButtonExportoAsist));
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.filename_editText)).setText(name);
        ((CheckBox) d.findViewById(R.id.checkBoxCloud)).setChecked(true);
        ((RadioButton) d.findViewById(formatRadio)).setChecked(true);
        click(d.findViewById(R.id.student_picker_button));
        Dialog students = dialog();
        students.findViewById(R.id.selectAll).performClick();
        // ok() closes only the student picker; the export dialog is returned for the caller to
        // confirm.
        ok();
        return d;
    }

    private String firstStudentName() {
        Cursor c = DatabaseHelper.getInstance(main).query("SELECT S.NAME FROM STUDENT S, STUDENT_GROUP SG WHERE SG.STUDENTID=S.ID AND SG.GROUPID="
                + groupId + " AND SG.TERMID=" + termId + " ORDER BY S.NAME COLLATE NOCASE");
        c.moveToFirst();
        String name = c.getString(0);
        c.close();
        return name;
    }

    @Test
    public void exportsAttendanceToCsvAndSharesIt() throws Exception {
        addDay(3, "");
        Dialog d = export("asistencia", R.id.csv_radio);
        ok(d);
        // Confirming the export starts a share intent carrying the file.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        // The file is written to the cache directory, named after the text entered plus the
        // format's extension.
        String csv = new String(Files.readAllBytes(new File(main.getCacheDir(), "asistencia.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.contains(firstStudentName()));
        assertTrue(csv, csv.contains(AppUtils.getAttendanceIconDesc(main, 3)));
    }


    @Test
    public void anAllTermsExportPutsEachTermsMarksUnderTheirOwnDates() throws Exception {
        Screens.premium(true);
        // First term: a day two days back, kind 1 for everyone.
        insertDay(2, 1);
        long firstTerm = termId;
        long students = count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=" + groupId + " AND TERMID=" + firstTerm);
        secondTerm();
        // The new term has the highest ID; pointing termId at it makes the copy and insertDay
        // below target it.
        termId = count("SELECT MAX(ID) FROM TERM");
        // Copies the first term's enrolments into the second term so both have the same students.
        DatabaseHelper.getInstance(main).getDatabase().execSQL("INSERT INTO STUDENT_GROUP (STUDENTID, GROUPID, TERMID) SELECT STUDENTID, GROUPID, ? FROM STUDENT_GROUP WHERE GROUPID=? AND TERMID=?",
                new Object[]{termId, groupId, firstTerm});
        // Second term: a day one day back, kind 3, then termId goes back to the first term.
        insertDay(1, 3);
        termId = firstTerm;
        Dialog d = export("terms", R.id.csv_radio);
        ((Spinner) d.findViewById(R.id.term_spinner)).setSelection(0);
        idle();
        // The separator is the first character of the selected format entry, and the reader below
        // must use the same one.
        char separator = ((String) ((Spinner) d.findViewById(R.id.justified_format_spinner)).getSelectedItem()).charAt(0);
        ok(d);

        com.csvreader.CsvReader csv = new com.csvreader.CsvReader(new File(main.getCacheDir(), "terms.csv").getPath(), separator, java.nio.charset.Charset.defaultCharset());
        assertTrue(csv.readHeaders());
        // One name column plus one column per date: the older first-term date, then the newer
        // second-term date.
        assertEquals(3, csv.getHeaderCount());
        int rows = 0;
        while (csv.readRecord()) {
            // The first term's rows come first, with its older date; the second term's have the newer one.
            boolean first = rows++ < students;
            // For example, with 10 students, rows 0 to 9 hold kind 1 under the first date, and
            // rows 10 to 19 hold kind 3 under the second.
            assertEquals(first ? AppUtils.getAttendanceIconDesc(main, 1) : "", csv.get(1));
            assertEquals(first ? "" : AppUtils.getAttendanceIconDesc(main, 3), csv.get(2));
        }
        csv.close();
        // Each student appears once per term.
        assertEquals(2 * students, rows);
    }

    @Test
    public void exportsAttendanceToPdf() throws Exception {
        addDay(3, "");
        Dialog d = export("asistencia", R.id.radio_pdf);
        ok(d);
        // The PDF format shares with the application/pdf type.
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
        byte[] pdf = Files.readAllBytes(new File(main.getCacheDir(), "asistencia.pdf").toPath());
        String text = Screens.pdfText(pdf);
        // A PDF file begins with the "%PDF" header.
        assertTrue(text.startsWith("%PDF"));
        String shown = Screens.shownText(text);
        assertTrue(shown, shown.contains(firstStudentName()));
        // The kind's description is expected in the shown text wrapped in parentheses.
        assertTrue(shown, shown.contains("(" + AppUtils.getAttendanceIconDesc(main, 3) + ")"));
    }

    @Test
    public void theAttendanceGridOf28StudentsWithMarksDrawsEveryStudent() throws Exception {
        // Premium is turned on before students are added from the grades section.
        Screens.premium(true);
        Screens.menu(main, R.id.menu_grades);
        // Eighteen students join the sample's ten, giving the 28 checked below.
        for (int i = 0; i < 18; i++) {
            GradesTest.addStudent(GradesTest.addStudentDialog(Screens.grid(main)), "Extra" + i, "Student");
        }
        open();
        addDay(3, "");
        // The justified front format is exported to grid.pdf.
        Dialog d = export("grid", R.id.justified_front_radio);
        ok(d);
        String shown = Screens.shownText(Screens.pdfText(Files.readAllBytes(new File(main.getCacheDir(), "grid.pdf").toPath())));
        // The marks' images make the rows taller than their names: each student is still drawn once.
        java.util.List<String> lines = java.util.Arrays.asList(shown.split("\n"));
        Cursor c = DatabaseHelper.getInstance(main).query("SELECT S.NAME FROM STUDENT S, STUDENT_GROUP SG WHERE SG.STUDENTID=S.ID AND SG.GROUPID="
                + groupId + " AND SG.TERMID=" + termId);
        assertEquals(28, c.getCount());
        while (c.moveToNext()) {
            String name = c.getString(0);
            // Each name must end exactly one line, after ", ", so no student is skipped or drawn
            // twice across page breaks.
            assertEquals(shown, 1, lines.stream().filter(line -> line.endsWith(", " + name)).count());
        }
        c.close();
    }

    @Test
    public void logoIsForPremiumUsers() {
        click(grid.getView().findViewById(R.id.imageButtonExportoAsist));
        Dialog d = dialog();
        // For a free user, tapping the logo shows the paywall.
        click(d.findViewById(R.id.logo_imgView));
        assertTrue(paywallShown());
        Screens.premium(true);
        click(d.findViewById(R.id.logo_imgView));
        // For a premium user, the same tap opens the document picker for images.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    /** The count that root (the summary or a term's row) shows beside the icon of attendance kind type. */
    private String besideIcon(View root, int type) {
        // The kind's icon is looked up first, so the match below does not depend on which view
        // holds which kind.
        Object icon = AppUtils.getAttendanceIcon(main, type).getIcon();
        for (int id : new int[]{R.id.img_presentes, R.id.img_tarde, R.id.img_ausentes, R.id.img_linjusti, R.id.img_enfermo, R.id.img_viaje}) {
            ImageView image = root.findViewById(id);
            if (icon.equals(((IconicsDrawable) image.getDrawable()).getIcon())) {
                // The count is the second child of the icon's parent layout.
                return ((TextView) ((ViewGroup) image.getParent()).getChildAt(1)).getText().toString();
            }
        }
        // Fails the test when none of the six icons matches.
        throw new AssertionError("no icon of kind " + type);
    }

    @Test
    public void summaryShowsAStudentsTotals() {
        // A kind-0 day two days back, then a kind-3 day added through the dialog.
        insertDay(2, 0);
        open();
        addDay(3, "");
        // The FAB's summary item opens the list of students.
        click(fabItem(2));
        ListaAsistenciaActivity list = (ListaAsistenciaActivity) Screens.next(main);
        ListView students = list.findViewById(R.id.studentsList);
        // The summary lists one entry per student in the grid.
        assertEquals(table(3).getChildCount(), students.getCount());
        students.performItemClick(null, 0, 0);
        idle();
        ListaAsistenciaDetalleActivity detail = (ListaAsistenciaDetalleActivity) Screens.next(list);
        assertTrue(((TextView) detail.findViewById(R.id.txt_title)).getText().toString().contains(firstStudentName()));
        // The one kind-3 day is counted in txt_ausentes.
        assertTrue(((TextView) detail.findViewById(R.id.txt_ausentes)).getText().toString().startsWith("1 "));
        // each count beside its own kind's icon: one Present (kind 0), no Left early (kind 5)
        assertTrue(besideIcon(detail.findViewById(android.R.id.content), 0).startsWith("1 "));
        assertTrue(besideIcon(detail.findViewById(android.R.id.content), 5).startsWith("0"));
        ExpandableListView terms = detail.findViewById(android.R.id.list);
        // The first term's group row shows the same Present count.
        assertTrue(besideIcon(terms.getExpandableListAdapter().getGroupView(0, false, null, terms), 0).startsWith("1 "));
    }

    @Test
    public void deletesADayAddedAtMidnight() {
        click(grid.getView().findViewById(R.id.fabAdd));
        Dialog d = dialog();
        click(d.findViewById(R.id.textViewHoraAsis));
        TimePickerDialog time = (TimePickerDialog) main.getSupportFragmentManager().findFragmentByTag("timePicker");
        // The picker's listener is called directly with 00:00:00, so the day is stored at
        // midnight.
        time.getOnTimeSetListener().onTimeSet(time, 0, 0, 0);
        ok(d);
        assertEquals(1, dateColumns());
        contextMenu(dateHeader(0), R.id.menu_attendance_delete_date);
        ok();
        // Deleting the midnight column removes both the column and every row of that day.
        assertEquals(0, dateColumns());
        assertEquals(0, count("SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE GROUPID=" + groupId + " AND TERMID=" + termId));
    }

    @Test
    public void workerRemovesADuplicateAttendanceRow() {
        // Inline executors make the enqueued work run at once on the test thread.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // The delegate makes the app use this WorkManager instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(main, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        addDay(1, "");
        Cursor c = DatabaseHelper.getInstance(main).query("SELECT STUDENTID, DATE FROM ATTENDANCE_LIST WHERE ID=" + rowId(0));
        c.moveToFirst();
        long student = c.getLong(0);
        String date = c.getString(1);
        c.close();
        // A second row for the same student and date, with a different kind.
        insertRow(student, date, 3);
        String sameDay = "SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE STUDENTID=" + student + " AND DATE='" + date + "'";
        assertEquals(2, count(sameDay));
        // Every fifth grid load sends the clean-up to WorkManager.
        PreferencesStore.getInstance(main).edit().putLong("NUM_RUNS_DELETE_DUPLICATE_ATTENDANCE", 4).apply();
        // The reload this flip causes brings the counter to five, so the clean-up runs and one of
        // the two rows is removed.
        flipDateOrder();
        assertEquals(1, count(sameDay));
    }

    @Test
    public void aGradeFromAttendanceStaysWithinItsTypesMinAndMax() {
        // A grade type worked out from the share of days Present, from 1 to 10
        com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings settings =
                (com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings) Screens.menu(main, R.id.menu_academic);
        androidx.viewpager.widget.ViewPager pager = settings.findViewById(R.id.viewpager);
        // The grade types are on the pager's second page.
        pager.setCurrentItem(1, false);
        idle();
        // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" format.
        click(settings.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1").getView().findViewById(R.id.addGradeType));
        Dialog form = dialog();
        ((TextView) form.findViewById(R.id.tipo_nota_name_edt)).setText("Presence");
        // Position 5 of tipo_nota is stored as TYPE 5, and position 0 of tipo_lista_asistencia as
        // attendance kind 0, Present.
        AcademicTest.select(form, R.id.tipo_nota, 5);
        AcademicTest.select(form, R.id.tipo_lista_asistencia, 0);
        ((TextView) form.findViewById(R.id.min_grade_edt)).setText("1");
        ((TextView) form.findViewById(R.id.max_grade_edt)).setText("10");
        ok(form);
        assertEquals(1, count("SELECT COUNT(*) FROM GRADE_TYPE WHERE NAME='Presence' AND TYPE=5 AND TIPO_ASISTENCIA=0 AND TIPO_ASISTENCIA_CALCULO=0 AND MIN=1 AND MAX=10"));
        // The settings activity's result is delivered back to the main activity.
        shadowOf(main).receiveResult(new Intent(main, com.tordador.cuadernoprofesor.academic.ActivityAcademicSettings.class), android.app.Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        // main is set to whichever MainActivity is resumed after the result, since later steps act
        // on it.
        for (android.app.Activity activity : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (activity instanceof MainActivity) {
                main = (MainActivity) activity;
            }
        }

        // A column of that type, and a day on which everyone is Present
        Screens.menu(main, R.id.menu_grades);
        click(Screens.grid(main).getView().findViewById(R.id.add_column));
        Dialog column = dialog();
        ((TextView) column.findViewById(R.id.editTitle)).setText("Presence");
        Spinner types = column.findViewById(R.id.spinnerGradeType);
        int position = 0;
        // The spinner label starts with the type's name and a space; the loop finds that position.
        while (!types.getItemAtPosition(position).toString().startsWith("Presence ")) {
            position++;
        }
        AcademicTest.select(column, R.id.spinnerGradeType, position);
        ok(column);
        open();
        // Kind 0 is Present, so every student is present on the only day.
        addDay(0, "");

        Screens.menu(main, R.id.menu_grades);
        com.tordador.tablefixheaders.TableFixHeaders table = Screens.grid(main).tableFixHeaders;
        // The sample's seven columns, then Presence
        int presence = 7;
        assertEquals("Presence", table.getCell(0, presence).getData().column.title);
        for (int row = 0; row < table.getNumAlumnos(); row++) {
            // With every day present, the grade is the type's maximum, 10. A decimal comma is
            // turned into a point before parsing.
            assertEquals(10, Double.parseDouble(table.getCell(row, presence).getGradeText().replace(',', '.')), 0.001);
        }
    }
}
