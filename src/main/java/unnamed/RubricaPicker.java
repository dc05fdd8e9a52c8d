/*
 * Reads every folder row of RUBRICA_TREEVIEW into two parallel lists and offers the names as
 * dialog items. Each tap reports one RubricaSelection. Picking an item gives that row's id and
 * name with success true. The cancel button gives id 0, a null name and success false.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the rubric folder (a RUBRICA_TREEVIEW folder row) that a rubric grade type goes in,
 * and hands the choice to the listener.
 */
public class RubricaPicker {

    public interface Listener {
        void onRubricaSelected(RubricaSelection selection);
    }

    private final Context context;
    private final Listener listener;

    public RubricaPicker(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        final List<Integer> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        // COLLATE NOCASE sorts without regard to case, so "apple" comes before "Banana". Both
        // lists are filled in the same loop, so index which points to the same row in each.
        Cursor c = DatabaseHelper.getInstance(context).query("SELECT ID, NAME FROM RUBRICA_TREEVIEW WHERE ISFOLDER=1 ORDER BY NAME COLLATE NOCASE");
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
            names.add(c.getString(1));
        }
        // Closed before the dialog is built, because the two lists already hold everything the
        // click handlers need.
        c.close();
        new AlertDialogBuilder(context)
                .setTitle(R.string.rubric_folder)
                .setItems(names.toArray(new String[0]), (dialog, which) ->
                        listener.onRubricaSelected(new RubricaSelection(ids.get(which), names.get(which), true)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        listener.onRubricaSelected(new RubricaSelection(0, null, false)))
                .show();
    }
}
