/*
 * Builds a multi-choice list of the activities in every group and term of the active course,
 * leaving out those already in the shown group, term and tab, and reports the checked ones to the
 * listener. show runs the query synchronously and fills two parallel lists, ids and labels at the
 * same index, and the OK handler maps the checked positions back to ids. The checkbox placed as
 * the dialog's view decides whether grades are copied.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * Picks columns (activities) of the active course's groups and terms to import into the grid being
 * shown, optionally with their grades. The columns of the shown group, term and tab are not offered.
 */
public class ColumnPickerDialog {

    /** Told the ids (Long) of the columns picked and whether their grades are copied too. */
    public interface ColumnPickerListener {
        void onImportActivities(ArrayList items, boolean copyGrades);
    }

    private final ColumnPickerListener listener;
    private final long groupId;
    private final long termId;
    private final long tabId;

    public ColumnPickerDialog(ColumnPickerListener listener, long groupId, long termId, long tabId) {
        this.listener = listener;
        this.groupId = groupId;
        this.termId = termId;
        this.tabId = tabId;
    }

    public void show(Context context) {
        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // C.ACTIVO=1 keeps only groups whose course is active; the NOT clause drops exactly the
        // shown group, term and tab together, so an activity of the same group and term but
        // another tab is still offered. Ordering by group name, term and position keeps each
        // group's columns together in grid order.
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT A.ID, A.TITLE, G.NAME, T.NAME FROM ACTIVITY A, GROUPS G, TERM T, CURSO C"
                        + " WHERE G.ID=A.GROUPID AND T.ID=A.TERMID AND C.ID=G.CURSOID AND C.ACTIVO=1"
                        + " AND NOT (A.GROUPID=? AND A.TERMID=? AND A.TABID=?) ORDER BY G.NAME, T.ID, A.POSITION, A.ID",
                new String[]{String.valueOf(groupId), String.valueOf(termId), String.valueOf(tabId)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                labels.add(c.getString(2) + " · " + c.getString(3) + " · " + c.getString(1));
            }
        } finally {
            c.close();
        }
        // Shared by the multi-choice callback, which updates an entry as the user taps it, and by
        // the OK handler, which reads it; it starts all false so nothing is preselected.
        final boolean[] checked = new boolean[ids.size()];
        final CheckBox copyGrades = new CheckBox(context);
        copyGrades.setText(R.string.import_copy_grades);
        new AlertDialog.Builder(context).setTitle(R.string.import_columns)
                .setMultiChoiceItems(labels.toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setView(copyGrades)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<Long> picked = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            picked.add(ids.get(i));
                        }
                    }
                    // An OK with nothing checked calls no listener, so importers never receive an
                    // empty list.
                    if (!picked.isEmpty()) {
                        listener.onImportActivities(picked, copyGrades.isChecked());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
