package com.tordador.cuadernoprofesor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.AttendanceBodyCellView;
import unnamed.AttendanceFragment;
import unnamed.AuthProviders;
import unnamed.DatabaseHelper;
import unnamed.DateHeaderCell;
import unnamed.StudentCell;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private MainActivity main;
    private AttendanceFragment grid;
    private long groupId;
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
        AuthProviders.state.setPremium(false);
        FirebaseAuth.getInstance().signOut();
        DatabaseHelper.resetInstance();
    }

    private void open() {
        Screens.menu(main, R.id.menu_attendance);
        grid = (AttendanceFragment) main.getSupportFragmentManager().findFragmentById(R.id.section_container);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long count(String sql) {
        Cursor c = DatabaseHelper.getInstance(main).query(sql);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private TableLayout table(int tag) {
        return grid.getView().findViewWithTag(tag);
    }

    /** The date headers shown, left to right (the header row ends with a spacer). */
    private int dateColumns() {
        TableRow header = (TableRow) table(2).getChildAt(0);
        return header.getChildCount() - 1;
    }

    private DateHeaderCell dateHeader(int column) {
        return (DateHeaderCell) ((TableRow) table(2).getChildAt(0)).getChildAt(column);
    }

    /** Adds an attendance day through the + button: the kind at grid position kind, a comment. */
    private void addDay(int kind, String comment) {
        grid.getView().findViewById(R.id.fabAdd).performClick();
        idle();
        Dialog d = dialog();
        GridView icons = d.findViewById(R.id.gridIcons);
        icons.performItemClick(icons.getAdapter().getView(kind, null, icons), kind, icons.getAdapter().getItemId(kind));
        ((EditText) d.findViewById(R.id.editTextAsisComent)).setText(comment);
        ok();
        idle();
    }

    /** Long-presses view and chooses the context menu item. */
    private static void contextMenu(View view, int itemId) {
        view.performLongClick();
        idle();
        Dialog menu = dialog();
        ListView items = menu.findViewById(android.R.id.list) != null ? menu.findViewById(android.R.id.list) : ((android.app.AlertDialog) menu).getListView();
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
        long students = count("SELECT COUNT(*) FROM STUDENT_GROUP WHERE GROUPID=" + groupId + " AND TERMID=" + termId);
        assertTrue(students > 0);
        assertEquals(students, table(3).getChildCount());
        StudentCell first = (StudentCell) ((TableRow) table(3).getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.studentName)).getText().toString().startsWith("1. "));
        assertEquals(0, dateColumns());
    }

    @Test
    public void addsAnAttendanceDay() {
        addDay(3, "Excursion");
        long students = table(3).getChildCount();
        assertEquals(students, count("SELECT COUNT(*) FROM ATTENDANCE_LIST WHERE GROUPID=" + groupId + " AND TERMID=" + termId
                + " AND TYPE=3 AND COMENTARIO='Excursion'"));
        assertEquals(1, dateColumns());
        assertTrue(((TableRow) table(4).getChildAt(0)).getChildAt(0) instanceof AttendanceBodyCellView);
    }
}
