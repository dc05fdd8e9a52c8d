/*
 * Loads the group's students for the term into two parallel lists, one of STUDENT_GROUP row ids
 * and one of display names. It shows the names in a list inside an alert dialog, and each tap
 * reorders both lists in memory. Nothing reaches the database until OK, which rewrites every row's
 * POSITION from the list order; cancel simply drops the reordered lists.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * Sets the custom order of a group's students in a term: tapping a student moves it one place up;
 * OK stores the order (STUDENT_GROUP.POSITION) and tells the listener.
 */
public class StudentListDialog {

    /** Told after the order was stored. */
    public interface StudentListListener {
        void onStudentsRefresh();
    }

    private final StudentListListener listener;
    private final long groupId;
    private final long termId;

    public StudentListDialog(StudentListListener listener, long groupId, long termId) {
        this.listener = listener;
        this.groupId = groupId;
        this.termId = termId;
    }

    public void show(final Context context) {
        final ArrayList<Long> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        // Ties on POSITION fall back to surname, then name, then id, so the starting order is
        // repeatable.
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT SG.ID, S.NAME, S.SURNAME FROM STUDENT_GROUP SG, STUDENT S WHERE S.ID=SG.STUDENTID AND SG.GROUPID=? AND SG.TERMID=?"
                        + " ORDER BY SG.POSITION, S.SURNAME_ASCII, S.NAME_ASCII, S.ID",
                new String[]{String.valueOf(groupId), String.valueOf(termId)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(AppUtils.formatFullName(PreferencesStore.getInstance(context), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // Both lists must move in step, because index i of ids is the row shown at index i of
        // names. Example: with [A, B, C], tapping C at position 2 removes it and reinserts it at
        // 1, giving [A, C, B]; tapping position 0 does nothing.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position > 0) {
                ids.add(position - 1, ids.remove(position));
                names.add(position - 1, names.remove(position));
                adapter.notifyDataSetChanged();
            }
        });
        new AlertDialog.Builder(context).setTitle(R.string.order_f).setView(list)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Positions are written as 0 to n-1 in list order, with one update per
                    // STUDENT_GROUP row.
                    for (int i = 0; i < ids.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("POSITION", i);
                        DatabaseHelper.getInstance(context).getDatabase().update("STUDENT_GROUP", values, "ID=?", new String[]{String.valueOf(ids.get(i))});
                    }
                    listener.onStudentsRefresh();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
