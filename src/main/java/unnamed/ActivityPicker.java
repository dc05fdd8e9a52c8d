/*
 * Offers a multi-choice dialog of a group's activities across all its terms and reports the ones
 * the user ticks. show reads them from ACTIVITY joined with TERM. The main activity is dropped in
 * SQL and the preselected ids in Java. It builds "term · title" labels and, on OK, hands the
 * matching Item objects to the listener. setPreselectedIds has to be called before show for its
 * ids to be left out; Cancel calls nothing.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick activities (columns) of a group, in all its terms, to add to a calculation.
 * The main activity and the preselected ones (already in the calculation) are not offered.
 */
public class ActivityPicker {

    /** Told which activities were ticked: an ArrayList of Item. */
    public interface SelectionListener {
        void onItemsSelected(ArrayList items);
    }

    private final long mainActivityId;
    private List<?> preselectedIds = new ArrayList<>();

    public ActivityPicker(long mainActivityId) {
        this.mainActivityId = mainActivityId;
    }

    public void setPreselectedIds(List<?> ids) {
        // A null list becomes an empty one, so preselectedIds is never null when show reads it.
        this.preselectedIds = ids != null ? ids : new ArrayList<>();
    }

    /** Shows the activities of the group groupId; tabId is the tab the main activity is on. */
    public void show(Context context, final SelectionListener listener, long groupId, long tabId) {
        final ArrayList<Item> items = new ArrayList<>();
        // The rows are ordered by term, then by position within it, with ID breaking ties, so each
        // term's activities sit together in the list.
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT A.ID, A.TITLE, A.SUBTITLE, T.NAME FROM ACTIVITY A, TERM T WHERE T.ID=A.TERMID AND A.GROUPID=? AND A.ID<>? ORDER BY T.ID, A.POSITION, A.ID",
                new String[]{String.valueOf(groupId), String.valueOf(mainActivityId)});
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                // id is boxed to a Long for contains, so only preselected ids held as Long values
                // match; ids held as another type are not skipped.
                if (preselectedIds.contains(id)) {
                    continue;
                }
                items.add(new Item(id, c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        // labels, checked and items share their indices: label i is item i, so the OK handler maps
        // each tick back to its item by position.
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            Item item = items.get(i);
            labels[i] = item.termName + " · " + item.title;
        }
        // The array starts all false, so nothing is ticked when the dialog opens; the multi-choice
        // callback keeps it in step with the boxes.
        final boolean[] checked = new boolean[labels.length];
        new AlertDialog.Builder(context)
                .setTitle(R.string.menu_calculations)
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<Item> selected = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            selected.add(items.get(i));
                        }
                    }
                    // With nothing ticked the listener is still called, with an empty list.
                    listener.onItemsSelected(selected);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
