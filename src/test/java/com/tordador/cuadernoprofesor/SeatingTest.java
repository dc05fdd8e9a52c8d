/*
 * Drives the seating screens as a user would. A user is signed in through Screens.main(), the
 * template editor or the students' plan is opened from the main menu, and buttons, spinners and
 * dialogs are used. Views are dropped by calling the plans' own drag listeners with built
 * DragEvents. Each test then reads the PLANO_* tables through row() and compares them with what
 * the views show, so the screen and the stored plan are checked together. Resetting the database
 * singleton after each test gives every test newly seeded data.
 */
package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordador.cuadernoprofesor.Screens.idle;
import static com.tordador.cuadernoprofesor.Screens.ok;

import android.app.Dialog;
import android.content.ClipData;
import android.database.Cursor;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.tordador.cuadernoprofesor.plano.PlanoDragDropView;
import com.tordador.cuadernoprofesor.plano.PlanoStudentsActivity;
import com.tordador.cuadernoprofesor.plano.PlanoTemplateActivity;
import com.tordador.cuadernoprofesor.plano.PlanoTemplateDragDropView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.DatabaseHelper;
import unnamed.PlanoItemView;

@RunWith(RobolectricTestRunner.class)
public class SeatingTest {

    @After
    public void tearDown() {
        // Signing out keeps the FirebaseAuth user from carrying into the next test.
        FirebaseAuth.getInstance().signOut();
        // Dropping the singleton makes the next test's Application open its own database.
        DatabaseHelper.resetInstance();
    }

