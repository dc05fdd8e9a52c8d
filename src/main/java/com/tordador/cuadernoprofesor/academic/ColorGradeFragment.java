/*
 * Shows and edits color grading groups stored in COLOR_GRADE, together with their color rules
 * stored in COLOR_GRADE_VALUES, as an expandable list in which each group heads its rules.
 * reloadData queries both tables with one left join. loadFromCursor folds the rows into the groups
 * list and the valuesByGroup map, which is keyed by group ID. ColorGradeAdapter then renders from
 * those same shared objects. The dialogs opened from the floating button and the row icons write
 * each change to the database first, then patch the in-memory list or map and call
 * notifyDataSetChanged instead of querying again. Adding or editing a rule and deleting a group
 * are reported to the host activity through ColorGradeListener; selectedColor and colorPreview are
 * state shared between the open rule dialog and the ColorPicker callback.
 */
package com.tordador.cuadernoprofesor.academic;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.FontScaleParser;
import unnamed.StringUtils2;
import unnamed.ColorPicker;

/**
 * Registers itself as the picker's edit listener so that a picked color reaches selectedColor and
 * the preview of the open dialog.
 */
public class ColorGradeFragment extends Fragment implements ColorPicker.CellEditListener {

    /**
     * Set in onAttach from the host activity; it receives a Bundle carrying COLORGRADEID after a
     * rule is added, a rule is edited or a group is deleted.
     */
    public ColorGradeListener listener;

    public ColorGradeAdapter adapter;
    /**
     * Groups in display order: after a reload they follow the query order (name ignoring case,
     * then ID), and groups added since then are appended at the end.
     */
    public ArrayList<ColorGroup> groups = new ArrayList<>();
    /**
     * Maps keyOf(group), the group ID as text, to that group's rules, which are held in
     * min-descending order after loading, adding or editing.
     */
    public Map<String, ArrayList<ColorGradeValue>> valuesByGroup = new LinkedHashMap<>();
    public ExpandableListView listView;
    /**
     * Null means no color has been chosen in the open rule dialog: the add dialog resets it to
     * null, the edit dialog seeds it with the rule's color, and both refuse to save while it is
     * null.
     */
    public Integer selectedColor = null;
    /**
     * Preview image of the rule dialog opened most recently; onColorChanged and tintPreview always
     * act on whichever view this points to.
     */
    public ImageView colorPreview = null;

    @Override
    public void onColorChanged(ColorPicker picker) {
        // The stored color and the preview change together, so the preview shows exactly the color
        // the OK button will save.
        selectedColor = picker.getColor();
        tintPreview(selectedColor);
    }

    /**
     * One rule of a group. In text groups (type 0) min is the number shown through
     * R.string.color_desde. In numeric groups (type 1) comparator indexes R.array.comparadores and
     * value is its operand.
     */
    public class ColorGradeValue {
        public long id;
        public int color;
        public double min;
        public double value;
        public int comparator;
    }


    /**
     * One COLOR_GRADE row. type is 0 when the text radio button was checked and 1 otherwise; it
     * decides which fields the rule dialog shows and how rules are rendered.
     */
    public class ColorGroup {
        public long id;
        public String name;
        public int type;
    }

