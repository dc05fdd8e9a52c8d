package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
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
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the system delivers when the user lets the dragged view go at x, y on the plan. */
    private static DragEvent drop(View dragged, float x, float y) {
        assertTrue(dragged.performLongClick());
        return DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
                .setLocalState(dragged).setClipData(ClipData.newPlainText("STUDENTID", dragged.getTag().toString())).build();
    }

    private static PlanoItemView child(PlanoDragDropView plan, long id) {
        for (int i = 0; i < plan.getChildCount(); i++) {
            PlanoItemView view = (PlanoItemView) plan.getChildAt(i);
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

        screen.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.plantillaNombre)).setText("Lab");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Spinner templates = screen.findViewById(R.id.spSeatType);
        templates.setSelection(templates.getCount() - 1);
        idle();
        long templateId = screen.selectedId;
        assertEquals(5, templateId);

        screen.findViewById(R.id.fabItem).performClick();
        screen.findViewById(R.id.fabFixedObject).performClick();
        idle();
        PlanoTemplateDragDropView plan = screen.findViewById(R.id.dragDropViewSetup);
        View seat = plan.getChildAt(0);
        plan.new DragDropListener().onDrag(plan, drop(seat, 300, 200));
        screen.findViewById(R.id.btnZoomIn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertEquals("Lab", templateName(templateId));
        float[] item = row("SELECT ITEM_NUMERO, X, Y FROM PLANO_TEMPLATE_ITEM WHERE PLANOID=" + templateId);
        assertEquals(1, item[0], 0);
        assertEquals(seat.getX(), item[1], 0.01);
        assertEquals(seat.getY(), item[2], 0.01);
        assertNotEquals(0, item[1], 0.01);
        assertEquals(1, row("SELECT COUNT(*) FROM PLANO_TEMPLATE_OBJETOS WHERE TYPE=1 AND PLANOID=" + templateId)[0], 0);
        assertTrue(row("SELECT ZOOM FROM PLANO_TEMPLATE WHERE ID=" + templateId)[0] > 1);
    }

    private static String templateName(long id) {
        try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).query("SELECT NOMBRE FROM PLANO_TEMPLATE WHERE ID=" + id)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
