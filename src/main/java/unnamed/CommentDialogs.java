/*
 * Offers a generic delete-by-checklist dialog: newInstance stores title, table, selected columns
 * and condition in the fragment arguments, and onCreateDialog reads them back, loads the matching
 * rows and deletes every checked one when OK is pressed. Keeping the inputs in the arguments lets
 * the system rebuild the dialog after the fragment is recreated.
 */
package unnamed;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs over the saved comments.
 */
public class CommentDialogs {

    /**
     * Lists the rows of a table (their ID and NAME columns, with a condition) and deletes the
     * ones the user checks.
     */
    public static class CommentDialogFactory extends DialogFragment {

        public static DialogFragment newInstance(String title, String table, String columns, String where) {
            CommentDialogFactory dialog = new CommentDialogFactory();
            Bundle args = new Bundle();
            args.putString("TITLE", title);
            args.putString("TABLE", table);
            args.putString("COLUMNS", columns);
            args.putString("WHERE", where);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // requireArguments throws when the fragment was made without newInstance, since every
            // part of the query comes from this bundle.
            Bundle args = requireArguments();
            String table = args.getString("TABLE");
            List<Long> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // The select list must yield columns named ID and NAME, since each row is read back by
            // those names; ids and names stay index-aligned with the checklist.
            Cursor c = DatabaseHelper.getInstance(getActivity()).query(
                    "SELECT " + args.getString("COLUMNS") + " FROM " + table + " WHERE " + args.getString("WHERE"));
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex("ID")));
                names.add(c.getString(c.getColumnIndex("NAME")));
            }
            c.close();
            boolean[] checked = new boolean[ids.size()];
            return new AlertDialog.Builder(requireActivity())
                    .setTitle(args.getString("TITLE"))
                    .setMultiChoiceItems(names.toArray(new String[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        // Each checked row is deleted on its own by its ID; with nothing checked,
                        // OK just closes the dialog.
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                DatabaseHelper.getInstance(getActivity()).getDatabase()
                                        .execSQL("DELETE FROM " + table + " WHERE ID=?", new Object[]{ids.get(i)});
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
