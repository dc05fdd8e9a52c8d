/*
 * Shows an alert dialog that either adds a new TERM row or renames an existing one, depending on
 * whether termId is zero. The factory methods set the listener, the starting text and the id.
 * onCreateDialog builds the form, and its OK handler writes to the database and then notifies the
 * listener or, if there is none, the target fragment. termId and the starting text survive
 * recreation through the saved bundle, but the listener does not.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

public class EvaluationDialogFragment extends androidx.fragment.app.DialogFragment {
    public EvaluationListener listener = null;
    public String evaluation = null;
    /**
     * Zero means a new term is added; any other value is the ID of the TERM row to rename.
     */
    public long termId = 0;

    public interface EvaluationListener {
        void onEvaluated();
    }

    public void showDialog(FragmentManager fm) {
        show(fm, "dialogAddEval");
    }

    public static EvaluationDialogFragment newInstance(EvaluationListener l) {
        return EvaluationDialogFragment.newInstanceWithArgs(l, null, 0);
    }

    public static EvaluationDialogFragment newInstanceWithArgs(EvaluationListener l, String evaluation, long id) {
        EvaluationDialogFragment fragment = new EvaluationDialogFragment();
        fragment.listener = l;
        fragment.evaluation = evaluation;
        fragment.termId = id;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());

        final View view = View.inflate(getActivity(), R.layout.dialog_evaluation, null);
        builder.setView(view);
        final TextView tv = (TextView) view.findViewById(R.id.evalEditText);

        // On recreation the bundle values replace the fields, and the starting text is put into
        // the field only on a fresh creation.
        if (savedInstanceState != null) {
            evaluation = savedInstanceState.getString("EVALUACION");
            termId = savedInstanceState.getLong("TERMID");
        } else if (evaluation != null) {
            tv.setText(evaluation);
        }

        builder.setTitle(termId == 0 ? R.string.add_term : R.string.dialog_edit_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input only shows a toast and writes nothing.
                if (tv.getText().toString().isEmpty()) {
                    AppUtils.showToastResId(getActivity(), R.string.data_empty);
                } else {
                    if (termId == 0) {
                        ContentValues values = new ContentValues();
                        values.clear();
                        values.put("NAME", tv.getText().toString());

                        SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                        // A new term is tied to the course currently selected through
                        // SchoolSpinnerHelper.
                        values.put("CURSOID", helper.getCurrentCourseId(getActivity()));

                        DatabaseHelper.getInstance(getActivity()).insertRow("TERM", values);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("NAME", tv.getText().toString());
                        // The edit path changes only NAME on the row whose ID equals termId, then
                        // flags the database as changed.
                        DatabaseHelper.getInstance(getActivity()).getDatabase().update("TERM", values, "ID=?", new String[]{String.valueOf(termId)});
                        DatabaseHelper.getInstance(getActivity()).setChanged(true);
                    }

                    // The listener wins. The target fragment gets RESULT_OK only when no listener
                    // is set, for example after recreation, when the listener field is back to
                    // null.
                    if (listener != null) {
                        listener.onEvaluated();
                    } else if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                    }
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This stores the starting text, not what the user has typed.
        outState.putLong("TERMID", termId);
        outState.putString("EVALUACION", evaluation);
        super.onSaveInstanceState(outState);
    }
}
