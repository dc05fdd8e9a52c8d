/*
 * Dialog for creating or editing a group, with name, room code and weekly hours fields and a color
 * swatch, writing to the database on OK. A groupID of 0 means create: it inserts a GROUPS row, a
 * main TABS row and a TABS_GROUPS link between them; any other value updates that GROUPS row and
 * refreshes its HORARIO rows. Values given to createWithArgs are saved in onSaveInstanceState and
 * read back in onCreateDialog, and the listener is found again in onCreate. Colors come back from
 * ColorPicker through onColorChanged.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class GroupEditDialog extends DialogFragment implements ColorPicker.CellEditListener {

    /**
     * Set in setupListeners; setSelectedColor and onColorChanged paint it, so they must not run
     * before setupListeners.
     */
    public GradientDrawable editColorSwatch = null;
    /**
     * 0 means no color: the remove button sets 0, and a swatch click then opens the picker without
     * a starting color.
     */
    public int color = 0;
    public GroupEditListener callback = null;
    public String grupo = null;
    public String aula = null;
    public int horas = 0;
    /**
     * 0 marks a new group; it picks both the title and the create or update path.
     */
    public long groupID = 0;

    public static GroupEditDialog newInstance(GroupEditListener target) {
        // All values zero or null, so the dialog creates a new group.
        return createWithArgs(target, null, null, 0, 0, 0);
    }

    public static GroupEditDialog createWithArgs(GroupEditListener listener, String grupo, String aula, int color, long groupID, int horas) {
        GroupEditDialog dialog = new GroupEditDialog();
        dialog.callback = listener;
        dialog.color = color;
        dialog.grupo = grupo;
        dialog.aula = aula;
        dialog.groupID = groupID;
        dialog.horas = horas;
        // The listener field is not kept when the dialog is made again (after a turn); a fragment
        // listener is found again as the target fragment.
        if (listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, 0);
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A target that is not a GroupEditListener leaves callback null, and the OK handler then
        // falls back to onActivityResult on the target.
        if (callback == null && getTargetFragment() instanceof GroupEditListener) {
            callback = (GroupEditListener) getTargetFragment();
        }
    }

    public final void updateSchedule(long groupId) {
        // The group's values are read back after its update; data is taken to hold text, room and
        // a color string at indexes 0 to 2.
        String[] data = new SchoolSpinnerHelper().getGroupInfo(getActivity(), groupId);
        ContentValues horario = new ContentValues();
        horario.put("TEXTO", data[0]);
        horario.put("AULA", data[1]);
        horario.put("COLOR", new FontScaleParser().parseColor(data[2]));

        // Every HORARIO row of the group is changed; for groupId 7 the clause is "GROUPID=7".
        DatabaseHelper.getInstance(getActivity()).updateRow("HORARIO", horario, "GROUPID=" + groupId);
    }

    public final void setupListeners(View theView) {
        Button rmColor = (Button) theView.findViewById(R.id.btn_remove_color);
        rmColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedColor(0);
            }
        });
        ImageView colorswatch = (ImageView) theView.findViewById(R.id.swatch_color);
        // The cast needs the swatch's drawable to be a GradientDrawable; setColor on it repaints
        // the swatch.
        editColorSwatch = (GradientDrawable) colorswatch.getDrawable();

        colorswatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is passed as the listener, so the picked color returns through
                // onColorChanged.
                if (color != 0)
                    ColorPicker.newInstanceWithColor(GroupEditDialog.this, color).show(getActivity());
                else
                    ColorPicker.newInstance(GroupEditDialog.this).show(getActivity());
            }
        });
    }

    public final void setSelectedColor(int selColor) {
        this.color = selColor;
        // Keeps the field and the swatch in step.
        editColorSwatch.setColor(selColor);
    }

    public void showDialog(FragmentManager sfm) {
        show(sfm, "dialogAddGroup");
    }

    @Override
    public void onColorChanged(ColorPicker dialog) {
        int pickedColor = dialog.getColor();
        editColorSwatch.setColor(pickedColor);
        color = pickedColor;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder mBuilder = new AlertDialogBuilder(getActivity());
        View theView = View.inflate(getActivity(), R.layout.edit_group, null);
        mBuilder.setView(theView);
        // Saved values replace those from createWithArgs before the views are filled, so they show
        // the restored group.
        if (savedInstanceState != null) {
            color = savedInstanceState.getInt("COLOR");
            grupo = savedInstanceState.getString("GRUPO");
            aula = savedInstanceState.getString("AULA");
            groupID = savedInstanceState.getLong("GROUPID");
            horas = savedInstanceState.getInt("HORAS");
        }

        final TextView nome = (TextView) theView.findViewById(R.id.nome_disciplina);
        final TextView codigo_disc = (TextView) theView.findViewById(R.id.code);
        // This local TextView hides the int field horas, hence this.horas below.
        final TextView horas = (TextView) theView.findViewById(R.id.horas_semanais);

        setupListeners(theView);

        if (grupo != null) {
            nome.setText(grupo);
        }
        if (aula != null) {
            codigo_disc.setText(aula);
        }
        // A new group, or one without a name, starts with no color; this also happens after a
        // restore.
        if (StringUtils2.isEmpty(grupo)) {
            color = 0;
        }
        setSelectedColor(color);

        // The int is turned into text, so 0 shows as "0".
        horas.setText("" + this.horas);

        mBuilder.setTitle((groupID == 0) ? R.string.createGroupTitle : R.string.addGroupTitle);

        mBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With an empty name only a message is shown and nothing is written.
                if (nome.getText().toString().isEmpty()) {
                    AppUtils.showMessage(getActivity(), R.string.nogroupname_exception);
                } else {
                    if (groupID == 0) {
                        //crear grupo

                        ContentValues grupoAula = new ContentValues();
                        grupoAula.clear();
                        grupoAula.put("NAME", nome.getText().toString());
                        grupoAula.put("COLOR", color);
                        grupoAula.put("AULA", codigo_disc.getText().toString());
                        // HORAS is stored as the view's text, not parsed to a number.
                        grupoAula.put("HORAS", horas.getText().toString());
                        grupoAula.put("CURSOID", new SchoolSpinnerHelper().getCurrentCourseId(getActivity()));
                        // The returned row id is needed for the TABS_GROUPS link.
                        long grupoID = DatabaseHelper.getInstance(getActivity()).insertRow("GROUPS", grupoAula);
                        //crear tab
                        grupoAula.clear();
                        // The values were cleared first so the group columns do not go into the
                        // TABS row; the main tab has TYPE 0 and DELETABLE 0.
                        grupoAula.put("NAME", getString(R.string.tab_name_principal));
                        grupoAula.put("TYPE", 0);
                        grupoAula.put("DELETABLE", 0);
                        long tabid = DatabaseHelper.getInstance(getActivity()).insertRow("TABS", grupoAula);
                        //crear relación

                        grupoAula.clear();
                        grupoAula.put("GROUPID", grupoID);
                        grupoAula.put("TABID", tabid);
                        DatabaseHelper.getInstance(getActivity()).insertRow("TABS_GROUPS", grupoAula);


                    } else {
                        ContentValues grupoAula = new ContentValues();
                        grupoAula.put("NAME", nome.getText().toString());
                        grupoAula.put("AULA", codigo_disc.getText().toString());
                        grupoAula.put("COLOR", color);
                        grupoAula.put("HORAS", horas.getText().toString());
                        // Only the GROUPS row with this ID changes; CURSOID and the group's tabs
                        // stay as they were.
                        DatabaseHelper.getInstance(getActivity()).getDatabase().update("GROUPS", grupoAula, "ID=?", new String[]{String.valueOf(groupID)});
                        DatabaseHelper.getInstance(getActivity()).setChanged(true);

                        //refresh schedule details
                        updateSchedule(groupID);
                    }
                    // The callback wins; otherwise the target fragment gets RESULT_OK with the
                    // activity's intent, and with neither nobody is told.
                    if (callback != null) {
                        callback.onGroupSaved();
                    } else {
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(
                                    getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                        }
                    }
                }
            }
        });

        mBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // I don't need to close manually
            }
        });

        return mBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateDialog.
        outState.putInt("COLOR", color);
        outState.putLong("GROUPID", groupID);
        outState.putString("GRUPO", grupo);
        outState.putString("AULA", aula);
        outState.putInt("HORAS", horas);
        super.onSaveInstanceState(outState);
    }

    public interface GroupEditListener {
        void onGroupSaved();
    }


}
