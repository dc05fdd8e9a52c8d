/*
 * Robolectric tests, run in native graphics mode, cover the grades and rubric exports, the student
 * report and the chart screens. Export dialogs are opened by calling newInstance on their
 * fragments directly and are found under the tag dialog. Pickers and follow-up dialogs are driven
 * as the latest dialog shown, and the results are checked on disk and against the database. PDF
 * content is read as text and searched with regular expressions: upright keeps the text drawn
 * rotated, and pages reads the page count. Screens.premium switches the paid tier on for most
 * tests.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import unnamed.DatabaseHelper;
import unnamed.ExportDialogFragment;
import unnamed.RubricExportDialogFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Premium is switched off after every test, so a test that never turns it on, such as the
     * paywall test, runs on the free tier.
     */
    @After
    public void tearDown() {
        Screens.premium(false);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    /**
     * Binds the arguments as strings, asserts that a row exists, using the SQL as the failure
     * message, and reads column 0 as a long. A COUNT query always yields a row, so it always
     * passes the assertion.
     */
    private static long first(MainActivity main, String sql, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(sql, params)) {
            assertTrue(sql, c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** The grades export as the grid's speed dial opens it, for MainActivity's group and term. */
    private static AlertDialog openGradesExport(MainActivity main) {
        // The export covers the group and term's lowest TABID. If they have no activities, first
        // fails the test.
        int tabId = (int) first(main, "SELECT TABID FROM ACTIVITY WHERE GROUPID=? AND TERMID=? ORDER BY TABID LIMIT 1", main.groupId, main.termId);
        ExportDialogFragment.newInstance(main.getString(R.string.reports), (int) main.groupId, (int) main.termId, tabId).showIn(main);
        idle();
        // idle() lets showIn commit the fragment before it is looked up under the tag dialog.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Opens a picker of the dialog, selects all of it and confirms. */
    private static void pickAll(AlertDialog dialog, int button) {
        click(dialog.findViewById(button));
        // The picker is taken as the latest dialog shown, so it must be the one the button has
        // just opened.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.selectAll).performClick();
        ok(picker);
    }

    /** The texts that the PDF's content shows turned upright, reading upward. */
    private static String upright(String content) {
        StringBuilder turned = new StringBuilder();
        // The text matrix 0 1 -1 0 x y Tm rotates by a quarter turn counterclockwise, so text
        // drawn after it reads upward. Only the TJ array of hex strings right after each such
        // matrix is kept, one per line.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("0 1 -1 0 [-0-9.]+ [-0-9.]+ Tm\\s*(\\[<[0-9A-Fa-f]*>\\] *TJ)").matcher(content);
        while (m.find()) {
            turned.append(m.group(1)).append('\n');
        }
        return Screens.shownText(turned.toString());
    }

    /** The number of pages in the PDF's page tree. */
    private static int pages(String content) {
        // Reads the number after the first /Count; the assertion fails the test when the content
        // has none.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Count (\\d+)").matcher(content);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /**
     * Ticks export_save_cloud and types the name before OK. The tests then look under getFilesDir
     * for that name plus the format's extension.
     */
    private static void export(AlertDialog dialog, String fileName) {
        ((CheckBox) dialog.findViewById(R.id.export_save_cloud)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.export_filename)).setText(fileName);
        ok(dialog);
    }

    @Test
    public void theGradesOfTheGroupAreExportedToPdfAndCsv() throws Exception {
        MainActivity main = Screens.main();
        Screens.premium(true);
        AlertDialog dialog = openGradesExport(main);
        pickAll(dialog, R.id.export_selectestudent_button);
        pickAll(dialog, R.id.export_select_field);
        export(dialog, "grades");

        // The file must start with the %PDF header. ISO-8859-1 maps each byte to one char, so the
        // binary reads without decoding errors.
        File pdf = new File(main.getFilesDir(), "grades.pdf");
        assertTrue(pdf.exists());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), Charset.forName("ISO-8859-1")).startsWith("%PDF"));
        // The column titles stand upright in the header row, which is as high as the longest is wide.
        String turned = upright(Screens.pdfText(Files.readAllBytes(pdf.toPath())));
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery("SELECT TITLE FROM ACTIVITY WHERE GROUPID=? AND TERMID=?",
                new String[]{String.valueOf(main.groupId), String.valueOf(main.termId)})) {
            while (c.moveToNext()) {
                assertTrue(turned, turned.contains(c.getString(0)));
            }
        }
        // The export also starts an ACTION_SEND share of type application/pdf.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());

        dialog = openGradesExport(main);
        // The CSV radio button switches the same kind of dialog to CSV. The same picks and name
        // then give grades.csv.
        dialog.findViewById(R.id.csv_rb).performClick();
        pickAll(dialog, R.id.export_selectestudent_button);
        pickAll(dialog, R.id.export_select_field);
        export(dialog, "grades");

        String csv = new String(Files.readAllBytes(new File(main.getFilesDir(), "grades.csv").toPath()));
        // One student of the group is taken, and one of their non-empty grades is found. The CSV
        // must contain that student's name and that column's title.
        long studentId = first(main, "SELECT S.ID FROM STUDENT S, STUDENT_GROUP SG WHERE SG.STUDENTID=S.ID AND SG.GROUPID=? AND SG.TERMID=? LIMIT 1", main.groupId, main.termId);
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(
                "SELECT S.NAME, A.TITLE, C.GRADE FROM STUDENT S, CELL C, ACTIVITY A WHERE C.STUDENTID=S.ID AND C.ACTIVITYID=A.ID AND S.ID=? AND A.GROUPID=? AND A.TERMID=? AND C.GRADE<>''",
                new String[]{String.valueOf(studentId), String.valueOf(main.groupId), String.valueOf(main.termId)})) {
            assertTrue(c.moveToFirst());
            assertTrue(csv, csv.contains(c.getString(0)));
            assertTrue(csv, csv.contains(c.getString(1)));
        }
    }

    @Test
    public void underALongColumnTitleEveryStudentFitsOneLandscapePage() throws Exception {
        MainActivity main = Screens.main();
        Screens.premium(true);
        // The title is 50 characters long, and the header row is as tall as the longest title is
        // wide.
        GradesTest.addColumn(Screens.grid(main), "Trabajo de investigación: la Revolución Industrial");
        AlertDialog dialog = openGradesExport(main);
        // pdf_rb2 selects the landscape layout the test covers.
        click(dialog.findViewById(R.id.pdf_rb2));
        pickAll(dialog, R.id.export_selectestudent_button);
        pickAll(dialog, R.id.export_select_field);
        export(dialog, "long");

        String content = Screens.pdfText(Files.readAllBytes(new File(main.getFilesDir(), "long.pdf").toPath()));
        // The tall header must still leave room for every student on one page.
        assertEquals(1, pages(content));
        // The last student's row is there, numbered.
        long students = first(main, "SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=? AND TERMID=?", main.groupId, main.termId);
        // Rows are numbered from 1, so the last row starts with the student count, a dot and a
        // space; ten students give "10. ".
        assertTrue(Screens.shownText(content).contains(students + ". "));
    }

    @Test
    public void underAColumnTitleTooLongForThePageEachPageDrawsStudentsAndTheExportEnds() throws Exception {
        MainActivity main = Screens.main();
        Screens.premium(true);
        // The check below expects 28 numbered rows in all, so ten students come with the sample
        // group.
        for (int i = 0; i < 18; i++) {
            GradesTest.addStudent(GradesTest.addStudentDialog(Screens.grid(main)), "Extra" + i, "Student");
        }
        // The 60-character title makes the header too tall to leave room for every row on one
        // page.
        GradesTest.addColumn(Screens.grid(main), "Trabajo de investigación: la Revolución Industrial en Europa");
        // Landscape at 8 pt drew the header row alone on each page; at 14 pt the export never ended.
        for (int size : new int[]{0, 5}) {
            AlertDialog dialog = openGradesExport(main);
            click(dialog.findViewById(R.id.pdf_rb2));
            ((Spinner) dialog.findViewById(R.id.scale_font_spinner)).setSelection(size);
            pickAll(dialog, R.id.export_selectestudent_button);
            pickAll(dialog, R.id.export_select_field);
            export(dialog, "tall");

            String shown = Screens.shownText(Screens.pdfText(Files.readAllBytes(new File(main.getFilesDir(), "tall.pdf").toPath())));
            // Each page draws student rows ("n. name") before its number, and every student once.
            java.util.regex.Pattern row = java.util.regex.Pattern.compile("(?m)^\\d+\\. ");
            // Page numbers of the form n/m, each alone on a line, split the text into pages. The
            // piece after the last page number is left out of the check.
            String[] pages = shown.split("(?m)^\\d+/\\d+$");
            for (int p = 0; p < pages.length - 1; p++) {
                assertTrue(shown, row.matcher(pages[p]).find());
            }
            StringBuilder drawn = new StringBuilder();
            StringBuilder all = new StringBuilder();
            // The row numbers gathered in drawing order must read "1. 2. … 28. " exactly, so no
            // student is skipped, repeated or reordered across page breaks.
            for (java.util.regex.Matcher m = row.matcher(shown); m.find(); ) {
                drawn.append(m.group());
            }
            for (int n = 1; n <= 28; n++) {
                all.append(n).append(". ");
            }
            assertEquals(all.toString(), drawn.toString());
        }
    }

    @Test
    public void exportingIsPremiumTheFreeTierGetsThePaywall() {
        MainActivity main = Screens.main();
        AlertDialog dialog = openGradesExport(main);
        pickAll(dialog, R.id.export_selectestudent_button);
        pickAll(dialog, R.id.export_select_field);
        export(dialog, "free");

        // On the free tier no file is written, and the latest dialog is the paywall with the
        // premium_feature message.
        assertFalse(new File(main.getFilesDir(), "free.pdf").exists());
        AlertDialog paywall = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(paywall.isShowing());
        assertEquals(main.getString(R.string.premium_feature), dialogMessage());
    }

    @Test
    public void withoutStudentsTheExportAsksToFillInTheFields() {
        MainActivity main = Screens.main();
        Screens.premium(true);
        AlertDialog dialog = openGradesExport(main);
        // Only fields are picked, no students, so the export stops with the
        // informe_rellenar_campos toast and writes no file.
        pickAll(dialog, R.id.export_select_field);
        export(dialog, "nostudents");

        assertFalse(new File(main.getFilesDir(), "nostudents.pdf").exists());
        assertEquals(main.getString(R.string.informe_rellenar_campos), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRubricIsExportedToPdfAndCsv() throws Exception {
        MainActivity main = Screens.main();
        // The grade type of the lowest criterion id marks the sample rubric.
        long gradeTypeId = first(main, "SELECT GRADETYPEID FROM RUBRICA_CRITERIOS ORDER BY ID LIMIT 1");
        for (int type : new int[]{R.id.exportrubric_option_pdf, R.id.exportrubric_option_csv}) {
            RubricExportDialogFragment.newInstance(main.getString(R.string.rubrica), gradeTypeId).showDialog(main);
            idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
            ((RadioButton) dialog.findViewById(type)).setChecked(true);
            dialog.findViewById(type).performClick();
            ((CheckBox) dialog.findViewById(R.id.save_cloud)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.exportrubric_filename)).setText("rubric");
            ok(dialog);
        }

        // Rubric files are looked for in getCacheDir, not in getFilesDir as the grades files are.
        File pdf = new File(main.getCacheDir(), "rubric.pdf");
        String content = Screens.pdfText(Files.readAllBytes(pdf.toPath()));
        assertTrue(content.startsWith("%PDF"));
        // The three criteria of the sample rubric fit one page.
        assertEquals(1, pages(content));
        // Level titles stand upright; a long description is wrapped into lines within its column.
        String shown = Screens.shownText(content);
        String levels = upright(content);
        // Ordering by length puts the longest description first. Its level title must be upright
        // and its first word shown, but the whole text must not appear as one run, because
        // wrapping split it into lines.
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(
                "SELECT P.TITULO, D.DESCRIPCION FROM RUBRICA_PUNTUACIONES P, RUBRICA_DESCRIPCIONES D WHERE D.RUBRICA_PUNTUACIONES_ID=P.ID AND P.GRADETYPEID=? ORDER BY LENGTH(D.DESCRIPCION) DESC",
                new String[]{String.valueOf(gradeTypeId)})) {
            assertTrue(c.moveToFirst());
            assertTrue(levels, levels.contains(c.getString(0)));
            String description = c.getString(1);
            assertTrue(shown, shown.contains(description.substring(0, description.indexOf(' '))));
            assertFalse(shown, shown.contains(description));
        }
        String csv = new String(Files.readAllBytes(new File(main.getCacheDir(), "rubric.csv").toPath()));
        // The join pairs every criterion with every level; the criterion text and level title of
        // the first pair must both be in the CSV.
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(
                "SELECT C.TEXTO, P.TITULO FROM RUBRICA_CRITERIOS C, RUBRICA_PUNTUACIONES P WHERE C.GRADETYPEID=? AND P.GRADETYPEID=?",
                new String[]{String.valueOf(gradeTypeId), String.valueOf(gradeTypeId)})) {
            assertTrue(c.moveToFirst());
            assertTrue(csv, csv.contains(c.getString(0)));
            assertTrue(csv, csv.contains(c.getString(1)));
        }
    }

    @Test
    public void theReportShowsAStudentsGradesByTermAndKeepsATermComment() {
        MainActivity main = Screens.main();
        com.tordador.cuadernoprofesor.activities.InformeNotasActivity report =
                (com.tordador.cuadernoprofesor.activities.InformeNotasActivity) Screens.menu(main, R.id.menu_report);
        android.widget.ListView students = report.findViewById(android.R.id.list);
        // Clicking the first student loads their grades; idle() lets the posted work run.
        students.performItemClick(null, 0, students.getItemIdAtPosition(0));
        idle();

        com.tordador.cuadernoprofesor.activities.InformeNotasActivity.StudentItem student =
                (com.tordador.cuadernoprofesor.activities.InformeNotasActivity.StudentItem) students.getItemAtPosition(0);
        assertEquals(student.name, ((android.widget.TextView) report.findViewById(R.id.txtStudentName)).getText().toString());
        android.widget.ExpandableListAdapter grades = report.gradeList.getExpandableListAdapter();
        assertTrue(grades.getGroupCount() > 0);
        android.view.View term = grades.getGroupView(0, false, null, report.gradeList);
        String termName = ((android.widget.TextView) term.findViewById(R.id.txtEvaluationName)).getText().toString();
        // The first group's name must match exactly one TERM row.
        assertEquals(first(main, "SELECT COUNT(*) FROM TERM WHERE NAME=?", termName), 1);
        android.view.View grade = grades.getChildView(0, 0, false, null, report.gradeList);
        assertTrue(((android.widget.TextView) grade.findViewById(R.id.txtGradeTitle)).getText().length() > 0);

        // The comments button of that term row opens a dialog. The saved comment is found through
        // STUDENT_GROUP, which links it to the student.
        click(term.findViewById(R.id.btnTermComments));
        AlertDialog comments = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comments.findViewById(R.id.text_comments)).setText("Works well in class");
        ok(comments);
        assertEquals(1, first(main, "SELECT COUNT(*) FROM COMENTARIOS_ALUMNOS CA, STUDENT_GROUP SG WHERE CA.STUDENT_GROUP_ID=SG.ID AND SG.STUDENTID=? AND CA.COMENTARIO=?",
                student.studentId, "Works well in class"));
    }

    @Test
    public void aColumnsChartShowsTheStudentsGradesAndSavesAPng() {
        MainActivity main = Screens.main();
        // The chart is drawn for the group and term's first column by POSITION whose grade type
        // has TYPE 0.
        long activityId = first(main, "SELECT ID FROM ACTIVITY WHERE GROUPID=? AND TERMID=? AND GRADETYPEID IN (SELECT ID FROM GRADE_TYPE WHERE TYPE=0) ORDER BY POSITION LIMIT 1", main.groupId, main.termId);
        com.tordador.tablefixheaders.adapters.ActivityDataObject column = new com.tordador.tablefixheaders.adapters.ActivityDataObject();
        column.activityId = activityId;
        // Student ids are stored at their cursor position, so the array follows the query's row
        // order.
        long[] students;
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery("SELECT STUDENTID FROM STUDENT_GROUP WHERE GROUPID=? AND TERMID=?",
                new String[]{String.valueOf(main.groupId), String.valueOf(main.termId)})) {
            students = new long[c.getCount()];
            while (c.moveToNext()) {
                students[c.getPosition()] = c.getLong(0);
            }
        }
        int tabId = (int) first(main, "SELECT TABID FROM ACTIVITY WHERE ID=?", activityId);
        unnamed.AppUtils.openGradeActivity(main, column, students, (int) main.groupId, (int) main.termId, tabId);
        // The next started activity must be the student-grade chart that openGradeActivity
        // launched.
        com.tordador.tablefixheaders.charts.ActivityChartStudentGrade chart =
                (com.tordador.tablefixheaders.charts.ActivityChartStudentGrade) Screens.next(main);

        com.github.mikephil.charting.data.CombinedData data = chart.combinedChart.getData();
        // There must be one bar set with one bar and one x label per student, and a line set of
        // the same length.
        assertEquals(1, data.getBarData().getDataSetCount());
        assertEquals(students.length, data.getBarData().getDataSets().get(0).getEntryCount());
        assertEquals(students.length, data.getXVals().size());
        assertEquals(students.length, data.getLineData().getDataSets().get(0).getEntryCount());
        // A non-empty grades-chart.png in the cache dir shows that the chart was really drawn.
        assertTrue(chart.saveChartImage("grades-chart", chart.getCacheDir().getPath()));
        assertTrue(new File(chart.getCacheDir(), "grades-chart.png").length() > 0);
    }

    /** Clears the selection of the chart's picker that button opens, ticks the rows at positions and confirms. */
    private static void pick(Activity chart, int button, int... positions) {
        click(chart.findViewById(button));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.clearSelection).performClick();
        android.widget.ListView list = picker.findViewById(android.R.id.list);
        for (int position : positions) {
            // Each row view comes fresh from the adapter because the list is not laid out, and the
            // item id comes from the adapter too.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        }
        ok(picker);
    }

    @Test
    public void withTwoStudentsAndTwoColumnsEachGradeStandsUnderItsOwnColumnsLabel() {
        MainActivity main = Screens.main();
        // Tapping cell (0, 0), and then iv_ratings in the dialog it opens, starts the chart
        // activity.
        click(Screens.grid(main).tableFixHeaders.getCell(0, 0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_ratings));
        com.tordador.tablefixheaders.charts.ActivityChartStudentGrade chart =
                (com.tordador.tablefixheaders.charts.ActivityChartStudentGrade) Screens.next(main);
        // The first two entries are picked in the picker behind imageRight.
        pick(chart, R.id.imageRight, 0, 1);
        // The first student has no cell in the first column of the tab.
        long[] columns = new long[2];
        String[] labels = new String[2];
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery("SELECT ID, TITLE, SUBTITLE FROM ACTIVITY WHERE GROUPID=? AND TERMID=? AND TABID=? ORDER BY POSITION, TITLE LIMIT 2",
                new String[]{String.valueOf(main.groupId), String.valueOf(main.termId), String.valueOf(chart.tabId)})) {
            while (c.moveToNext()) {
                columns[c.getPosition()] = c.getLong(0);
                // A label is the title, with the subtitle in brackets when there is one, for
                // example Exam (Unit 2), to match the chart's x labels.
                labels[c.getPosition()] = c.getString(1) + (c.isNull(2) || c.getString(2).isEmpty() ? "" : " (" + c.getString(2) + ")");
            }
        }
        // Removing this cell leaves the first student without a grade in the first column, while
        // the second student keeps both.
        DatabaseHelper.getInstance(main).getDatabase().execSQL("DELETE FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?", new Object[]{chart.studentIds.get(0), columns[0]});
        // Picking both entries again in the picker behind imageLeft rebuilds the bars from the
        // changed data.
        pick(chart, R.id.imageLeft, 0, 1);

        // The second student's bars, by the label each stands under.
        java.util.Map<String, Float> expected = new java.util.HashMap<>();
        for (int k = 0; k < 2; k++) {
            // Each expected value is the second student's stored grade for that column, as parsed
            // by FontScaleParser.
            expected.put(labels[k], new unnamed.FontScaleParser().parseGrade(Screens.grade(first(main,
                    "SELECT ID FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?", chart.studentIds.get(1), columns[k]))));
        }
        com.github.mikephil.charting.data.BarData data = chart.barChart.getData();
        assertEquals(2, data.getDataSetCount());
        java.util.Map<String, Float> shown = new java.util.HashMap<>();
        for (com.github.mikephil.charting.data.BarEntry bar : data.getDataSets().get(1).getYVals()) {
            int x = bar.getXIndex();
            // A bar whose x index has no label is keyed by a text that names the index, so the map
            // comparison fails readably.
            shown.put(x < data.getXVals().size() ? data.getXVals().get(x) : "no label at " + x, bar.getVal());
        }
        assertEquals(expected, shown);
    }

    @Test
    public void aFolderTypedIntoTheChartsExportIsRefusedWithTheAppsMessage() {
        MainActivity main = Screens.main();
        click(Screens.grid(main).tableFixHeaders.getCell(0, 0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.iv_ratings));
        Activity chart = Screens.next(main);
        click(chart.findViewById(R.id.imageRightSaveChart));
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.tap(export.findViewById(R.id.fname));
        // The name field takes the text chart, and typing into path_file is tried as well.
        Screens.type(export, "chart");
        // The folder is picked with the Folder button: the field takes no typing.
        Screens.tap(export.findViewById(R.id.path_file));
        Screens.type(export, "Documents");
        ok(export);
        // The export must refuse with the fields_empty toast, since the folder field stayed empty.
        assertEquals(main.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePassedPieCountsTheColumnsGradesAndSavesAPng() {
        MainActivity main = Screens.main();
        long activityId = first(main, "SELECT ID FROM ACTIVITY WHERE GROUPID=? AND TERMID=? AND GRADETYPEID IN (SELECT ID FROM GRADE_TYPE WHERE TYPE=0) ORDER BY POSITION LIMIT 1", main.groupId, main.termId);
        // The pie chart reads its ids from a Bundle under the ARGS extra: GROUPID, TERMID and
        // TABID as ints, ACTIVITYID as a long.
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("GROUPID", (int) main.groupId);
        args.putInt("TERMID", (int) main.termId);
        args.putInt("TABID", (int) first(main, "SELECT TABID FROM ACTIVITY WHERE ID=?", activityId));
        args.putLong("ACTIVITYID", activityId);
        com.tordador.tablefixheaders.charts.ActivityPiePassed pie = (com.tordador.tablefixheaders.charts.ActivityPiePassed) Screens.start(
                new Intent(main, com.tordador.tablefixheaders.charts.ActivityPiePassed.class).putExtra("ARGS", args));

        com.github.mikephil.charting.data.PieDataSet slices = pie.pieChart.getData().getDataSets().get(0);
        // A cell counts as passed when its grade is non-empty and, cast to a number, reaches the
        // grade type's MIN_PASS. The first slice must hold that count.
        long passed = first(main, "SELECT COUNT(*) FROM CELL C, ACTIVITY A, GRADE_TYPE GT WHERE C.ACTIVITYID=A.ID AND GT.ID=A.GRADETYPEID AND A.ID=? AND C.GRADE<>'' AND CAST(C.GRADE AS REAL)>=GT.MIN_PASS", activityId);
        assertEquals(passed, (long) slices.getYVals().get(0).getVal());

        // Selecting the first slice opens a list dialog with one row per passed student.
        pie.onValueSelected(slices.getYVals().get(0), 0, null);
        idle();
        AlertDialog students = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(passed, students.getListView().getAdapter().getCount());
        assertTrue(pie.saveChartAsPng("passed-pie", pie.getCacheDir().getPath()));
        assertTrue(new File(pie.getCacheDir(), "passed-pie.png").length() > 0);
    }
}
