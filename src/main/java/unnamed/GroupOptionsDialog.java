/*
 * Builds a two-field form in code, fills it from the group's GROUPS row and shows it in an
 * AlertDialog. On OK a blank name is refused with a toast and nothing is saved. Otherwise both
 * trimmed fields are written back, the database is flagged as changed and the listener is told to
 * refresh.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

/**
 * The group's details: its name and classroom (GROUPS.NAME, AULA). OK stores them and tells the
 * listener, which refreshes the grid. The name is needed.
 */
public class GroupOptionsDialog {

    /** Told after the group was changed. */
    public interface GroupChangeListener {
        void onGroupRefresh();
    }

    private final GroupChangeListener listener;
    private final long groupId;

    public GroupOptionsDialog(GroupChangeListener listener, long groupId, long termId, long tabId) {
        this.listener = listener;
        this.groupId = groupId;
    }

    public void show(final Context context) {
        final EditText name = new EditText(context);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        final EditText room = new EditText(context);
        room.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        room.setHint(R.string.label_default_classrrom);
        Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT NAME, AULA FROM GROUPS WHERE ID=?", new String[]{String.valueOf(groupId)});
        try {
            // If no group matches, both fields start empty, and a later OK updates no row.
            if (c.moveToFirst()) {
                name.setText(c.getString(0));
                room.setText(c.getString(1));
            }
        } finally {
            c.close();
        }
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(name);
        form.addView(room);
        new AlertDialog.Builder(context).setTitle(R.string.menu_group_settings).setView(form)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Trimmed, so a name made only of spaces counts as empty.
                    String groupName = name.getText().toString().trim();
                    if (groupName.isEmpty()) {
                        // The positive button still closes the dialog, so the user has to open it
                        // again to retry.
                        AppUtils.showToastResId(context, R.string.generic_error);
                        return;
                    }
                    ContentValues values = new ContentValues();
                    values.put("NAME", groupName);
                    values.put("AULA", room.getText().toString().trim());
                    // Only NAME and AULA are written; the other columns of the row keep their
                    // values.
                    DatabaseHelper.getInstance(context).getDatabase().update("GROUPS", values, "ID=?", new String[]{String.valueOf(groupId)});
                    DatabaseHelper.getInstance(context).setChanged(true);
                    // Called after the write, so the refresh reads the new values.
                    listener.onGroupRefresh();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