    /**
     * Raw Comparator, matching the untyped lists it is used on with Collections.sort.
     */
    public class ValueComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareValues((ColorGradeValue) o1, (ColorGradeValue) o2);
        }

        public int compareValues(ColorGradeValue o1, ColorGradeValue o2) {
            // The operands are swapped so the larger min comes first: mins 3, 7, 5 sort to 7, 5,
            // 3. This is the same order as CGV.MIN DESC in the query, so a re-sorted list matches
            // what a reload would produce.
            return Double.valueOf(o2.min).compareTo(o1.min);
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    public interface ColorGradeListener {
        /**
         * parameters holds the affected group ID under the key COLORGRADEID.
         */
        public void onGradeChanged(Bundle parameters);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the interface, attaching fails with a
            // ClassCastException whose message includes the activity's description.
            listener = (ColorGradeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentColorNotaListener");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View rootView;

    /**
     * listView must be assigned before reloadData runs, because reloadData sets the new adapter on
     * it.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_color_nota, container, false);
        listView = (ExpandableListView) rootView.findViewById(android.R.id.list);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));

        FloatingActionButton add = (FloatingActionButton) rootView.findViewById(R.id.btn_newitem);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showAddGroupDialog();
            }
        });

        reloadData();

        return rootView;
    }

    /**
     * Creates a group from a name and a text/numeric choice, stores it, and adds it to the list
     * with no rules.
     */
    public void showAddGroupDialog() {
        View dialogLayout = View.inflate(getActivity(), R.layout.dialog_create_colorgrade, null);
        final TextView edtItemName = ((TextView) dialogLayout.findViewById(R.id.edtItem));
        final RadioGroup radioGroup = ((RadioGroup) dialogLayout.findViewById(R.id.radioGroup));
        RadioButton radButton = (RadioButton)dialogLayout.findViewById(R.id.radioNumerico);
        radButton.setText(radButton.getText().toString() + " (=, <, >, >=, <=, <>)");
        DialogInterface.OnClickListener addNewListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // An empty name shows a toast and nothing is inserted.
                if (edtItemName.getText().toString().isEmpty()) {
                    AppUtils.showToastResId(getActivity(), R.string.debes_introducir_el_nombre_del_grupo);
                } else {
                    ColorGroup cGroup = new ColorGroup();

                    ContentValues values = new ContentValues();

                    cGroup.name = edtItemName.getText().toString();
                    // Any state other than the text button being checked, including no button
                    // checked, gives type 1.
                    cGroup.type = radioGroup.getCheckedRadioButtonId() == R.id.radioTexto ? 0 : 1;

                    values.clear();
                    values.put("NAME", cGroup.name);
                    values.put("TIPO_VALOR", cGroup.type);
                    // The row ID returned by insertRow becomes the group's ID and therefore its
                    // map key.
                    cGroup.id = DatabaseHelper.getInstance(getActivity()).insertRow("COLOR_GRADE", values);

                    // The group is appended rather than placed by name; it moves to its sorted
                    // position only after the next reloadData.
                    groups.add(cGroup);
                    ArrayList valcolores = new ArrayList();

                    // An empty list must be registered, because getChild, deleteValue and the rule
                    // dialogs look up the map entry of every group they touch.
                    valuesByGroup.put(keyOf(cGroup), valcolores);
                    adapter.notifyDataSetChanged();
                }
            }
        };

        AppUtils.buildDialogWithListener(getActivity(), dialogLayout, addNewListener, R.string.agregar_grupo);
    }


    /**
     * Adds a rule to the group at groupPosition after checking that a color and the field for the
     * group's type are filled in.
     */
    public final void showAddValueDialog(final int groupPosition) {
        // Cleared so that a color left over from an earlier dialog cannot be saved; the user has
        // to pick one in this dialog.
        selectedColor = null;
        View dialogLayout = View.inflate(getActivity(), R.layout.dialog_create_colorgraderangeinfo, null);

        LinearLayout texto = ((LinearLayout) dialogLayout.findViewById(R.id.layoutTexto));
        LinearLayout numerico = ((LinearLayout) dialogLayout.findViewById(R.id.layoutNumerico));

        // Text groups show only the min field; numeric groups show the comparator spinner and the
        // value field.
        if (groups.get(groupPosition).type == 0) {
            texto.setVisibility(View.VISIBLE);
            numerico.setVisibility(View.GONE);
        } else {
            texto.setVisibility(View.GONE);
            numerico.setVisibility(View.VISIBLE);
        }

        final Spinner spinner = ((Spinner) dialogLayout.findViewById(R.id.spinnerComparator));

        colorPreview = (ImageView) dialogLayout.findViewById(R.id.color_new_gc);
        colorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports back through onColorChanged on this fragment, which updates
                // selectedColor and this dialog's preview.
                ColorPicker.forListener(ColorGradeFragment.this)
                        .show(getActivity());
            }
        });

        final EditText et = (EditText) dialogLayout.findViewById(R.id.edtNewNota);
        final EditText etM = (EditText) dialogLayout.findViewById(R.id.edtValor);
        // The preview starts at color int 0, which is fully transparent in Android's ARGB format,
        // until a color is picked.
        tintPreview(0);

        DialogInterface.OnClickListener insertarListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // A color is always required, plus the min field for text groups or the value
                // field for numeric groups; the field in the hidden layout may stay empty.
                if (selectedColor == null || (StringUtils2.isEmpty(et.getText().toString()) && groups.get(groupPosition).type == 0) || ((StringUtils2.isEmpty(etM.getText().toString()) && groups.get(groupPosition).type == 1))) {
                    String msg = getResources().getString(R.string.debes_introducir_un_color_un_valor_y_un_nombre);
                    AppUtils.showToastShort(getActivity(), msg);
                } else {
                    ColorGradeValue cGroupValue = new ColorGradeValue();

                    ContentValues values = new ContentValues();

                    cGroupValue.color = selectedColor;

                    FontScaleParser fsp = new FontScaleParser();
                    // Both fields are parsed whatever the group type, so the hidden field's parsed
                    // result is stored as well.
                    cGroupValue.min = fsp.parse(et.getText().toString());
                    cGroupValue.comparator = spinner.getSelectedItemPosition();
                    cGroupValue.value = fsp.parse(etM.getText().toString());

                    values.clear();
                    values.put("COLOR", cGroupValue.color);
                    values.put("MIN", cGroupValue.min);
                    values.put("COLORGRADEID", groups.get(groupPosition).id);
                    values.put("VALOR", cGroupValue.value);
                    values.put("COMPARADOR", cGroupValue.comparator);
                    // The row is inserted first so that the rule carries its database ID before it
                    // joins the in-memory list.
                    cGroupValue.id = DatabaseHelper.getInstance(getActivity()).insertRow("COLOR_GRADE_VALUES", values);

                    ((ArrayList) valuesByGroup.get(keyOf(groups.get(groupPosition)))).add(cGroupValue);
                    // Re-sorting after the append puts the rule in place by min: adding min 6 to
                    // 7, 5 gives 7, 6, 5.
                    Collections.sort((List) valuesByGroup.get(keyOf(groups.get(groupPosition))), new ValueComparator());
                    adapter.notifyDataSetChanged();

                    Bundle args = new Bundle();
                    args.putLong("COLORGRADEID", groups.get(groupPosition).id);
                    // Tells the host which group's rules changed.
                    listener.onGradeChanged(args);
                }
            }
        };
        AppUtils.showDialogWithTitle(getActivity(), dialogLayout, insertarListener, groups.get(groupPosition).name);

    }


    /**
     * Asks for confirmation, then deletes the group row and drops the group from the list.
     */
    public final void showDeleteGroupDialog(final int groupPosition) {
        String txtConfirm = getActivity().getResources().getString(R.string.confirma_borrar_mensaje);
        // The confirmation text is a format string filled in with the group name.
        String info = String.format(txtConfirm, groups.get(groupPosition).name);
        DialogInterface.OnClickListener borrarListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

                String whereClause = "ID=" + groups.get(groupPosition).id;
                String sql = "DELETE FROM COLOR_GRADE WHERE " + whereClause;
                DatabaseHelper.getInstance(getActivity()).executeWriteSql(sql);
                AppUtils.showToastShort(getActivity(), getResources().getString(R.string.borrado_correcto));

                // args is built before groups.remove, because after the removal groupPosition
                // refers to the next group or lies past the end.
                Bundle args = new Bundle();
                args.putLong("COLORGRADEID", groups.get(groupPosition).id);

                // Only the group is removed from the list; its entry in valuesByGroup stays in the
                // map, keyed by ID.
                groups.remove(groupPosition);
                adapter.notifyDataSetChanged();

                listener.onGradeChanged(args);

                dialog.dismiss();
            }
        };

        AppUtils.showConfirm(getActivity(), info, borrarListener);

    }

    /**
     * Edits the group's name and type and writes both back to its COLOR_GRADE row.
     */
    public final void showEditGroupDialog(final int groupPosition) {
        View dialogLayout = View.inflate(getActivity(), R.layout.dialog_create_colorgrade, null);

        final RadioGroup radioGroup = ((RadioGroup) dialogLayout.findViewById(R.id.radioGroup));
        // The dialog opens with the radio button that matches the stored type.
        radioGroup.check(groups.get(groupPosition).type == 0 ? R.id.radioTexto : R.id.radioNumerico);
        RadioButton radButton = (RadioButton)dialogLayout.findViewById(R.id.radioNumerico);
        radButton.setText(radButton.getText().toString() + " (=, <, >, >=, <=, <>)");

        final TextView nameView = ((TextView) dialogLayout.findViewById(R.id.edtItem));

        // The current name is captured before editing to pre-fill the name field.
        final String name = groups.get(groupPosition).name;
        nameView.setText(name);

        DialogInterface.OnClickListener modificarListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                try {
                    if (nameView.getText().toString().isEmpty()) {
                        String msg = getResources().getString(R.string.debes_introducir_el_nombre_del_grupo);
                        AppUtils.showToastShort(getActivity(), msg);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("NAME", nameView.getText().toString());
                        // The in-memory type changes before updateRow is called, while the name
                        // changes only after it.
                        groups.get(groupPosition).type = radioGroup.getCheckedRadioButtonId() == R.id.radioTexto ? 0 : 1;
                        values.put("TIPO_VALOR", groups.get(groupPosition).type);

                        DatabaseHelper.getInstance(getActivity()).updateRow("COLOR_GRADE", values, "ID=" + groups.get(groupPosition).id);
                        groups.get(groupPosition).name = nameView.getText().toString();

                        // The list is not re-sorted, so a renamed group keeps its position until
                        // the next reload.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

            }
        };
        AppUtils.buildDialogWithListener(getActivity(), dialogLayout, modificarListener, R.string.editar_grupo);

    }

    /**
     * Reads every group and rule from the database, then binds a fresh adapter.
     */
    public final void reloadData() {
        Cursor gradeCursor = queryColorGrades();
        gradeCursor.getCount();

        loadFromCursor(gradeCursor);

        // The adapter gets the fragment's own list and map, so later in-place changes appear after
        // notifyDataSetChanged without another query.
        adapter = new ColorGradeAdapter(getActivity(), groups, valuesByGroup);
        listView.setAdapter(adapter);
    }

    /**
     * Turns queryColorGrades rows into groups and per-group rule lists, then closes the cursor.
     */
    public final void loadFromCursor(Cursor gradeCursor) {
        // Both containers are cleared first so that a repeated load does not duplicate groups or
        // rules.
        groups.clear();
        valuesByGroup.clear();

        if (gradeCursor.moveToFirst()) {
            // -1 marks that no group has been read yet; the first row's ID is compared against it.
            long id = -1;
            ArrayList valuelist = null;
            do {
                // The query returns one row per (group, value) pair, ordered by group name and ID,
                // so rows of one group are contiguous. A new ID starts a new group and a fresh
                // value list; later rows with the same ID append to that list.
                if (id != gradeCursor.getLong(gradeCursor.getColumnIndex("ID"))) {
                    id = gradeCursor.getLong(gradeCursor.getColumnIndex("ID"));
                    String name = gradeCursor.getString(gradeCursor.getColumnIndex("COLOR_NAME"));
                    ColorGroup group = new ColorGroup();
                    group.id = id;
                    group.name = name;
                    group.type = gradeCursor.getInt(gradeCursor.getColumnIndex("TIPO_VALOR"));
                    groups.add(group);

                    valuelist = new ArrayList();
                    // Values are keyed by group ID, so groups sharing a name keep separate lists.
                    valuesByGroup.put(keyOf(group), valuelist);
                }

                // The LEFT JOIN gives a group with no rules one row whose CGVID is null; that row
                // creates the group with an empty list and adds no rule. For example, rows (ID 1,
                // rule a), (1, b), (2, null) yield group 1 with rules a and b, and group 2 with
                // none.
                if (!gradeCursor.isNull(gradeCursor.getColumnIndex("CGVID"))) {
                    ColorGradeValue cGroupValue = new ColorGradeValue();
                    cGroupValue.color = gradeCursor.getInt(gradeCursor.getColumnIndex("ITEM_COLOR"));
                    cGroupValue.min = gradeCursor.getDouble(gradeCursor.getColumnIndex("MIN"));
                    cGroupValue.id = gradeCursor.getLong(gradeCursor.getColumnIndex("CGVID"));
                    cGroupValue.comparator = gradeCursor.getInt(gradeCursor.getColumnIndex("COMPARADOR"));
                    cGroupValue.value = gradeCursor.getDouble(gradeCursor.getColumnIndex("VALOR"));
                    valuelist.add(cGroupValue);

                }
            } while (gradeCursor.moveToNext());
        }
        // The cursor is closed here, so the caller must not use it afterwards.
        gradeCursor.close();

    }

    /**
     * Builds one query that returns each group joined with its rules; if the first attempt fails,
     * it adds the needed columns and tries once more.
     */
    public final Cursor queryColorGrades() {
        String sql = "SELECT CG.ID, CGV.ID AS CGVID, "
                + "CG.NAME AS COLOR_NAME, CGV.COLOR AS ITEM_COLOR, CGV.MAX, CGV.MIN"
                + ", CGV.VALOR, CGV.COMPARADOR, CG.TIPO_VALOR  FROM "
                + "COLOR_GRADE CG LEFT JOIN COLOR_GRADE_VALUES CGV ON CG.ID=CGV.COLORGRADEID"
                + " ORDER BY CG.NAME COLLATE NOCASE, CG.ID, CGV.MIN DESC";
        Cursor c;
        try {
            try {
                c = DatabaseHelper.getInstance(getActivity()).query(sql);
            } catch (Exception e) {
                // Older databases lack some columns: add them and query again

                try {
                    // Each schema step sits in its own try, so one failing step, such as a column
                    // that already exists, does not stop the others.
                    String altersql = "ALTER TABLE COLOR_GRADE ADD COLUMN TIPO_VALOR INTEGER DEFAULT 0";
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(altersql);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    // DatabaseHelper.createComentariosAlumnosTable is also run in this recovery
                    // path, against the helper's database.
                    DatabaseHelper.createComentariosAlumnosTable(DatabaseHelper.getInstance(getActivity()).getDatabase());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    String altersql = "ALTER TABLE COLOR_GRADE_VALUES ADD COLUMN VALOR REAL";
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(altersql);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    String altersql = "ALTER TABLE COLOR_GRADE_VALUES ADD COLUMN COMPARADOR INTEGER DEFAULT 0";
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(altersql);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // This second query has no inner catch; if it fails, control reaches the outer
                // catch.
                c = DatabaseHelper.getInstance(getActivity()).query(sql);
            }
        } catch (Throwable t) {
            // Any Throwable from either attempt makes the method return null.
            return null;
        }
        // Moves to the first row; loadFromCursor also calls moveToFirst itself before reading.
        if(c!=null) c.moveToFirst();

        return c;
    }

    /**
     * Binds groups as parent rows and their rules as child rows, and hosts the rule delete and
     * edit dialogs.
     */
    public class ColorGradeAdapter extends BaseExpandableListAdapter {

        public Activity activity;
        public ArrayList<ColorGroup> groups;
        public Map<String, ArrayList<ColorGradeValue>> valuesByGroup;

        /**
         * Stores the given list and map by reference; reloadData passes the fragment's own
         * instances, so both sides see the same data.
         */
        public ColorGradeAdapter(Activity activity, ArrayList<ColorGroup> gl, Map<String, ArrayList<ColorGradeValue>> values) {
            this.activity = activity;
            valuesByGroup = values;
            groups = gl;
        }

        /**
         * Children are looked up through the group's ID in the shared map, which is the same map
         * the fragment mutates, so changes show after notifyDataSetChanged.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return ((ArrayList) valuesByGroup.get(keyOf((ColorGroup) groups.get(groupPosition)))).get(childPosition);
        }

        /**
         * Child IDs are simply positions within the group.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ColorGradeValue child = (ColorGradeValue) getChild(groupPosition, childPosition);
            LayoutInflater inflater = LayoutInflater.from(activity);
            // A row is reused when convertView is given; the delete and edit listeners are set
            // again on every bind so they capture this row's current positions.
            if (convertView == null) convertView = inflater.inflate(R.layout.row_colores, null);

            ImageView color = (ImageView) convertView.findViewById(R.id.color_new_gc);
            color.setVisibility(View.VISIBLE);
            TextView nota = (TextView) convertView.findViewById(R.id.celda_texto);

            ImageView imgDel = (ImageView) convertView.findViewById(R.id.imgDelItem);
            imgDel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    deleteValue(groupPosition, childPosition);
                }
            });

            ImageView imgEdit = (ImageView) convertView.findViewById(R.id.imgEditItem);
            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showEditValueDialog(groupPosition, childPosition);
                }
            });

            color.setBackgroundColor(child.color);

            String text = "";
            // Text groups show min through the color_desde format. Numeric groups join the valor
            // label, the comparator's label and the value: comparator 2 with value 5.0 gives the
            // valor text, the third entry of R.array.comparadores, and 5.0.
            if (groups.get(groupPosition).type == 0) {
                String format = activity.getResources().getString(R.string.color_desde);
                text = String.format(format, child.min);
            } else {
                // This getString is the enclosing fragment's method.
                text = getString(R.string.valor) + " " + activity.getResources().getStringArray(R.array.comparadores)[child.comparator] + " " + child.value;
            }

            nota.setText(text);

            return convertView;
        }

        /**
         * Confirms, then deletes one rule from the database and from its group's list.
         */
        public final void deleteValue(final int groupPosition, final int childPosition) {

            // The confirmation shows min for text groups and value for numeric groups, matching
            // what the row displays.
            double info = groups.get(groupPosition).type == 0 ? ((ColorGradeValue) ((ArrayList) valuesByGroup.get(keyOf(groups.get(groupPosition)))).get(childPosition)).min :
                    ((ColorGradeValue) ((ArrayList) valuesByGroup.get(keyOf(groups.get(groupPosition)))).get(childPosition)).value;
            String txtConfirm = activity.getResources().getString(R.string.confirma_borrar_mensaje);
            String msg = String.format(txtConfirm, info);
            DialogInterface.OnClickListener borrarListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    List gv = (List) valuesByGroup.get(keyOf(groups.get(groupPosition)));
                    // The database row is removed by the rule's ID and the list entry by its
                    // position, so the database and the list stay in step.
                    String whereClause = "ID=" + ((ColorGradeValue) ((ArrayList) valuesByGroup.get(keyOf(groups.get(groupPosition)))).get(childPosition)).id;
                    String sql = "DELETE FROM COLOR_GRADE_VALUES WHERE " + whereClause;
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(sql);
                    gv.remove(childPosition);
                    notifyDataSetChanged();
                    AppUtils.showToastShort(getActivity(), getResources().getString(R.string.borrado_correcto));
                    dialog.dismiss();
                }
            };

            AppUtils.showConfirm(getActivity(), msg, borrarListener);
        }

        /**
         * Opens the rule dialog pre-filled with the current rule and saves changes to that same
         * object and its database row.
         */
        public final void showEditValueDialog(final int groupPosition, final int childPosition) {
            View dialogLayout = View.inflate(getActivity(), R.layout.dialog_create_colorgraderangeinfo, null);

            final ColorGradeValue child = ((ColorGradeValue) ((ArrayList) valuesByGroup.get(keyOf(groups.get(groupPosition)))).get(childPosition));

            // Points the shared preview at this dialog, so colors picked from here tint it.
            colorPreview = (ImageView) dialogLayout.findViewById(R.id.color_new_gc);

            colorPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColorPicker.forListener(ColorGradeFragment.this)
                            .show(getActivity());
                }
            });

            LinearLayout texto = ((LinearLayout) dialogLayout.findViewById(R.id.layoutTexto));
            LinearLayout numerico = ((LinearLayout) dialogLayout.findViewById(R.id.layoutNumerico));

            if (groups.get(groupPosition).type == 0) {
                texto.setVisibility(View.VISIBLE);
                numerico.setVisibility(View.GONE);
            } else {
                texto.setVisibility(View.GONE);
                numerico.setVisibility(View.VISIBLE);
            }

            final EditText et = (EditText) dialogLayout.findViewById(R.id.edtNewNota);
            final EditText etM = (EditText) dialogLayout.findViewById(R.id.edtValor);
            etM.setText(String.valueOf(child.value));
            // Seeding selectedColor with the rule's color lets the user save without picking a new
            // color.
            selectedColor = child.color;
            tintPreview(selectedColor);
            // Numbers are pre-filled through String.valueOf, so a min of 5 shows as "5.0".
            et.setText(String.valueOf(child.min));

            final Spinner spinner = ((Spinner) dialogLayout.findViewById(R.id.spinnerComparator));
            spinner.setSelection(child.comparator);

            DialogInterface.OnClickListener modificarListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    if (selectedColor == null || (StringUtils2.isEmpty(et.getText().toString()) && groups.get(groupPosition).type == 0) || ((StringUtils2.isEmpty(etM.getText().toString()) && groups.get(groupPosition).type == 1))) {
                        String msg = getResources().getString(R.string.debes_introducir_un_color_un_valor_y_un_nombre);
                        AppUtils.showToastShort(getActivity(), msg);
                    } else {

                        try {
                            // Now, lets reset our values
                            FontScaleParser fsp = new FontScaleParser();
                            // The rule is changed in place; it is the same object the list holds,
                            // so the map needs no new entry.
                            child.color = selectedColor;
                            child.min = fsp.parse(et.getText().toString());
                            child.value = fsp.parse(etM.getText().toString());
                            child.comparator = spinner.getSelectedItemPosition();

                            ContentValues values = new ContentValues();
                            values.put("COLOR", child.color);
                            values.put("MIN", child.min);
                            values.put("COMPARADOR", child.comparator);
                            values.put("VALOR", child.value);

                            // COLORGRADEID is not written, because the rule stays in its group.
                            DatabaseHelper.getInstance(getActivity()).updateRow("COLOR_GRADE_VALUES", values, "ID=" + child.id);

                            Bundle args = new Bundle();
                            args.putLong("COLORGRADEID", groups.get(groupPosition).id);

                            // The list is re-sorted because min may have changed: editing 7 to 4
                            // in 7, 5, 3 gives 5, 4, 3.
                            Collections.sort((List) valuesByGroup.get(keyOf(groups.get(groupPosition))), new ValueComparator());
                            notifyDataSetChanged();

                            listener.onGradeChanged(args);
                        } catch (Exception e) {
                            // Failures are reported with the group position and the rule's current
                            // min.
                            AppUtils.reportError(getActivity(), "ERROR MyExpandableListAdapter.modificarItem groupPosition=" + groupPosition
                                    + " child.MIN=" + child.min, e);
                        }
                    }
                }
            };
            AppUtils.buildDialogWithListener(getActivity(), dialogLayout, modificarListener, R.string.editar_grupo);
        }

        public int getChildrenCount(int groupPosition) {
            // Guards against lookups before the data exists; a group with no map entry returns 0
            // through the catch.
            if (valuesByGroup == null || groups == null) return 0;
            try {
                return ((ArrayList) valuesByGroup.get(keyOf((ColorGroup) groups.get(groupPosition)))).size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        public Object getGroup(int groupPosition) {
            // The group object handed to the list is its name string, which getGroupView uses as
            // the title.
            return ((ColorGroup) groups.get(groupPosition)).name;
        }

        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            // Group IDs are simply positions.
            return groupPosition;
        }

        /**
         * Shows the group name in bold with three icons that open the delete, edit and add-rule
         * dialogs for this position; the listeners are set again on each bind, as for child rows.
         */
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String group = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_colores_nota, null);
            }

            TextView gtext = (TextView) convertView.findViewById(R.id.item_titulo);
            gtext.setTypeface(null, Typeface.BOLD);
            gtext.setText(group);

            ImageView imgDel = (ImageView) convertView.findViewById(R.id.imgDel);
            imgDel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showDeleteGroupDialog(groupPosition);
                }
            });

            ImageView imgEdit = (ImageView) convertView.findViewById(R.id.imgEdit);
            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showEditGroupDialog(groupPosition);
                }
            });

            ImageView imgAdd = (ImageView) convertView.findViewById(R.id.imgAdd);
            imgAdd.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    showAddValueDialog(groupPosition);
                }
            });

            return convertView;

        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    }

    /**
     * Needs colorPreview to have been set by a rule dialog and its drawable to be a
     * GradientDrawable; it recolors that shape's fill.
     */
    public final void tintPreview(int color) {
        GradientDrawable shape = (GradientDrawable) colorPreview.getDrawable();
        shape.setColor(color);
    }

    /**
     * The map key is the group ID as text, so ID 12 gives "12"; because the name plays no part,
     * renaming a group keeps its rules attached.
     */
    private String keyOf(ColorGroup group) {
        return String.valueOf(group.id);
    }
}
