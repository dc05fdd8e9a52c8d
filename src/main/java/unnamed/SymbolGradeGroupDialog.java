/*
 * Shows a single text field for a scale name. With id 0 it works as an add dialog and inserts a
 * SYMBOL_GRADE row; otherwise it updates the row with that id and reports the list position it
 * came from. name, id and position survive recreation through the saved state, but the listener is
 * not saved and is taken back from the target fragment.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.tordador.cuadernoprofesor.R;

/**
 * Asks for the name of a symbol grade scale and inserts it into SYMBOL_GRADE, or renames the
 * scale at a list position.
 */
public class SymbolGradeGroupDialog extends DialogFragment {

    public interface Listener {
        void onGroupInserted(String name, long id);

        void onGroupUpdated(int position, String name, long id);
    }

    public Listener listener;
    public String name;
    public long id;
    public int position = -1;

    /**
     * Id 0 is what selects add mode in onCreateDialog; position -1 means there is no list row.
     */
    public static SymbolGradeGroupDialog newAddInstance(Listener listener) {
        return newEditInstance(listener, null, 0, -1);
    }

    public static SymbolGradeGroupDialog newEditInstance(Listener listener, String name, long id, int position) {
        SymbolGradeGroupDialog dialog = new SymbolGradeGroupDialog();
        dialog.listener = listener;
        dialog.name = name;
        dialog.id = id;
        dialog.position = position;
        return dialog;
    }

    public void showDialog(FragmentManager fm) {
        show(fm, "dialogSymbolGrade");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            name = savedInstanceState.getString("name");
            id = savedInstanceState.getLong("id");
            position = savedInstanceState.getInt("position", -1);
        }
        // This applies only when no listener was set, as after recreation; if the target fragment
        // is not a Listener, the listener stays null.
        if (listener == null && getTargetFragment() instanceof Listener) {
            listener = (Listener) getTargetFragment();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
        outState.putLong("id", id);
        outState.putInt("position", position);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_newname, null);
        final TextView nameView = view.findViewById(R.id.dialog_newname_edit);
        // Prefills the field with the current name when editing and leaves it empty when adding.
        if (name != null) {
            nameView.setText(name);
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setView(view);
        builder.setTitle(id == 0 ? R.string.symbol_grade_add : R.string.symbol_grade_edit);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String newName = nameView.getText().toString();
            // An empty name shows a message and stores nothing; the listener is not called.
            if (newName.isEmpty()) {
                AppUtils.showToastResId(getActivity(), R.string.debes_introducir_el_nombre_del_grupo);
                return;
            }
            ContentValues values = new ContentValues();
            values.put("NAME", newName);
            if (id == 0) {
                // The listener receives the new row id that insertRow returns.
                long rowId = DatabaseHelper.getInstance(getActivity()).insertRow("SYMBOL_GRADE", values);
                listener.onGroupInserted(newName, rowId);
            } else {
                // Only NAME changes; the row keeps its id, and the caller gets back the position
                // passed in at creation.
                DatabaseHelper.getInstance(getActivity()).getDatabase().update("SYMBOL_GRADE", values, "ID=?", new String[]{String.valueOf(id)});
                listener.onGroupUpdated(position, newName, id);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
