/*
 * Lists the group's groupings by name in a dialog. Picking one stores its id under a key built
 * from the group id and sets order type 10 for the group. Ids and names are filled in the same
 * loop, so the tapped index selects the matching id.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * Sorts a group's students by the teams of one of its groupings: the user picks the grouping,
 * which is kept as the group's order (order type 10 with AGRUPACIONID_ORDEN).
 */
public class GroupSorter {
    private final Context context;
    private final long groupId;

    public GroupSorter(Context context, long groupId) {
        this.context = context;
        this.groupId = groupId;
    }

    public void start() {
        final ArrayList<Long> ids = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT ID, NAME FROM AGRUPACIONES WHERE GROUPID=? ORDER BY NAME", new String[]{String.valueOf(groupId)});
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                names.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        // With no groupings, the dialog shows only its title and the cancel button.
        new AlertDialog.Builder(context).setTitle(R.string.order_f)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    PreferencesStore prefs = PreferencesStore.getInstance(context);
                    // The key includes the group id, so each group keeps its own grouping; for
                    // example, group 12 uses AGRUPACIONID_ORDEN12.
                    prefs.edit().putInt("AGRUPACIONID_ORDEN" + groupId, ids.get(which).intValue()).apply();
                    AppUtils.saveOrderType(prefs, groupId, 10);
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
