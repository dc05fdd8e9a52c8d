/*
 * Shows a picker of the group's other activities and passes the chosen one to the callback as a
 * FormulaItem. load builds a list of items and a parallel list of labels, and the dialog's tapped
 * index selects the item from the first list.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * Lets the formula editor pick one column of the group for its formula; the pick goes to the
 * callback as a FormulaItem (the activity's id, title and subtitle).
 */
public class ActivityFetcher {
    private final Callback callback;

    public ActivityFetcher(Callback callback) {
        this.callback = callback;
    }

    /** Lists the activities of the group groupId other than activityId, the formula's own. */
    public void load(Context context, long groupId, long activityId) {
        final ArrayList<FormulaItem> items = new ArrayList<>();
        // Joining TERM keeps only activities whose term row exists and groups them by term.
        // Excluding activityId keeps a formula from picking its own column.
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT A.ID, A.TITLE, A.SUBTITLE, T.NAME FROM ACTIVITY A, TERM T WHERE T.ID=A.TERMID AND A.GROUPID=? AND A.ID<>? ORDER BY T.ID, A.POSITION, A.ID",
                new String[]{String.valueOf(groupId), String.valueOf(activityId)});
        final ArrayList<String> labels = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                // A null subtitle becomes empty in the item.
                String subtitle = c.getString(2) != null ? c.getString(2) : "";
                items.add(new FormulaItem(c.getLong(0), c.getString(1), subtitle));
                // Each label is the term name, a middle dot and the title. Items and labels share
                // indexes, so which maps straight to its item.
                labels.add(c.getString(3) + " · " + c.getString(1));
            }
        } finally {
            c.close();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.formula_columns)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> callback.onResult(items.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
