/*
 * Robolectric tests that drive the main screen's grades grid on the sample database, then check
 * both the rows stored and the views drawn. Each test opens the main screen with Screens.main()
 * and acts through clicks, dialogs and menu callbacks called directly. It lets queued work finish
 * with idle() or polls with waitFor(...), then asserts through SQL counts and cursors from
 * DatabaseHelper and through the TableFixHeaders cells. Private and package helpers wrap the
 * repeated steps: opening dialogs, typing grades, choosing student or column menu items, and
 * picking another tab or term. tearDown puts the premium switch, the Firebase sign-in and the
 * DatabaseHelper instance back after every test.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.click;
import static com.tordador.cuadernoprofesor.Screens.count;
import static com.tordador.cuadernoprofesor.Screens.dialogMessage;
import static com.tordador.cuadernoprofesor.Screens.grid;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;
import static com.tordador.cuadernoprofesor.Screens.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.tordador.tablefixheaders.gallery.GalleryActivity;
import com.tordador.tablefixheaders.gallery.IconPickerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tordador.tablefixheaders.GradesFragment;
import com.tordador.tablefixheaders.TableFixHeaders;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.BodyCellView;
import unnamed.CalculationsDialog;
import unnamed.DatabaseHelper;
import unnamed.FormulaDialog;

/**
 * The grades grid of the main screen on the sample data: its cells and their editor, students,
 * columns, tabs, terms, sorting and speed dial, with the icon gallery and the calculated and
 * formula column dialogs it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class GradesTest {

    /**
     * Runs after every test, passed or failed. The premium switch, the Firebase user and the
     * DatabaseHelper instance are static state that outlives one test, so tests that turn premium
     * on (tab and term changes) would otherwise reach free-plan tests such as the student and
     * column limits.
     */
    @After
    public void tearDown() {
        Screens.premium(false);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    /**
     * Returns {first activity id, second activity id, group id} for the two lowest-ID activities
     * of the sample group named 'Example Maths Group'. Callers index it as ids[0] for the column
     * being made calculated, ids[1] for the column a formula uses, and ids[2] for the group. ORDER
     * BY A.ID keeps the choice the same on every run, and try-with-resources closes the cursor.
     */
    private static long[] firstTwoActivities(Activity main) {
        try (Cursor c = DatabaseHelper.getInstance(main).query(
                "SELECT A.ID, A.GROUPID FROM ACTIVITY A, GROUPS G WHERE G.ID=A.GROUPID AND G.NAME='Example Maths Group' ORDER BY A.ID")) {
            // Fails the test at once when the group has no activity, rather than letting getLong
            // throw on an empty cursor.
            assertTrue(c.moveToFirst());
            long first = c.getLong(0);
            long group = c.getLong(1);
            // Fails the test if the group holds only one activity, since the formula tests need
            // two distinct columns.
            assertTrue(c.moveToNext());
            return new long[]{first, c.getLong(0), group};
        }
    }

    /**
     * Casts the last dialog Robolectric saw shown to the appcompat AlertDialog. openFormula
     * returns the framework android.app.AlertDialog and casts it itself, because this cast would
     * not hold for that dialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Simulates a tap on row position of a dialog's list. The row view is built from the adapter
     * and passed with its position and id to performItemClick, which calls the dialog's item
     * listener. idle() then runs whatever the listener posted, such as a follow-up dialog that
     * latestDialog() picks up next.
     */
    private static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * The callback receives the icon name and the return code given to pickIcon (2 here).
     * One-element arrays let the lambda hand both back, because captured locals must be
     * effectively final.
     */
    @Test
    public void galleryReturnsThePickedIconToTheCell() {
        MainActivity main = Screens.main();
        final String[] picked = new String[1];
        final int[] code = new int[1];
        AppUtils.pickIcon(main, (iconName, color, returnCode, args) -> {
            picked[0] = iconName;
            code[0] = returnCode;
        }, 2);
        // Screens.next gives the activity that pickIcon started from the main screen; it must be
        // the gallery.
        Activity gallery = Screens.next(main);
        assertTrue(gallery instanceof GalleryActivity);

        ViewPager pager = gallery.findViewById(R.id.viewpager);
        View page = null;
        RecyclerView icons = null;
        // Steps through pages from index 1 until one page's RecyclerView shows item views. Each
        // page is measured and laid out at 1080 by 1920 so that its RecyclerView has a size and
        // creates children. The loop stops at the first page with icons or at the last page.
        for (int i = 1; i < pager.getAdapter().getCount() && (icons == null || icons.getChildCount() == 0); i++) {
            pager.setCurrentItem(i);
            idle();
            // instantiateItem hands back the fragment the pager adapter holds for page i, whose
            // view holds the icon list.
            IconPickerFragment fragment = (IconPickerFragment) pager.getAdapter().instantiateItem(pager, i);
            page = fragment.getView();
            icons = page.findViewById(R.id.recycler_view);
            icons.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            icons.layout(0, 0, 1080, 1920);
        }
        assertTrue(icons.getChildCount() > 0);
        // Taps the first icon, then the page's OK button. The callback must then have a non-null
        // name and code 2, and the gallery must be finishing.
        icons.getChildAt(0).performClick();
        click(page.findViewById(R.id.atiecs_btn_ok));

        assertNotNull(picked[0]);
        assertEquals(2, code[0]);
        assertTrue(gallery.isFinishing());
    }

    /**
     * Builds a calculated column "Final" on ids[0] of group ids[2] through the dialog itself. Its
     * first callback sets done when the dialog saves.
     */
    @Test
    public void calculatedColumnKeepsTheColumnsPicked() {
        MainActivity main = Screens.main();
        long[] ids = firstTwoActivities(main);
        final boolean[] done = new boolean[1];
        new CalculationsDialog().show6(main, () -> done[0] = true, apply -> { }, "Final", ids[0], ids[2], 0);
        idle();
        AlertDialog calculations = latestDialog();

        // addItem opens a column picker. Choosing item 0 and pressing OK adds one entry to the
        // calculation's expandable list.
        click(calculations.findViewById(R.id.addItem));
        AlertDialog picker = latestDialog();
        clickItem(picker, 0);
        ok(picker);
        android.widget.ExpandableListView items = calculations.findViewById(android.R.id.list);
        // Expands the first entry and builds its child row to reach the percentage field. The
        // field's focus-loss listener is called by hand, since setText alone does not fire it. The
        // typed "12,5" uses a decimal comma and must be stored as 12.5.
        items.expandGroup(0);
        android.widget.EditText percent = items.getExpandableListAdapter().getChildView(0, 0, true, null, items).findViewById(R.id.percentages_input);
        percent.setText("12,5");
        percent.getOnFocusChangeListener().onFocusChange(percent, false);
        ok(calculations);

        assertTrue(done[0]);
        assertEquals(1, count("SELECT COUNT(*) FROM CALCULATIONS WHERE MAINACTIVITYID=? AND PERCENTAGE=12.5", String.valueOf(ids[0])));
        // No stored entry may point the calculated column at itself. The picker's item 0 must
        // therefore be another column.
        assertEquals(0, count("SELECT COUNT(*) FROM CALCULATIONS WHERE MAINACTIVITYID=? AND ACTIVITYID=?",
                String.valueOf(ids[0]), String.valueOf(ids[0])));
    }

    /**
     * Opens the formula dialog for column ids[0] of group ids[2], with done set by its first
     * callback, and returns it as the framework AlertDialog the dialog shows.
     */
    private static android.app.AlertDialog openFormula(MainActivity main, long[] ids, boolean[] done) {
        new FormulaDialog().show(main, () -> done[0] = true, apply -> { }, ids[0], ids[2]);
        idle();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void badFormulaIsRefusedWithTheFormulaMessage() {
        MainActivity main = Screens.main();
        long[] ids = firstTwoActivities(main);
        boolean[] done = new boolean[1];
        android.app.AlertDialog formula = openFormula(main, ids, done);

        formula.findViewById(R.id.OP5Btn).performClick();
        formula.findViewById(R.id.plusBtn).performClick();
        ok(formula);

        assertFalse(done[0]);
        assertTrue(formula.isShowing());
        assertEquals(main.getString(R.string.other_exception), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT COUNT(*) FROM FORMULA WHERE ACTIVITYID=?", String.valueOf(ids[0])));
    }

    /**
     * Reads the stored GRADE text of the CELL row for the student and activity, or null when there
     * is no row. parse() turns that null into NaN.
     */
    private static String cellGrade(Activity main, long studentId, long activityId) {
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(
                "SELECT GRADE FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?", new String[]{String.valueOf(studentId), String.valueOf(activityId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Rows must equal the STUDENT_GROUP links of group 1 in term 1. Columns must equal the
     * activities of tab 1 plus the comments column. The first cell must show the grade text stored
     * in its CELL row.
     */
    @Test
    public void mainScreenShowsTheGridAndItsMenuItemBringsItBack() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        assertNotNull(grades);
        TableFixHeaders table = grades.tableFixHeaders;
        assertEquals(count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=1 AND TERMID=1"), table.getNumAlumnos());
        // The grid counts the comments column among its columns.
        assertEquals(count("SELECT COUNT(*) FROM ACTIVITY WHERE GROUPID=1 AND TERMID=1 AND TABID=1") + 1, table.getNumCols());
        BodyCellView cell = table.getCell(0, 0);
        assertEquals(cellGrade(main, cell.getData().studentId, cell.getData().activityId), cell.getGradeText());

        // The back button replaces the grid in section_container, and the menu_grades item must
        // put a GradesFragment there again.
        click(grades.getView().findViewById(R.id.back));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.section_container) instanceof GradesFragment);
        Screens.menu(main, R.id.menu_grades);
        assertTrue(grid(main) instanceof GradesFragment);
    }

    @Test
    public void gridShownAgainFromTheMenuKeepsCountingItsStudents() {
        MainActivity main = Screens.main();
        grid(main);
        Screens.menu(main, R.id.menu_grades);
        assertEquals(count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=1 AND TERMID=1"), grid(main).tableFixHeaders.getNumAlumnos());
    }

    @Test
    public void colourColumnShowsGradesWithTheirTypesDecimalsRedBelowFiveAndBlackOtherwise() {
        MainActivity main = Screens.main();
        TableFixHeaders table = grid(main).tableFixHeaders;
        // Sample "Exam Unit 1" (column 0): 0 to 10 with 2 decimals half up, coloured "< 5 red".
        for (int row = 0; row < table.getNumAlumnos(); row++) {
            BodyCellView cell = table.getCell(row, 0);
            double grade = parse(cell.getGradeText());
            assertEquals(grade, parse(cell.gradeText.getText().toString()), 0.005);
            assertEquals(grade < 5 ? android.graphics.Color.RED : android.graphics.Color.BLACK, cell.gradeText.getCurrentTextColor());
        }
    }

    /** Opens the add-student dialog from the grid's button. */
    static android.app.Dialog addStudentDialog(GradesFragment grades) {
        // Relies on the click opening the dialog at once, so that the latest dialog is the
        // add-student one.
        click(grades.getView().findViewById(R.id.add_student));
        return ShadowDialog.getLatestDialog();
    }

    /** Types the name and surname into the add-student dialog's fields and presses its add button. */
    static void addStudent(android.app.Dialog dialog, String name, String surname) {
        ((android.widget.EditText) dialog.findViewById(R.id.text_nombre)).setText(name);
        ((android.widget.EditText) dialog.findViewById(R.id.text_apellidos)).setText(surname);
        // Presses add with both fields filled. Tests call this again on the same dialog after a
        // refused add, so the dialog stays usable after a refusal.
        click(dialog.findViewById(R.id.btn_add));
    }

    @Test
    public void theHeaderEditorRenamesTheGroup() {
        MainActivity main = Screens.main();
        click(grid(main).tableFixHeaders.getMainCellView());
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) editor.findViewById(R.id.id_nombre)).setText("Maths 2");
        ok(editor);
        assertEquals(1, count("SELECT COUNT(*) FROM GROUPS WHERE ID=? AND NAME='Maths 2'", String.valueOf(main.groupId)));
    }

    @Test
    public void theHeaderEditorsPhotoSliderGrowsThePhotos() {
        MainActivity main = Screens.main();
        click(grid(main).tableFixHeaders.getMainCellView());
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        // count() also serves to read one number here: the first column of the first row, the
        // photo width of the group in the current term. One tap on the more button and OK must
        // raise it by exactly 1.
        String photo = "SELECT PHOTO_WIDTH FROM GROUP_TERM WHERE GROUPID=? AND TERMID=?";
        long before = count(photo, String.valueOf(main.groupId), String.valueOf(main.termId));
        click(editor.findViewById(R.id.id_photo_size_more));
        ok(editor);
        assertEquals(before + 1, count(photo, String.valueOf(main.groupId), String.valueOf(main.termId)));
    }

    @Test
    public void theHeaderEditorsTextSizeSlidersStepByOneFromTheStoredSizeAndBack() {
        MainActivity main = Screens.main();
        click(grid(main).tableFixHeaders.getMainCellView());
        android.app.Dialog editor = ShadowDialog.getLatestDialog();
        for (String slider : new String[]{"id_main_font_size", "id_student_font_size", "id_title_size", "id_subtitle_size", "id_grade_size"}) {
            TextView value = editor.findViewById(main.getResources().getIdentifier(slider + "_text", "id", main.getPackageName()));
            View less = editor.findViewById(main.getResources().getIdentifier(slider + "_less", "id", main.getPackageName()));
            View more = editor.findViewById(main.getResources().getIdentifier(slider + "_more", "id", main.getPackageName()));
            // The stored value read from the label is the point each step is compared against.
            int stored = Integer.parseInt(value.getText().toString().split("/")[0]);
            // The SeekBar's progress must be above 0, the default progress of a new SeekBar.
            assertTrue(slider, ((android.widget.SeekBar) editor.findViewById(main.getResources().getIdentifier(slider, "id", main.getPackageName()))).getProgress() > 0);
            // From a stored 14, the steps go more to 15, less twice to 13, and more back to 14.
            // That checks both directions and that each tap moves by one.
            click(more);
            assertEquals(slider, stored + 1, Integer.parseInt(value.getText().toString().split("/")[0]));
            click(less);
            click(less);
            assertEquals(slider, stored - 1, Integer.parseInt(value.getText().toString().split("/")[0]));
            click(more);
            assertEquals(slider, stored, Integer.parseInt(value.getText().toString().split("/")[0]));
        }
    }

    @Test
    public void theHeaderEditorsCancelKeepsTheStoredSizeAndOkSavesIt() {
        MainActivity main = Screens.main();
        TextView title = grid(main).tableFixHeaders.getMainCellView().titleView;
        float drawn = title.getTextSize();
        click(grid(main).tableFixHeaders.getMainCellView());
        click(latestDialog().findViewById(R.id.id_main_font_size_more));
        // The negative button is pressed directly, and idle() lets its dismissal run before the
        // size is compared.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(drawn, title.getTextSize(), 0f);
        click(grid(main).tableFixHeaders.getMainCellView());
        click(latestDialog().findViewById(R.id.id_main_font_size_more));
        ok(latestDialog());
        assertEquals(drawn + 1, grid(main).tableFixHeaders.getMainCellView().titleView.getTextSize(), 0f);
    }

    @Test
    public void eachSliderOfTheHeaderEditorIsLabelledWithWhatItSets() {
        MainActivity main = Screens.main();
        click(grid(main).tableFixHeaders.getMainCellView());
        ViewGroup form = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.id_group_width).getParent();
        int sliders = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof android.widget.SeekBar) {
                // A tap on the slider's value asks for the number, under the title of what it sets.
                click(form.getChildAt(i - 1));
                AlertDialog number = latestDialog();
                assertEquals(((TextView) number.findViewById(R.id.alertTitle)).getText().toString(), ((TextView) form.getChildAt(i - 2)).getText().toString());
                // Dismissing the number dialog makes the next latestDialog() call return the
                // dialog of the next slider.
                number.dismiss();
                sliders++;
            }
        }
        assertEquals(9, sliders);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHeaderEditorsWhiteStudentsColourSwatchShowsItsOutline() {
        MainActivity main = Screens.main();
        click(grid(main).tableFixHeaders.getMainCellView());
        View swatch = ShadowDialog.getLatestDialog().findViewById(R.id.id_color_nombre_alumnos);
        // Bitmap.createBitmap throws for a width or height of 0, so the swatch must already be
        // laid out inside the shown dialog.
        Bitmap drawn = Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(), Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(drawn));
        assertNotEquals(Color.WHITE, drawn.getPixel(0, drawn.getHeight() / 2));
    }

    @Test
    public void addStudentNeedsANameAndAddsARow() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        int before = grades.tableFixHeaders.getNumAlumnos();
        android.app.Dialog dialog = addStudentDialog(grades);
        click(dialog.findViewById(R.id.btn_add));
        assertEquals(main.getString(R.string.student_name_required), ShadowToast.getTextOfLatestToast());

        addStudent(dialog, "Ada", "Lovelace");
        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT S, STUDENT_GROUP SG WHERE SG.STUDENTID=S.ID AND S.NAME='Ada' AND SG.GROUPID=1 AND SG.TERMID=1"));
        assertEquals(before + 1, grades.tableFixHeaders.getNumAlumnos());
    }

    @Test
    public void freePlanStopsAddingStudentsAtTheLimit() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        long limit = unnamed.AppSettings.getInstance().getLong("max_students");
        for (int i = grades.tableFixHeaders.getNumAlumnos(); i < limit; i++) {
            addStudent(addStudentDialog(grades), "Extra" + i, "Student");
        }
        assertEquals(limit, grades.tableFixHeaders.getNumAlumnos());
        click(grades.getView().findViewById(R.id.add_student));
        assertEquals(main.getString(R.string.premium_limit, limit), dialogMessage());
        assertEquals(limit, count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=1 AND TERMID=1"));
    }

    /** Types title into the add-column dialog's title field and presses OK. */
    static void addColumn(GradesFragment grades, String title) {
        click(grades.getView().findViewById(R.id.add_column));
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.editTitle)).setText(title);
        // Measures the dialog at 1080 wide and up to 1920 tall, then lays it out at its measured
        // height, so its views have sizes before OK is pressed.
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        ok(dialog);
    }

    @Test
    public void addColumnAddsItToTheGridUpToTheFreeLimit() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        int columns = grades.tableFixHeaders.getNumCols();
        addColumn(grades, "Project");
        assertEquals(1, count("SELECT COUNT(*) FROM ACTIVITY WHERE TITLE='Project' AND GROUPID=1 AND TERMID=1 AND TABID=1"));
        grades = grid(main);
        assertEquals(columns + 1, grades.tableFixHeaders.getNumCols());

        long limit = unnamed.AppSettings.getInstance().getLong("max_activities");
        // getNumCols includes the comments column, so this loop compares that count against
        // max_activities. Once the limit is reached, a further tap must show premium_limit and
        // leave the whole ACTIVITY table unchanged.
        while (grades.tableFixHeaders.getNumCols() < limit) {
            addColumn(grades, "More");
            grades = grid(main);
        }
        long stored = count("SELECT COUNT(*) FROM ACTIVITY");
        click(grades.getView().findViewById(R.id.add_column));
        assertEquals(main.getString(R.string.premium_limit, limit), dialogMessage());
        assertEquals(stored, count("SELECT COUNT(*) FROM ACTIVITY"));
    }

    /**
     * Taps the cell at row and column, types grade into the editor and confirms. An empty grade is
     * used later to clear a cell.
     */
    private static void enterGrade(GradesFragment grades, int row, int column, String grade) {
        click(grades.tableFixHeaders.getCell(row, column));
        AlertDialog editor = latestDialog();
        ((android.widget.EditText) editor.findViewById(R.id.grade_edit)).setText(grade);
        ok(editor);
    }

    @Test
    public void calculatedColumnShowsTheAverageOfTheGradesEntered() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        // Sample "Final Results" (column 6) weighs the first three columns 33.33333 % each.
        enterGrade(grades, 2, 0, "6");
        enterGrade(grades, 2, 1, "7");
        enterGrade(grades, 2, 2, "9");
        BodyCellView result = grades.tableFixHeaders.getCell(2, 6);
        long student = result.getData().studentId;
        long finalId = result.getData().activityId;
        double expected = (6 + 7 + 9) / 3.0;
        // The average is polled with waitFor until the shown text matches. It must then match in
        // both the stored CELL grade and the cell's text.
        waitFor("the average", () -> Math.abs(parse(result.getGradeText()) - expected) <= 0.01);
        assertEquals(expected, parse(cellGrade(main, student, finalId)), 0.01);
        assertEquals(expected, parse(result.getGradeText()), 0.01);
    }

    @Test
    public void anAverageOverAColumnAndAnAverageOfItTakesTheNewAverage() {
        MainActivity main = Screens.main();
        addColumn(grid(main), "Final");
        addColumn(grid(main), "Mixed");
        GradesFragment grades = grid(main);
        long[] ids = {count("SELECT ID FROM ACTIVITY WHERE TITLE='Final'"), count("SELECT ID FROM ACTIVITY WHERE TITLE='Mixed'")};
        long exam = grades.tableFixHeaders.getCell(0, 0).getData().activityId;
        long[][] weights = {{ids[1], exam}, {ids[1], ids[0]}, {ids[0], exam}, {ids[0], grades.tableFixHeaders.getCell(0, 1).getData().activityId}};
        for (long[] weight : weights) {
            DatabaseHelper.getInstance(main).getDatabase().execSQL(
                    "INSERT INTO CALCULATIONS (MAINACTIVITYID, ACTIVITYID, PERCENTAGE) VALUES (?, ?, 50)", new Object[]{weight[0], weight[1]});
        }
        long student = grades.tableFixHeaders.getCell(0, 0).getData().studentId;
        // Entering 9.5 in column 0 must rework Final first and Mixed from the new Final. With 8 in
        // column 1, Final is 4.75 + 4 = 8.75 and Mixed is 4.75 + 4.375 = 9.125.
        enterGrade(grades, 0, 0, "9.5");
        waitFor("the mixed average of the new grades", () -> Math.abs(parse(cellGrade(main, student, ids[1]))
                - 0.5 * 9.5 - 0.5 * parse(cellGrade(main, student, ids[0]))) <= 0.01);
        assertEquals(0.5 * 9.5 + 0.5 * parse(cellGrade(main, student, grades.tableFixHeaders.getCell(0, 1).getData().activityId)),
                parse(cellGrade(main, student, ids[0])), 0.01);
        // Finds Mixed's column by walking row 0 until a cell's activity id matches. The grade that
        // cell's data holds must equal the stored one.
        int mixed = 0;
        while (grades.tableFixHeaders.getCell(0, mixed).getData().activityId != ids[1]) {
            mixed++;
        }
        assertEquals(parse(cellGrade(main, student, ids[1])), parse(grades.tableFixHeaders.getCell(0, mixed).getData().grade), 0.001);
    }

    /**
     * Turns a grade text into a number, accepting a decimal comma, so "12,5" gives 12.5. Text that
     * is not a number, an empty string or null all give NaN. A NaN compared with assertEquals
     * fails, so callers that expect an empty grade check isNaN instead.
     */
    private static double parse(String grade) {
        try {
            return Double.parseDouble(grade.replace(',', '.'));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    @Test
    public void formulaColumnStoresItsFormulaAndShowsItsValueForAGradeEntered() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        long[] ids = firstTwoActivities(main);
        // Column 0 becomes "column 1 × 2".
        boolean[] done = new boolean[1];
        android.app.AlertDialog formula = openFormula(main, ids, done);
        click(formula.findViewById(R.id.unitsBtn));
        clickItem(latestDialog(), 0);
        formula.findViewById(R.id.multiplyBtn).performClick();
        formula.findViewById(R.id.OP2Btn).performClick();
        ok(formula);

        assertTrue(done[0]);
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(
                "SELECT F.FORMULA, FA.ASSOCIATED_ACTIVITY_ID FROM FORMULA F, FORMULA_ASSOCIATED_IDS FA WHERE FA.FORMULA_ID=F.ID AND F.ACTIVITYID=?",
                new String[]{String.valueOf(ids[0])})) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0), c.getString(0).startsWith("@[$$" + ids[1] + "$$"));
            assertTrue(c.getString(0).endsWith("]@×2"));
            assertEquals(ids[1], c.getLong(1));
        }
        // Saving the formula must also set the preference whose key ends in the formula column's
        // id.
        assertTrue(unnamed.PreferencesStore.getInstance(main).getBoolean("calculations_is_creator_" + ids[0], false));

        // Typing 4 into column 1 of row 3 must make column 0 of that row 8. This is checked by
        // waiting on the shown text, then in the stored cell and the text again.
        enterGrade(grades, 3, 1, "4");
        BodyCellView result = grades.tableFixHeaders.getCell(3, 0);
        // Confirms that column 0 of the grid is ids[0], so the cell read is the formula column.
        assertEquals(ids[0], result.getData().activityId);
        waitFor("the formula's value", () -> Math.abs(parse(result.getGradeText()) - 8) <= 0.01);
        assertEquals(8, parse(cellGrade(main, result.getData().studentId, ids[0])), 0.01);
        assertEquals(8, parse(result.getGradeText()), 0.01);
    }

    @Test
    public void aFormulaThatCantBeWorkedOutOnceAColumnItUsesIsDeletedKeepsItsValue() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        long[] ids = firstTwoActivities(main);
        // Column 0 becomes "column 1 + another column".
        android.app.AlertDialog formula = openFormula(main, ids, new boolean[1]);
        click(formula.findViewById(R.id.unitsBtn));
        clickItem(latestDialog(), 0);
        formula.findViewById(R.id.plusBtn).performClick();
        click(formula.findViewById(R.id.unitsBtn));
        clickItem(latestDialog(), 1);
        ok(formula);
        long other = count("SELECT FA.ASSOCIATED_ACTIVITY_ID FROM FORMULA F, FORMULA_ASSOCIATED_IDS FA WHERE FA.FORMULA_ID=F.ID AND F.ACTIVITYID=? AND FA.ASSOCIATED_ACTIVITY_ID<>?",
                String.valueOf(ids[0]), String.valueOf(ids[1]));
        int column = 0;
        while (grades.tableFixHeaders.getCell(3, column).getData().activityId != other) {
            column++;
        }
        long student = grades.tableFixHeaders.getCell(3, 0).getData().studentId;
        enterGrade(grades, 3, column, "3");
        enterGrade(grades, 3, 1, "4");
        waitFor("the formula's value", () -> Math.abs(parse(cellGrade(main, student, ids[0])) - 7) <= 0.01);

        // Deletes the other column through its header menu and confirms. Changing column 1 to 5
        // must then leave column 0's stored 7 as it was.
        columnMenu(grades.tableFixHeaders.getHeaderCell(column), R.id.col_delete_activity);
        ok();
        enterGrade(grades, 3, 1, "5");
        boolean[] worked = new boolean[1];
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order. When this marker runs,
        // the calculation queued before it has finished, and only then is the grade read.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> worked[0] = true);
        waitFor("the calculations", () -> worked[0]);
        assertEquals(7, parse(cellGrade(main, student, ids[0])), 0.01);
    }

    @Test
    public void aMainScreenOpenedFromANotificationTakesNoGridCellOfTheOldScreen() {
        MainActivity main = Screens.main();
        Screens.premium(true);
        // The other tab has fewer columns: the cells left over wait for the next grid.
        int tab = chooseOtherTab(grid(main));
        waitFor("the tab's columns", () -> grid(main).tableFixHeaders.getTabID() == tab);
        // A notification's tap opens a new main screen; the old one is destroyed after it shows.
        MainActivity shown = (MainActivity) Screens.start(new android.content.Intent(main, MainActivity.class)
                .setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
        TableFixHeaders table = grid(shown).tableFixHeaders;
        assertTrue(table.bodyTable.getChildCount() > 0);
        for (int row = 0; row < table.bodyTable.getChildCount(); row++) {
            android.widget.TableRow cells = (android.widget.TableRow) table.bodyTable.getChildAt(row);
            for (int col = 0; col < cells.getChildCount(); col++) {
                assertSame(shown, cells.getChildAt(col).getContext());
            }
        }
    }

    @Test
    public void gradeAndCommentTypedInTheCellEditorAreStoredWithTheCell() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        BodyCellView cell = grades.tableFixHeaders.getCell(4, 0);
        click(cell);
        AlertDialog editor = latestDialog();
        ((android.widget.EditText) editor.findViewById(R.id.value_edit)).setText("Handed in late");
        ((android.widget.EditText) editor.findViewById(R.id.grade_edit)).setText("5");
        ok(editor);
        assertEquals(5, parse(cellGrade(main, cell.getData().studentId, cell.getData().activityId)), 0.0001);
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery("SELECT NOTES FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?",
                new String[]{String.valueOf(cell.getData().studentId), String.valueOf(cell.getData().activityId)})) {
            assertTrue(c.moveToFirst());
            assertEquals("Handed in late", c.getString(0));
        }
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cell_comments_icon).getVisibility());
    }

    @Test
    public void sortingBySurnameDescendingReordersTheRows() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        // The sort dialog is opened from the header cell, and item 2 sorts by surname, descending.
        // The expected first row is the student the same order yields in SQL, case-insensitive,
        // with names deciding between equal surnames.
        grades.tableFixHeaders.getMainCellView().showSortDialog();
        idle();
        AlertDialog sort = latestDialog();
        clickItem(sort, 2);
        ok(sort);
        long last;
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery(
                "SELECT S.ID FROM STUDENT S, STUDENT_GROUP SG WHERE SG.STUDENTID=S.ID AND SG.GROUPID=1 AND SG.TERMID=1 ORDER BY S.SURNAME COLLATE NOCASE DESC, S.NAME COLLATE NOCASE DESC", null)) {
            assertTrue(c.moveToFirst());
            last = c.getLong(0);
        }
        assertEquals(last, grades.tableFixHeaders.getCell(0, 0).getData().studentId);
        // Opened again, from the speed dial, the dialog marks the order in force.
        speedDial(grid(main), 3);
        assertEquals(2, latestDialog().getListView().getCheckedItemPosition());
    }

    /** Chooses itemId in the context menu of the student of row. */
    private static void studentMenu(GradesFragment grades, int row, int itemId) {
        // Builds the menu info the student cell's context menu would carry, type "1", and hands
        // the fragment a menu item that returns it. onContextItemSelected then acts as if the item
        // had been picked from a long-press menu.
        unnamed.CellContextMenuInfo info = new unnamed.CellContextMenuInfo(grades.tableFixHeaders.getStudentCell(row));
        info.setType("1");
        grades.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    @Test
    public void deletingAStudentFromItsMenuRemovesTheRow() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        int before = grades.tableFixHeaders.getNumAlumnos();
        long studentId = grades.tableFixHeaders.getCell(0, 0).getData().studentId;
        // Deleting the first student and confirming must remove its link to group 1, term 1 and
        // one grid row. The STUDENT row itself is not checked.
        studentMenu(grades, 0, R.id.stu_delete);
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=1 AND TERMID=1 AND STUDENTID=?", String.valueOf(studentId)));
        assertEquals(before - 1, grades.tableFixHeaders.getNumAlumnos());
    }

    @Test
    public void editingAStudentFromItsMenuRenamesIt() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        long studentId = grades.tableFixHeaders.getCell(0, 0).getData().studentId;
        // Screens.editTexts lists the edit dialog's fields in order: the first holds the name and
        // the second the surname. Both must be stored on the same student ID.
        studentMenu(grades, 0, R.id.stu_edit);
        AlertDialog edit = latestDialog();
        java.util.List<android.widget.EditText> fields = Screens.editTexts(edit);
        fields.get(0).setText("Grace");
        fields.get(1).setText("Hopper");
        ok(edit);
        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT WHERE ID=? AND NAME='Grace' AND SURNAME='Hopper'", String.valueOf(studentId)));
    }

    private static void columnMenu(unnamed.CellWrapper header, int itemId) {
        // Calls the header's menu handler with a menu item of itemId, without showing the popup.
        // idle() runs whatever the handler posted, such as a confirmation dialog.
        header.onMenuItemSelected(new org.robolectric.fakes.RoboMenuItem(itemId));
        idle();
    }

    @Test
    public void hidingAColumnFromItsMenuCollapsesItAndStoresHidden() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        unnamed.CellWrapper header = grades.tableFixHeaders.getHeaderCell(1);
        long activityId = header.getData().activityId;
        columnMenu(header, R.id.col_hide);
        assertEquals(1, count("SELECT HIDDEN FROM ACTIVITY WHERE ID=?", String.valueOf(activityId)));
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void deletingAColumnFromItsMenuRemovesItsActivityAndCells() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        int columns = grades.tableFixHeaders.getNumCols();
        unnamed.CellWrapper header = grades.tableFixHeaders.getHeaderCell(1);
        long activityId = header.getData().activityId;
        columnMenu(header, R.id.col_delete_activity);
        ok();
        assertEquals(0, count("SELECT COUNT(*) FROM ACTIVITY WHERE ID=?", String.valueOf(activityId)));
        assertEquals(0, count("SELECT COUNT(*) FROM CELL WHERE ACTIVITYID=?", String.valueOf(activityId)));
        assertEquals(columns - 1, grades.tableFixHeaders.getNumCols());
        assertTrue(grades.tableFixHeaders.getHeaderCell(1).getData().activityId != activityId);
    }

    /** The grades the column's cells hold (the sample's average shows them as letters). */
    private static List<String> columnGrades(TableFixHeaders table, int col) {
        List<String> grades = new ArrayList<>();
        // getNumRows counts the student rows only: index getNumRows() is the totals row, as
        // lowestTotal shows. The values read are the cells' data grades, not the drawn text.
        for (int row = 0; row < table.getNumRows(); row++) {
            grades.add(table.getCell(row, col).getData().grade);
        }
        return grades;
    }

    private static void setInColumnDialog(TableFixHeaders table, int col, int field, String value) {
        // Opens the column editor from the header menu, types value into field and confirms with
        // ok().
        columnMenu(table.getHeaderCell(col), R.id.col_edit);
        ((android.widget.EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(value);
        ok();
    }

    /** Works the column out again, as a typed grade does, and returns its grades. */
    private static List<String> workedOut(TableFixHeaders table, int col) {
        // calculateActivity takes the column's activity id and index, and idle() lets the rework
        // finish before the grades are read.
        table.getAdapter().calculateActivity(table.getHeaderCell(col).getData().activityId, col);
        idle();
        return columnGrades(table, col);
    }

    @Test
    public void aColumnsLowestCountedGradeReworksTheAveragesThatUseItAtOnce() {
        // Finds the first column that has CALCULATIONS rows as their main activity, that is, an
        // average. Its default minimum is set to 1 and the column is worked out, giving plain.
        TableFixHeaders table = grid(Screens.main()).tableFixHeaders;
        int average = 0;
        while (count("SELECT COUNT(*) FROM CALCULATIONS WHERE MAINACTIVITYID=?", String.valueOf(table.getHeaderCell(average).getData().activityId)) == 0) {
            average++;
        }
        // Below the lowest counted grade of a column it uses, the average is capped at 1.
        setInColumnDialog(table, average, R.id.editDefaultMinPass, "1");
        List<String> plain = workedOut(table, average);
        // Raising column 0's minimum to 10 must change the average's grades at once, with no
        // rework called. Those grades must equal what a fresh rework gives. Setting the minimum
        // back to 0 must bring back plain.
        setInColumnDialog(table, 0, R.id.editMinPass, "10");
        List<String> raised = columnGrades(table, average);
        assertNotEquals(plain, raised);
        assertEquals(workedOut(table, average), raised);
        setInColumnDialog(table, 0, R.id.editMinPass, "0");
        assertEquals(plain, columnGrades(table, average));
    }

    @Test
    public void studentsOfAnotherGroupAreCopiedIntoTheGrid() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        DatabaseHelper db = DatabaseHelper.getInstance(main);
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("NAME", "Another Group");
        values.put("CURSOID", count("SELECT CURSOID FROM GROUPS WHERE ID=1"));
        long otherGroup = db.insertRow("GROUPS", values);
        values.clear();
        values.put("NAME", "Marie");
        values.put("SURNAME", "Curie");
        long student = db.insertRow("STUDENT", values);
        values.clear();
        values.put("STUDENTID", student);
        values.put("GROUPID", otherGroup);
        values.put("TERMID", 1);
        db.insertRow("STUDENT_GROUP", values);
        int before = grades.tableFixHeaders.getNumAlumnos();

        click(grades.getView().findViewById(R.id.select_students));
        AlertDialog dialog = latestDialog();
        android.widget.Spinner groups = dialog.findViewById(R.id.fragment_attendance_filter_course);
        unnamed.SchoolSpinnerHelper helper = new unnamed.SchoolSpinnerHelper();
        int position = -1;
        // Finds the spinner position whose item id is the new group, keeping the last match.
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            if (helper.getSelectedSpinnerItemId(groups, i) == otherGroup) {
                position = i;
            }
        }
        groups.setSelection(position);
        // The selection listener is called by hand with that position, and idle() lets the student
        // list reload before it is counted.
        groups.getOnItemSelectedListener().onItemSelected(groups, null, position, groups.getItemIdAtPosition(position));
        idle();
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        // Checking the only row and pressing OK must link the student to group 1, term 1. The grid
        // gains one row, which waitFor polls for.
        ok(dialog);
        waitFor("the copied student's row", () -> grid(main).tableFixHeaders.getNumAlumnos() == before + 1);

        assertEquals(1, count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE STUDENTID=? AND GROUPID=1 AND TERMID=1", String.valueOf(student)));
        grades = grid(main);
        assertEquals(before + 1, grades.tableFixHeaders.getNumAlumnos());
    }

    @Test
    public void rubricGradeChosenInTheCellEditorLandsInTheCell() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        long activityId = grades.tableFixHeaders.getCell(0, 1).getData().activityId;
        // The sample rubric "Oral Presentation" (3 criteria, levels scored 1 to 4) grades column 1.
        DatabaseHelper.getInstance(main).getDatabase().execSQL(
                "UPDATE ACTIVITY SET GRADETYPEID=(SELECT ID FROM GRADE_TYPE WHERE NAME='Oral Presentation') WHERE ID=?", new Object[]{activityId});
        click(grades.getView().findViewById(R.id.back));
        Screens.menu(main, R.id.menu_grades);
        grades = grid(main);
        BodyCellView cell = grades.tableFixHeaders.getCell(0, 1);
        assertEquals(activityId, cell.getData().activityId);

        click(cell);
        AlertDialog editor = latestDialog();
        android.widget.TextView gradeEdit = editor.findViewById(R.id.grade_edit);
        // A tap on the grade field of the cell editor opens the rubric dialog. Its level views are
        // gathered in layout order: 3 criteria of 4 levels, 12 in all.
        click(gradeEdit);
        AlertDialog rubric = latestDialog();
        java.util.List<View> levels = new java.util.ArrayList<>();
        collectLevels(rubric.getWindow().getDecorView(), levels);
        assertEquals(3 * 4, levels.size());
        // "Excellent" (4 of 4) in every criterion.
        for (int i = 3; i < levels.size(); i += 4) {
            levels.get(i).performClick();
        }
        ok(rubric);
        assertEquals(10, parse(gradeEdit.getText().toString()), 0.01);
        ok(editor);

        // After OK the cell must store 10, and three active score rows must exist for the student
        // and activity, one for each criterion.
        assertEquals(10, parse(cellGrade(main, cell.getData().studentId, activityId)), 0.01);
        assertEquals(3, count("SELECT COUNT(*) FROM RUBRICA_PUNTUACION_ALUMNO WHERE ACTIVITYID=? AND STUDENTID=? AND ACTIVO=1",
                String.valueOf(activityId), String.valueOf(cell.getData().studentId)));
    }

    /**
     * Depth-first walk over the view tree. A RubricItemView with a tag is collected and not
     * searched further. Any other ViewGroup has its children searched in order, so levels come out
     * in layout order.
     */
    private static void collectLevels(View view, java.util.List<View> found) {
        if (view instanceof unnamed.RubricItemView && view.getTag() != null) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLevels(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Returns the first position whose SpinnerItem id differs from currentId. It returns -1 when
     * the spinner is empty or every item has that id.
     */
    private static int otherPosition(android.widget.Spinner spinner, int currentId) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((unnamed.SpinnerItem) spinner.getAdapter().getItem(i)).id != currentId) {
                return i;
            }
        }
        return -1;
    }

    private static int chooseOtherTab(GradesFragment grades) {
        // Selects that other tab and calls the spinner's listener directly with the position and
        // its row id. idle() runs the switch, and the chosen item's tab id is returned for the
        // caller to wait on.
        android.widget.Spinner tabs = grades.getView().findViewById(R.id.spinner_tabs_select);
        int position = otherPosition(tabs, grades.tableFixHeaders.getTabID());
        tabs.setSelection(position);
        tabs.getOnItemSelectedListener().onItemSelected(tabs, null, position, tabs.getItemIdAtPosition(position));
        idle();
        return ((unnamed.SpinnerItem) tabs.getAdapter().getItem(position)).id;
    }

    @Test
    public void choosingAnotherTabOnTheGridShowsThatTabsColumns() {
        MainActivity main = Screens.main();
        Screens.premium(true);
        int tab = chooseOtherTab(grid(main));
        waitFor("the tab's columns", () -> grid(main).tableFixHeaders.getTabID() == tab);
        TableFixHeaders table = grid(main).tableFixHeaders;
        assertEquals(tab, table.getTabID());
        assertEquals(count("SELECT COUNT(*) FROM ACTIVITY WHERE GROUPID=1 AND TERMID=1 AND TABID=?", String.valueOf(tab)) + 1,
                table.getNumCols());
        for (int c = 0; c < table.getNumCols() - 1; c++) {
            assertEquals(1, count("SELECT COUNT(*) FROM ACTIVITY WHERE ID=? AND TABID=?",
                    String.valueOf(table.getHeaderCell(c).getData().activityId), String.valueOf(tab)));
        }
    }

    @Test
    public void freePlanCannotChangeTheGridsTab() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        int columns = grades.tableFixHeaders.getNumCols();
        int before = grades.tableFixHeaders.getTabID();
        chooseOtherTab(grades);
        assertEquals(main.getString(R.string.premium_feature), dialogMessage());
        assertEquals(before, grid(main).tableFixHeaders.getTabID());
        assertEquals(columns, grid(main).tableFixHeaders.getNumCols());
    }

    /** Opens the grid's speed dial from its star and taps item index (0 rotation, 1 export, 2 random, 4 view type). */
    private static void speedDial(GradesFragment grades, int index) {
        click(grades.getView().findViewById(R.id.star_button));
        ViewGroup frame = (ViewGroup) grades.getView();
        // The speed dial's five buttons are the last five children of the fragment's root. With 12
        // children, index 2 taps child 9.
        click(frame.getChildAt(frame.getChildCount() - 5 + index));
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp-xhdpi")
    public void aTouchOnAddStudentOfTheOpenPlusMenuOpensTheAddStudentDialog() {
        GradesFragment grades = grid(Screens.main());
        ViewGroup plus = grades.getView().findViewById(R.id.fab_menu);
        // The menu's own button follows its four items.
        Screens.tap(plus.getChildAt(4));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Screens.tap(grades.getView().findViewById(R.id.add_student));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.text_nombre));
    }

    @Test
    @Config(qualifiers = "w411dp-h820dp-xhdpi")
    public void theSpeedDialsButtonsStandClearOfEachOtherOnTheScreen() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        Screens.tap(grades.getView().findViewById(R.id.star_button));
        ViewGroup frame = (ViewGroup) grades.getView();
        View screen = main.getWindow().getDecorView();
        List<Rect> buttons = new ArrayList<>();
        for (int i = frame.getChildCount() - 5; i < frame.getChildCount(); i++) {
            int[] at = new int[2];
            frame.getChildAt(i).getLocationInWindow(at);
            Rect button = new Rect(at[0], at[1], at[0] + frame.getChildAt(i).getWidth(), at[1] + frame.getChildAt(i).getHeight());
            assertTrue(button.toString(), new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(button));
            for (Rect other : buttons) {
                assertFalse(button + " " + other, Rect.intersects(button, other));
            }
            buttons.add(button);
        }
    }

    @Test
    public void speedDialRotationLockTurnsOverEachTap() {
        MainActivity main = Screens.main();
        speedDial(grid(main), 0);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        speedDial(grid(main), 0);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
    }

    @Test
    public void speedDialPicksARandomStudentOfTheGridAndOpensTheExport() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int r = 0; r < grades.tableFixHeaders.getNumAlumnos(); r++) {
            names.add(grades.tableFixHeaders.getStudentCell(r).nameView.getText().toString());
        }
        speedDial(grades, 2);
        AlertDialog random = latestDialog();
        android.widget.TextView name = random.findViewById(android.R.id.text1);
        String first = name.getText().toString();
        assertTrue(first, names.contains(first.substring(first.indexOf(". ") + 2)));
        // Another pick keeps the dialog open and does not repeat a student.
        random.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(random.isShowing());
        String second = name.getText().toString();
        assertTrue(second, names.contains(second.substring(second.indexOf(". ") + 2)));
        assertFalse(first.equals(second));

        // Index 1 of the speed dial must add an ExportDialogFragment to the activity's fragments.
        speedDial(grades, 1);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof unnamed.ExportDialogFragment));
    }

    @Test
    public void viewTypeNamesOnlyHidesThePhotos() {
        MainActivity main = Screens.main();
        // In the view-type list from speed dial index 4, item 1 must hide the first student's
        // photo and keep the name shown.
        speedDial(grid(main), 4);
        clickItem(latestDialog(), 1);
        latestDialog().dismiss();
        idle();
        unnamed.HeaderColumnCellView student = grid(main).tableFixHeaders.getStudentCell(0);
        assertEquals(View.GONE, student.photoView.getVisibility());
        assertEquals(View.VISIBLE, student.nameView.getVisibility());
    }

    @Test
    public void birthdayTodayIsShownWhenTheGridOpens() {
        MainActivity main = Screens.main();
        // Gives the lowest-ID student of group 1 a date of birth exactly 12 years before today,
        // formatted by DateUtils. Reopening the grid must show a message containing "(12)".
        java.util.Calendar dob = java.util.Calendar.getInstance();
        dob.add(java.util.Calendar.YEAR, -12);
        DatabaseHelper.getInstance(main).getDatabase().execSQL("UPDATE STUDENT SET DOB=? WHERE ID=(SELECT MIN(STUDENTID) FROM STUDENT_GROUP WHERE GROUPID=1)",
                new Object[]{new unnamed.DateUtils().formatDate(dob.getTime())});
        click(grid(main).getView().findViewById(R.id.back));
        Screens.menu(main, R.id.menu_grades);
        String message = dialogMessage();
        assertTrue(message, message.contains("(12)"));
    }

    @Test
    public void repairCellsAddsTheMissingCellAfterConfirming() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        BodyCellView cell = grades.tableFixHeaders.getCell(0, 0);
        long student = cell.getData().studentId;
        long activity = cell.getData().activityId;
        DatabaseHelper.getInstance(main).getDatabase().execSQL("DELETE FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?", new Object[]{student, activity});
        grades.refreshAll();
        idle();
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?", String.valueOf(student), String.valueOf(activity)));
    }

    @Test
    public void repairCellsKeepsTheGradedCopyOfADuplicatedCell() {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        BodyCellView cell = grades.tableFixHeaders.getCell(1, 0);
        long student = cell.getData().studentId;
        long activity = cell.getData().activityId;
        enterGrade(grades, 1, 0, "");
        DatabaseHelper.getInstance(main).getDatabase().execSQL("INSERT INTO CELL (STUDENTID, ACTIVITYID, GRADE) VALUES (?, ?, '7')", new Object[]{student, activity});
        // Shown again, the grid finds the second cell and offers to repair the cells.
        click(grid(main).getView().findViewById(R.id.back));
        Screens.menu(main, R.id.menu_grades);
        ok();
        assertEquals(1, count("SELECT COUNT(*) FROM CELL WHERE STUDENTID=? AND ACTIVITYID=?", String.valueOf(student), String.valueOf(activity)));
        assertEquals(7, parse(cellGrade(main, student, activity)), 0.001);
        // The repair starts the screen again; opened again, the grid shows the grade kept.
        BodyCellView kept = grid((MainActivity) Screens.launch()).tableFixHeaders.getCell(1, 0);
        assertEquals(student, kept.getData().studentId);
        assertEquals(7, parse(kept.gradeText.getText().toString()), 0.001);
    }

    @Test
    public void lowestTotalLeavesOutAnEmptyGradeWhenEmptyGradesAreNotCounted() {
        MainActivity main = Screens.main();
        // Turns off counting empty grades in totals, then clears row 0, column 0, whose text must
        // now parse to NaN.
        unnamed.PreferencesStore.getInstance(main).edit().putBoolean(main.getString(R.string.key_preference_grade_totals_blank_grades), false).apply();
        GradesFragment grades = grid(main);
        enterGrade(grades, 0, 0, "");
        TableFixHeaders table = grades.tableFixHeaders;
        assertTrue(Double.isNaN(parse(table.getCell(0, 0).getGradeText())));
        // The totals row's label offers the ways of working the totals out.
        click(table.getStudentCell(table.getNumRows()));
        clickItem(latestDialog(), 3);
        assertEquals("Lowest", table.getStudentCell(table.getNumRows()).nameView.getText().toString());
        // The lowest of the grades entered, which the empty grade's 0 would undercut
        double lowest = Double.MAX_VALUE;
        for (int row = 1; row < table.getNumRows(); row++) {
            double grade = parse(table.getCell(row, 0).getGradeText());
            if (!Double.isNaN(grade)) {
                lowest = Math.min(lowest, grade);
            }
        }
        assertEquals(lowest, parse(table.getCell(table.getNumRows(), 0).gradeText.getText().toString()), 0.005);
    }

    @Test
    public void photoPickedInTheAddStudentDialogIsSavedWithTheStudent() throws Exception {
        MainActivity main = Screens.main();
        GradesFragment grades = grid(main);
        // Writes an 8 by 8 PNG into the app's files directory to stand as the picked photo.
        java.io.File photo = new java.io.File(main.getFilesDir(), "ada.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        android.app.Dialog dialog = addStudentDialog(grades);
        dialog.findViewById(R.id.photo_view).performClick();
        // Tapping the photo starts an activity for a result. The test answers it with RESULT_OK
        // and the file's URI, and idle() lets the dialog handle the result.
        android.content.Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        idle();
        // After the add, the student's PHOTO column must hold the file's path, not its URI.
        addStudent(dialog, "Ada", "Lovelace");
        try (Cursor c = DatabaseHelper.getInstance(main).getDatabase().rawQuery("SELECT PHOTO FROM STUDENT WHERE NAME='Ada'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(photo.getPath(), c.getString(0));
        }
    }

    @Test
    public void choosingAnotherTermShowsThatTermsStudents() {
        MainActivity main = Screens.main();
        Screens.premium(true);
        // Premium is needed to change the term. A new term is inserted in group 1's course, and
        // refreshAll reloads the term spinner so the new term appears in it.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("NAME", "Second Term");
        values.put("CURSOID", count("SELECT CURSOID FROM GROUPS WHERE ID=1"));
        int term = (int) DatabaseHelper.getInstance(main).insertRow("TERM", values);
        GradesFragment grades = grid(main);
        grades.refreshAll();
        idle();
        android.widget.Spinner terms = grades.getView().findViewById(R.id.spinner_term_select);
        // Picks the first term other than the current one. The wait expects it to be the new term,
        // which has no STUDENT_GROUP links, so the grid must show no rows.
        int position = otherPosition(terms, grades.tableFixHeaders.getTermID());
        terms.setSelection(position);
        terms.getOnItemSelectedListener().onItemSelected(terms, null, position, terms.getItemIdAtPosition(position));
        waitFor("the term's students", () -> grid(main).tableFixHeaders.getTermID() == term);
        assertEquals(term, grid(main).tableFixHeaders.getTermID());
        assertEquals(0, grid(main).tableFixHeaders.getNumAlumnos());
    }
}
