/*
 * Shows a dialog with one text field that names a new row in the AGRUPACIONES table or renames an
 * existing one. newInstance sets the public fields before show; onCreateDialog reads them, or the
 * saved bundle, to pick the title and, on OK, inserts or updates the row. The result goes to the
 * listener if one is set, otherwise to the target fragment through onActivityResult.
 * onSaveInstanceState writes four of the fields under the keys onCreateDialog reads back, but not
 * the listener, so a recreated dialog can report only through the target fragment.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class GroupDialogFragment extends DialogFragment {


    public String name = null;
    /**
     * Row id being edited; 0 marks a new row and selects both the create title and the insert
     * branch.
     */
    public long id = 0;
    public long groupId = 0;
    /**
     * List position handed back unchanged on update; -1 for new rows.
     */
    public int position = -1;
    public GroupEditListener listener;

    /**
     * A public no-argument constructor is needed because the fragment framework re-creates
     * fragments through it, leaving the fields at their defaults.
     */
    public GroupDialogFragment() {
        super();
    }


    public static GroupDialogFragment newInstance(GroupEditListener listener, String name, long id, long groupId,int position)
    {
        GroupDialogFragment dialog = new GroupDialogFragment();
        dialog.listener = listener;
        dialog.name = name;
        dialog.id = id;
        dialog.groupId = groupId;
        dialog.position = position;
        return dialog;
    }

    /**
     * Passing id 0 and a null name opens the dialog in create mode with an empty field.
     */
    public static GroupDialogFragment newGroupInstance(GroupEditListener listener, long groupId)
    {
        return newInstance(listener,null,0,groupId,-1);
    }

    public void show4(FragmentManager fm)
    {
        show(fm,"dialogAgrupacion");
    }

    public interface GroupEditListener
    {
        void onGroupInserted(String name,long id);
        void onGroupUpdated(int position,String name,long id);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        View dialogView = View.inflate(getActivity(), R.layout.dialog_newname, null);
        builder.setView(dialogView);
        final TextView nameView = dialogView.findViewById(R.id.dialog_newname_edit);

        // On recreation the fields come from the bundle, and the text field is not filled from
        // name on this path.
        if (savedInstanceState != null){
            name = savedInstanceState.getString("NAME");
            id = savedInstanceState.getLong("ID");
            groupId = savedInstanceState.getLong("GROUPID");
            position = savedInstanceState.getInt("POSITION");
        }
        else if (this.name != null)
        {
            nameView.setText(name);
        }

        final boolean esNuevo = (id==0);
        builder.setTitle( esNuevo? R.string.agrupacion_frasecrear : R.string.agrupacion_frasemodificar);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // The parameter id shadows the field, which is why the field is always reached as
            // GroupDialogFragment.this.id below.
            public void onClick(DialogInterface dialog, int id) {

                // if text is not empty accept
                if (!nameView.getText().toString().isEmpty())
                {
                    GroupDialogFragment.this.name = nameView.getText().toString();

                    // These locals stay 0 and "" on the update branch, where the update callback
                    // uses the field name and id instead.
                    long rowid = 0;
                    String name = "";

                    // insert into db
                    if (GroupDialogFragment.this.id == 0)
                    {
                        ContentValues values = new ContentValues();

                        name = nameView.getText().toString();

                        values.clear();
                        values.put("NAME", name);
                        values.put("GROUPID", groupId);

                        Logger.log(" Insertando en agrupaciones NAME="+name+"  groupid="+groupId);

                        // The row id returned by insertRow becomes the id reported for the new
                        // group.
                        rowid= DatabaseHelper.getInstance(getActivity()).insertRow("AGRUPACIONES", values);
                    }
                    else
                    {
                        ContentValues values = new ContentValues();

                        values.put("NAME", nameView.getText().toString());

                        // The WHERE clause is built by concatenating the numeric id, e.g. "ID=7".
                        DatabaseHelper.getInstance(getActivity()).updateRow("AGRUPACIONES", values, "ID=" + GroupDialogFragment.this.id);
                    }

                    // inform listener
                    if (listener != null)
                    {
                        if (GroupDialogFragment.this.id == 0)
                            listener.onGroupInserted(name,rowid);
                        else
                            listener.onGroupUpdated(position,GroupDialogFragment.this.name,GroupDialogFragment.this.id);
                    }
                    else if (getTargetFragment() != null)
                    {
                        // Extras are put on the hosting activity's own Intent object, so they
                        // remain on it after this call.
                        Intent intent = getActivity().getIntent();
                        intent.putExtra("NAME",GroupDialogFragment.this.name);

                        if (GroupDialogFragment.this.id == 0)
                        {
                            intent.putExtra("ID",rowid);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                        else
                        {
                            intent.putExtra("ID",GroupDialogFragment.this.id);
                            intent.putExtra("POSITION",GroupDialogFragment.this.position);
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                }
                else
                {
                    // With empty text nothing is written and no callback fires; only a toast is
                    // shown.
                    AppUtils.showToastResId(getActivity(), R.string.agrupacion_cierre);
                }
            }

        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys must match the ones read in onCreateDialog.
        outState.putLong("ID",this.id);
        outState.putString("NAME",this.name);
        outState.putLong("GROUPID",groupId);
        outState.putInt("POSITION",this.position);
        super.onSaveInstanceState(outState);
    }
}