    /**
     * Reads the first row, one float per column, with COUNT(*) values included. Returns null when
     * the query finds no rows.
     */
    private static float[] row(String sql) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query(sql)) {
            if (!c.moveToFirst()) {
                return null;
            }
            float[] values = new float[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = c.getFloat(i);
            }
            return values;
        }
    }

    /** What the system delivers when the user lets the dragged view go at x, y on the plan. */
    private static DragEvent drop(View dragged, float x, float y) {
        // The view must accept the long click. The event then carries the view itself as local
        // state and its tag as plain text labelled STUDENTID, at x, y on the plan.
        assertTrue(dragged.performLongClick());
        return DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
                .setLocalState(dragged).setClipData(ClipData.newPlainText("STUDENTID", dragged.getTag().toString())).build();
    }

    private static PlanoItemView child(PlanoDragDropView plan, long id) {
        for (int i = 0; i < plan.getChildCount(); i++) {
            PlanoItemView view = (PlanoItemView) plan.getChildAt(i);
            // Object views share the container and are skipped even when their student id matches.
            if (view.getStudentId() == id && !view.getIsObject()) {
                return view;
            }
        }
        throw new AssertionError("no child " + id);
    }

    @Test
    public void aTemplateIsMadeAndSaved() {
        MainActivity main = Screens.main();
        PlanoTemplateActivity screen = (PlanoTemplateActivity) Screens.menu(main, R.id.menu_seating);

        // btnAdd opens the name dialog for a new template.
        screen.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.plantillaNombre)).setText("Lab");
        ok(dialog);
        Spinner templates = screen.findViewById(R.id.spSeatType);
        // The new template is selected through the last spinner entry, and that selection sets
        // screen.selectedId.
        templates.setSelection(templates.getCount() - 1);
        idle();
        long templateId = screen.selectedId;
        assertEquals(5, templateId);
        // Rename acts on the selected template.
        screen.findViewById(R.id.btnRename).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.plantillaNombre)).setText("Lab 2");
        ok(dialog);

        // Adds one seat and one fixed object. The assertions below expect item number 1 and
        // exactly one TYPE=1 object.
        screen.findViewById(R.id.fabItem).performClick();
        screen.findViewById(R.id.fabFixedObject).performClick();
        idle();
        PlanoTemplateDragDropView plan = screen.findViewById(R.id.dragDropViewSetup);
        View seat = plan.getChildAt(0);
        // DragDropListener is an inner class, so plan.new binds the listener to this plan. Calling
        // onDrag directly skips the framework's drag dispatch.
        plan.new DragDropListener().onDrag(plan, drop(seat, 300, 200));
        screen.findViewById(R.id.btnZoomIn).performClick();
        // Advances the simulated clock 2 s, so main-thread tasks posted with delays run before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertEquals("Lab 2", templateName(templateId));
        assertEquals("Lab 2", templates.getSelectedItem().toString());
        // item holds the seat's number, then X and Y.
        float[] item = row("SELECT ITEM_NUMERO, X, Y FROM PLANO_TEMPLATE_ITEM WHERE PLANOID=" + templateId);
        assertEquals(1, item[0], 0);
        assertEquals(seat.getX(), item[1], 0.01);
        assertEquals(seat.getY(), item[2], 0.01);
        // A nonzero X rules out both the view and the row being an unset 0.
        assertNotEquals(0, item[1], 0.01);
        assertEquals(1, row("SELECT COUNT(*) FROM PLANO_TEMPLATE_OBJETOS WHERE TYPE=1 AND PLANOID=" + templateId)[0], 0);
        // One zoom-in must leave a stored zoom above 1.
        assertTrue(row("SELECT ZOOM FROM PLANO_TEMPLATE WHERE ID=" + templateId)[0] > 1);
    }

    @Test
    public void studentsAreSeatedAndTheSeatingSurvivesReopening() {
        MainActivity main = Screens.main();
        // The template screen makes the starting templates; the plan seats the group on the first,
        // then on the second one chosen
        Screens.menu(main, R.id.menu_seating).finish();
        PlanoStudentsActivity screen = (PlanoStudentsActivity) Screens.menu(main, R.id.menu_seating_plan);
        idle();
        Spinner templates = screen.findViewById(R.id.spSeatType);
        // Selecting the second template places the students. The first child must then sit at item
        // 1 of template PLANOID=2.
        templates.setSelection(1);
        idle();
        PlanoDragDropView plan = screen.findViewById(R.id.planoDragDropInnerLayout);
        PlanoItemView first = (PlanoItemView) plan.getChildAt(0);
        float[] seat1 = row("SELECT X, Y FROM PLANO_TEMPLATE_ITEM WHERE PLANOID=2 AND ITEM_NUMERO=1");
        assertEquals(seat1[0], first.getPosX(), 0.01);
        assertEquals(seat1[1], first.getPosY(), 0.01);

        // The students' plan uses DragListener, while the template editor uses DragDropListener.
        plan.new DragListener().onDrag(plan, drop(first, 400, 500));
        // The saved position is keyed by both the student and the main screen's group.
        float[] saved = row("SELECT X, Y FROM PLANO_ESTUDIANTE WHERE STUDENTID=" + first.getStudentId() + " AND GROUPID=" + main.groupId);
        assertEquals(first.getX(), saved[0], 0.01);
        assertEquals(first.getY(), saved[1], 0.01);
        // The screen is finished and the looper drained, so the next open starts a new screen.
        screen.finish();
        idle();

        PlanoStudentsActivity again = (PlanoStudentsActivity) Screens.menu(main, R.id.menu_seating_plan);
        // The reopened child is found by student id, not by position.
        PlanoItemView reopened = child(again.dragDropView, first.getStudentId());
        assertEquals(saved[0], reopened.getPosX(), 0.01);
        assertEquals(saved[1], reopened.getPosY(), 0.01);
        assertEquals(main.getString(R.string.seat_type_table_return), ((Spinner) again.findViewById(R.id.spSeatType)).getSelectedItem().toString());
    }

    @Test
    public void withNoTemplateTheStudentsAreLaidOutInAGridOfTheChosenSize() {
        MainActivity main = Screens.main();
        PlanoStudentsActivity screen = (PlanoStudentsActivity) Screens.menu(main, R.id.menu_seating_plan);
        // With no template chosen, the latest dialog is the size dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing the button with the fields empty must show the toast and leave the dialog open.
        dialog.findViewById(R.id.button).performClick();
        assertEquals(main.getString(R.string.mensaje_confirmar_texto), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ListView presets = dialog.findViewById(R.id.listViewPresets);
        // performItemClick with a null view runs the list's item listener for the first preset.
        presets.performItemClick(null, 0, 0);
        idle();
        // Worked example with size 100 px: the first student is at y 100, the second at y 200, and
        // the third at x 200, y 100. Rows step down by one size and columns step right by one
        // size.
        int size = main.getResources().getDimensionPixelSize(R.dimen.student_plano_size);
        PlanoDragDropView plan = screen.dragDropView;
        assertEquals(size, ((PlanoItemView) plan.getChildAt(0)).getPosY(), 0.01);
        assertEquals(2 * size, ((PlanoItemView) plan.getChildAt(1)).getPosY(), 0.01);
        // The first preset is two rows high, so the third student starts the second column
        assertEquals(2 * size, ((PlanoItemView) plan.getChildAt(2)).getPosX(), 0.01);
        assertEquals(size, ((PlanoItemView) plan.getChildAt(2)).getPosY(), 0.01);
        // The second student's stored X and Y match its on-screen grid place.
        float[] stored = row("SELECT X, Y FROM PLANO_ESTUDIANTE WHERE STUDENTID=" + ((PlanoItemView) plan.getChildAt(1)).getStudentId());
        assertEquals(size, stored[0], 0.01);
        assertEquals(2 * size, stored[1], 0.01);
    }

    @Test
    public void aRowCountTooLongForTheSizeDialogShowsTheMessageAndKeepsTheDialogOpen() {
        MainActivity main = Screens.main();
        Screens.menu(main, R.id.menu_seating_plan);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping focuses the rows field, so type() sends its keys there.
        Screens.tap(dialog.findViewById(R.id.editTextRows));
        // Eleven digits, beyond the range of a Java int.
        Screens.type(dialog, "99999999999");
        Screens.tap(dialog.findViewById(R.id.editTextColumns));
        Screens.type(dialog, "3");
        Screens.click(dialog.findViewById(R.id.button));

        assertEquals(main.getString(R.string.mensaje_confirmar_texto), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The typed value is left in the field.
        assertEquals("99999999999", ((EditText) dialog.findViewById(R.id.editTextRows)).getText().toString());
    }

    @Test
    public void aTemplateHasOneTeachersDesk() {
        MainActivity main = Screens.main();
        PlanoTemplateActivity screen = (PlanoTemplateActivity) Screens.menu(main, R.id.menu_seating);
        screen.findViewById(R.id.fabFixedObject).performClick();
        // A second press must not add another object; the count stays 1.
        screen.findViewById(R.id.fabFixedObject).performClick();
        assertEquals(main.getString(R.string.msgFixedObjectExists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, row("SELECT COUNT(*) FROM PLANO_TEMPLATE_OBJETOS WHERE TYPE=1 AND PLANOID=" + screen.selectedId)[0], 0);
    }

    private static String templateName(long id) {
        // The id is joined into the SQL. Precondition: the template exists, or getString fails on
        // the empty cursor.
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query("SELECT NOMBRE FROM PLANO_TEMPLATE WHERE ID=" + id)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
