/*
 * Shows the saved grade types grouped by category in an expandable list, and lets the user create,
 * edit, delete or copy them through dialogs that write to SQLite tables via DatabaseHelper.
 * onCreateView records the host context and the static `actual` instance, then loadData reads
 * GRADE_TYPE and sorts each row into one bucket per label of array_tipo_nota before binding
 * GradeTypeAdapter. In the add/edit dialog, the type spinner decides which form sections are
 * visible and which item adapter (free text, icons or list values) fills the list under the form.
 * The OK button copies the form into currentGradeType and persists it together with its items and
 * any rubric tree node. The icon dialog and the gallery callback onResult share state through the
 * static fields selected_grade_icon, icon_color and iconPreviewImg. Changes reach the host
 * activity through GradeTypeListener, which onAttach must set before any callback fires.
 */
package com.tordador.cuadernoprofesor.academic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.rubricas.RubricaActivity;
import com.tordador.tablefixheaders.gallery.GalleryActivity;
import com.chinalwb.are.R;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.FontScaleParser;
import unnamed.FreeTextAdapter;
import unnamed.FreeTextItem;
import unnamed.IconAdapter;
import unnamed.IconBuilder;
import unnamed.IconItem;
import unnamed.ListValueItem;
import unnamed.ListValuesAdapter;
import unnamed.Logger;
import unnamed.PreferencesStore;
import unnamed.ReloadHost;
import unnamed.ResourceHelper;
import unnamed.RubricaPicker;
import unnamed.RubricaSelection;
import unnamed.SchoolSpinnerHelper;
import unnamed.SpinnerItem;
import unnamed.StringUtils2;

/**
 * Implements the callback interfaces of the reload host, gallery, item adapters and rubric picker,
 * so that those collaborators call back into this fragment instead of handling the edits
 * themselves.
 */
public class GradeTypeFragment extends Fragment implements ReloadHost.Listener, GalleryActivity.IconResultListener, FreeTextAdapter.Listener, IconAdapter.Listener, ListValuesAdapter.Listener, RubricaPicker.Listener {
    /**
     * Host activity cast in onAttach; the add, edit, delete and item-update paths all report
     * through onGradeTypesChanged on it.
     */
    public GradeTypeListener listener;
    /**
     * Expandable list in the fragment layout, assigned in onCreateView before loadData attaches an
     * adapter to it.
     */
    public ExpandableListView lista;
    /**
     * Hosting activity, stored in onCreateView and null before then; dialogs, adapters and
     * deleteGradeTypeAt (which casts it to Activity) depend on it.
     */
    public Context contexto;

    public View rootView;

    /**
     * Form header of the most recently opened grade type dialog; onRubricaSelected writes the
     * chosen rubric name into its rubrica_fname view.
     */
    public View formView;

    /**
     * Icon items of the open dialog; it is rebuilt each time the type spinner picks icons, and
     * showIconDialog reaches it through getInstance().
     */
    public IconAdapter iconList = null;

    /**
     * List inside the dialog; it carries formView as a header and, below it, the item adapter for
     * list-based types.
     */
    public ListView listView;

    /**
     * Type labels filled by loadGradeTypes; the position of a label equals the TYPE value stored
     * in GRADE_TYPE.
     */
    public String[] arrayTipoNota;

    /**
     * Free text items of the open dialog, rebuilt when the spinner selects the free text type.
     */
    public FreeTextAdapter freeTextList = null;

    /**
     * Root view of the add/edit dialog; a new one is inflated on each call to showGradeTypeDialog.
     */
    public View listDialogView;

    /**
     * List value items of the open dialog, rebuilt when the spinner selects the list values type.
     */
    public ListValuesAdapter listValuesList = null;

    /**
     * Adapter over groups and gradeTypes; loadData replaces it on every reload.
     */
    public GradeTypeAdapter adapter;

    /**
     * Grade type that the open dialog edits or creates; the OK listener copies form values into
     * it, and onRubricaSelected sets its rubrica_id.
     */
    public GradeType currentGradeType;

    /**
     * Maps each category label to an ArrayList of GradeType. As a LinkedHashMap it keeps keys in
     * the order of array_tipo_nota, and the adapter reads this same map object.
     */
    public Map gradeTypes = new LinkedHashMap();
    /**
     * One GradeCategory per type label, in label order, so a group position equals the type index.
     */
    public ArrayList groups = new ArrayList();

    /**
     * Preview view of the open icon dialog; showIconDialog sets it and onResult draws the picked
     * icon into it.
     */
    public static IconicsImageView iconPreviewImg;
    /**
     * Icon name chosen in the icon dialog; null means none yet, and the dialog's OK refuses to
     * save in that case.
     */
    public static String selected_grade_icon = null;
    /**
     * Color of the chosen icon; a new icon dialog does not reset it, so it keeps the last value
     * used.
     */
    public static int icon_color;

    /**
     * Loaded once in onCreateView when still null.
     */
    public ResourceHelper defaultDrawable = null;

    /**
     * Latest fragment that ran onCreateView; getInstance returns it.
     */
    public static GradeTypeFragment actual;

    /**
     * Recarga la lista de tipos de nota
     */
    @Override
    public void onReloadRequested(){
        // A reload request rebuilds both the data structures and the list adapter from the
        // database.
        loadData();
    }

    @Override
    public void onCategoryChanged(){
        // Category changes are passed straight on to the host activity.
        listener.onGradeTypesChanged();
    }

    /**
     * Abre la actividad que gestiona los elementos de una rubrica
     */
    public final void openRubrica(long gradetypeid){
        // RubricaActivity receives the grade type id as a long extra under the key GRADETYPEID.
        Intent i = new Intent(getActivity(), RubricaActivity.class);
        i.putExtra("GRADETYPEID", gradetypeid);
        startActivity(i);
    }


    /**
     * Muestra el dialogo de edicion de un tipo de nota. Si el tipo de nota existe se muestran sus
     * propiedades
     *
     * @param modificar true si se modifica un tipo de nota existente
     */
    public void showGradeTypeDialog(boolean modificar){
        // The positions 0, 0 are not read on the add path, because they are only used when
        // modificar is true.
        showGradeTypeDialog(modificar, 0, 0);
    }

    @Override
    public void onGradeListChanged(){
        // Changes in a sub-item list are reported to the host as a grade type change.
        listener.onGradeTypesChanged();
    }

    /**
     * Builds and shows the add/edit dialog. When modificar is true, grupopos picks the category in
     * groups and tipopos picks the entry in that category's list.
     */
    public void showGradeTypeDialog(final boolean modificar, final int grupopos, final int tipopos){
        // The views are inflated fresh on each call, so listView, formView and listDialogView
        // always refer to the latest dialog.
        listDialogView = View.inflate(contexto, R.layout.free_text_items, null);
        listView = (ListView) listDialogView.findViewById(android.R.id.list);

        formView = View.inflate(contexto, R.layout.grade_type_form, null);
        // The form is added as a list header so it scrolls together with the item rows; the null
        // adapter leaves only the header visible until a list-based type is chosen.
        listView.addHeaderView(formView, null, true);
        listView.setAdapter(null);

        final TextView nombre_tipo_nota = (TextView) formView.findViewById(R.id.tipo_nota_name_edt);

        // Each spinner id is the label's index, so the id matches both the TYPE column and the
        // GradeType constants; for example the label at index 7 gets id 7, which is TYPE_RUBRICA.
        String[] strGradeTypes = contexto.getResources().getStringArray(R.array.array_tipo_nota);
        int[] iGradeTypeIds = new int[strGradeTypes.length];
        for(int j = 0; j < strGradeTypes.length; j++){
            iGradeTypeIds[j] = j;
        }

        Spinner spinner = createSpinner(contexto, formView, R.id.tipo_nota, strGradeTypes, iGradeTypeIds);
        // The attendance icon spinner stays hidden until the attendance list type is selected, and
        // it is filled from ATTENDANCE_LIST_ICON.
        final Spinner tipo_asistencia = (Spinner) formView.findViewById(R.id.tipo_lista_asistencia);
        tipo_asistencia.setVisibility(View.GONE);
        loadAttendanceIcons(tipo_asistencia);

        final Spinner decimalsspinner = (Spinner) formView.findViewById(R.id.gradedecimals);

        final TextView minGrade = (TextView) formView.findViewById(R.id.min_grade_edt);
        final TextView maxGrade = (TextView) formView.findViewById(R.id.max_grade_edt);
        final EditText minCalc = (EditText) formView.findViewById(R.id.min_calc_edt);
        final EditText minCalcDefault = (EditText) formView.findViewById(R.id.min_calc_default_edt);

        final TextView rubricaBtn = (TextView) formView.findViewById(R.id.rubrica_fname);
        // The picker calls back onRubricaSelected, which updates this label and
        // currentGradeType.rubrica_id.
        rubricaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RubricaPicker picker = new RubricaPicker(GradeTypeFragment.getContext(GradeTypeFragment.this), GradeTypeFragment.this);
                picker.show();
            }
        });

        final TextView contador = (TextView) formView.findViewById(R.id.contador);

        final EditText edtMinPass = (EditText) formView.findViewById(R.id.min_pass_grade_edt);

        // Rounding labels also use their index as id; that id is stored as ROUND_TYPE and used
        // again on edit to index strRoundTypes.
        String[] strRoundTypes = contexto.getResources().getStringArray(R.array.array_round_types);
        int[] iRoundTypeIds = new int[strRoundTypes.length];
        for(int j = 0; j < strRoundTypes.length; j++){
            iRoundTypeIds[j] = j;
        }

        Spinner roundspinner = createSpinner(contexto, formView, R.id.round_type, strRoundTypes, iRoundTypeIds);

        final LinearLayout layerOne = (LinearLayout) formView.findViewById(R.id.layer1);
        final LinearLayout layerTwo = (LinearLayout) formView.findViewById(R.id.layer2);
        // This layer sits in listDialogView, not in the form, which is why the spinner listener
        // checks it for null before showing the add button.
        final LinearLayout layerThree = (LinearLayout) listDialogView.findViewById(R.id.layer_freetext_title_add);
        final LinearLayout layerSimple = (LinearLayout) formView.findViewById(R.id.layer_type_grade);
        final Button addButton = (Button) formView.findViewById(R.id.add_free_text);

        RadioGroup rg = (RadioGroup) formView.findViewById(R.id.tipo_asistencia_group);
        // In counting mode layer1 is shown; any other choice shows layer2 instead.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if(i == R.id.tipo_asistencia_contar){
                    layerOne.setVisibility(View.VISIBLE);
                    layerTwo.setVisibility(View.GONE);
                }else{
                    layerOne.setVisibility(View.GONE);
                    layerTwo.setVisibility(View.VISIBLE);
                }
            }
        });

        if(modificar) {
            // The category title is the map key. Because a group position equals the type index,
            // this finds the same list the adapter showed for the tapped row.
            ArrayList tiposnota = (ArrayList) gradeTypes.get(((GradeCategory) groups.get(grupopos)).titulo);
            currentGradeType = (GradeType) tiposnota.get(tipopos);
            nombre_tipo_nota.setText(currentGradeType.nombre);
            // Numbers are shown through string concatenation; for example a max of 10 appears as
            // "10.0".
            minGrade.setText(currentGradeType.min + "");
            maxGrade.setText(currentGradeType.max + "");
            minCalc.setText(currentGradeType.notamediacalculo + "");
            minCalcDefault.setText(currentGradeType.dafaultValue + "");
            edtMinPass.setText(currentGradeType.min_pass+"");
            contador.setText(currentGradeType.counterValue + "");
            // selectSpinnerItem compares item text without regard to case, so the decimals spinner
            // is matched on text such as "2", and the other spinners on their labels.
            selectSpinnerItem(decimalsspinner,currentGradeType.maxdecimals+"");
            // tipo and truncatetype must be valid indices into the label arrays, or the lookup
            // throws.
            selectSpinnerItem(spinner, strGradeTypes[currentGradeType.tipo]);
            selectSpinnerItem(roundspinner, strRoundTypes[currentGradeType.truncatetype]);
            selectSpinnerItem(tipo_asistencia, AppUtils.getAttendanceIconDesc(contexto, currentGradeType.tipo_asistencia));

            // A calculation mode of 0 checks the counting button and any other value checks
            // equivalence; the OK listener stores 0 or 1 to match.
            if(currentGradeType.tipo_asistencia_calculo == 0){
                ((RadioButton)formView.findViewById(R.id.tipo_asistencia_contar)).setChecked(true);
            }else{
                ((RadioButton)formView.findViewById(R.id.tipo_asistencia_equivalencia)).setChecked(true);
            }

            // For rubric types the button shows the parent folder of this grade type's tree row;
            // every other type shows the default root name and the root node id.
            if(currentGradeType.tipo == 7) {
                rubricaBtn.setText(getRubricaName(currentGradeType.id));
                currentGradeType.rubrica_id = getRubricaId(currentGradeType.id);
            }else{
                rubricaBtn.setText(getRubricaName(-1));
                currentGradeType.rubrica_id = getRubricaId(-1);
            }
        }else{
            // A new type keeps id 0 until OK inserts it. Item adapters therefore get id 0, and
            // item dialogs skip the database while it is 0, holding items in memory.
            currentGradeType = new GradeType();
            ((RadioButton)formView.findViewById(R.id.tipo_asistencia_contar)).setChecked(true);
            rubricaBtn.setText(getRubricaName(-1));
            currentGradeType.rubrica_id = getRubricaId(-1);
        }

        // Android also calls this once for the spinner's initial selection, so the layout matches
        // the loaded type before the user touches it.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                int selectedId = ((AppUtils.LabeledValue)parentView.getItemAtPosition(position)).id;
                // Types without a sub-item list remove any item adapter left from an earlier
                // choice.
                if(selectedId != GradeType.TYPE_ICONS && selectedId != GradeType.TYPE_FREE_TEXT && selectedId != GradeType.TYPE_LIST_VALUES){
                    listView.setAdapter(null);
                }
                // The contador field is shown only for the average type, and the default-value
                // field only for the counter type.
                if(selectedId == GradeType.TYPE_AVERAGE){
                    formView.findViewById(R.id.contador_layout).setVisibility(View.VISIBLE);
                }else{
                    formView.findViewById(R.id.contador_layout).setVisibility(View.GONE);
                }
                if(selectedId == GradeType.TYPE_COUNTER){
                    formView.findViewById(R.id.min_calc_default_layout).setVisibility(View.VISIBLE);
                }else{
                    formView.findViewById(R.id.min_calc_default_layout).setVisibility(View.GONE);
                }

                if(selectedId == GradeType.TYPE_RUBRICA){
                    formView.findViewById(R.id.layer_rubrica).setVisibility(View.VISIBLE);
                }else{
                    formView.findViewById(R.id.layer_rubrica).setVisibility(View.GONE);
                }

                // The decimals selector is hidden for average and attendance list types and shown
                // for all others.
                if(selectedId == GradeType.TYPE_AVERAGE || selectedId == GradeType.TYPE_ATTENDANCE_LIST){
                    formView.findViewById(R.id.layer_decimals).setVisibility(View.GONE);
                }else{
                    formView.findViewById(R.id.layer_decimals).setVisibility(View.VISIBLE);
                }

                // The calculation radio group and the icon spinner belong to the attendance list
                // type only.
                if(selectedId != GradeType.TYPE_ATTENDANCE_LIST){
                    rg.setVisibility(View.GONE);
                    tipo_asistencia.setVisibility(View.GONE);
                }else{
                    rg.setVisibility(View.VISIBLE);
                    tipo_asistencia.setVisibility(View.VISIBLE);
                }

                // Average shows layer2 and hides the add button. The three list-based types show
                // layer1, and list values additionally show the simple grade layer.
                if(selectedId == GradeType.TYPE_AVERAGE){
                    layerTwo.setVisibility(View.VISIBLE);
                    layerOne.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                }else if(selectedId == GradeType.TYPE_FREE_TEXT || selectedId == GradeType.TYPE_ICONS || selectedId == GradeType.TYPE_LIST_VALUES){
                    layerOne.setVisibility(View.VISIBLE);
                    layerSimple.setVisibility(View.GONE);
                    layerTwo.setVisibility(View.GONE);
                    if(selectedId == GradeType.TYPE_LIST_VALUES) {
                        layerSimple.setVisibility(View.VISIBLE);
                    }
                    if(layerThree != null) {
                        addButton.setVisibility(View.VISIBLE);
                        // The free text adapter is rebuilt on each selection from the min and max
                        // fields as they read now. Editing those fields afterwards does not reach
                        // the adapter until the type is selected again.
                        if(selectedId == GradeType.TYPE_FREE_TEXT) {
                            addButton.setText(contexto.getResources().getString(R.string.free_text_create));
                            if(freeTextList != null){
                                freeTextList.clear();
                            }

                            freeTextList = null;
                            FontScaleParser fontScaleBuilderParser = new FontScaleParser();
                            freeTextList = new FreeTextAdapter(contexto, GradeTypeFragment.this, currentGradeType.id, fontScaleBuilderParser.parseDouble(minGrade.getText().toString()), fontScaleBuilderParser.parseDouble(maxGrade.getText().toString()));
                            listView.setAdapter(freeTextList);
                        }else if(selectedId == GradeType.TYPE_ICONS){
                            addButton.setText(contexto.getResources().getString(R.string.icon_add));
                            if(iconList != null) iconList.clear();
                            iconList = null;
                            // Items load for currentGradeType.id, which is 0 for a grade type not
                            // yet saved.
                            iconList = new IconAdapter(contexto, GradeTypeFragment.this, currentGradeType.id);
                            listView.setAdapter(iconList);
                        }else{
                            addButton.setText(contexto.getResources().getString(R.string.lv_add));
                            if(listValuesList != null) listValuesList.clear();
                            listValuesList = null;
                            listValuesList = new ListValuesAdapter(contexto, GradeTypeFragment.this, currentGradeType.id);
                            listView.setAdapter(listValuesList);
                        }
                        // The click handler captures selectedId from this selection and is
                        // replaced on every new selection, so it always opens the dialog of the
                        // current list type.
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(selectedId == GradeType.TYPE_FREE_TEXT){
                                    showFreeTextDialog(null);
                                }else if(selectedId == GradeType.TYPE_ICONS){
                                    onIconAdd(null);
                                }else{
                                    onListValueAdd(null);
                                }
                            }
                        });
                    }
                }else{
                    // For attendance lists, the visible layer follows the radio button that is
                    // checked now rather than a fixed default.
                    if(selectedId == GradeType.TYPE_ATTENDANCE_LIST){
                        if(rg.getCheckedRadioButtonId() == R.id.tipo_asistencia_contar){
                            layerTwo.setVisibility(View.GONE);
                            layerOne.setVisibility(View.VISIBLE);
                        }else{
                            layerTwo.setVisibility(View.VISIBLE);
                            layerOne.setVisibility(View.GONE);
                        }
                    }else{
                        layerTwo.setVisibility(View.GONE);
                        layerOne.setVisibility(View.VISIBLE);
                    }
                    addButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // With an empty name the listener only shows a toast and writes nothing; otherwise it
        // copies every form field into currentGradeType before storing it.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String txtNombre = nombre_tipo_nota.getText().toString();
                if(txtNombre.isEmpty()){
                    AppUtils.showToastResId(contexto, R.string.error_empty_gradetype);
                }else {
                    // Both values are LabeledValue ids, which equal the label indices set up by
                    // createSpinner.
                    int selectedSpinnerPos2 = ((AppUtils.LabeledValue) roundspinner.getSelectedItem()).id;
                    int selectedSpinnerPos = ((AppUtils.LabeledValue)spinner.getSelectedItem()).id;
                    FontScaleParser fontScaleBuilderParser = new FontScaleParser();

                    currentGradeType.nombre = nombre_tipo_nota.getText().toString();
                    currentGradeType.tipo = selectedSpinnerPos;
                    // The decimals spinner's text is parsed as an integer, so its entries must be
                    // numeric.
                    currentGradeType.maxdecimals = Integer.valueOf(decimalsspinner.getSelectedItem().toString());
                    // Decimal fields go through FontScaleParser; MIN_PASS is parsed as a float,
                    // the rest as doubles.
                    currentGradeType.min = fontScaleBuilderParser.parseDouble(minGrade.getText().toString());
                    currentGradeType.max = fontScaleBuilderParser.parseDouble(maxGrade.getText().toString());
                    currentGradeType.notamediacalculo = fontScaleBuilderParser.parseDouble(minCalc.getText().toString());
                    currentGradeType.dafaultValue = fontScaleBuilderParser.parseDouble(minCalcDefault.getText().toString());
                    currentGradeType.counterValue = fontScaleBuilderParser.parseDouble(contador.getText().toString());
                    currentGradeType.min_pass = fontScaleBuilderParser.parseFloat(edtMinPass.getText().toString());
                    SpinnerItem attItem = (SpinnerItem)tipo_asistencia.getSelectedItem();
                    // The id of the selected attendance icon item is the TYPE value from
                    // ATTENDANCE_LIST_ICON.
                    currentGradeType.tipo_asistencia = attItem.id;
                    currentGradeType.tipo_asistencia_calculo = (rg.getCheckedRadioButtonId() == R.id.tipo_asistencia_contar) ? 0 : 1;
                    currentGradeType.truncatetype = selectedSpinnerPos2;
                    // The edit path updates the existing GRADE_TYPE row by id. The object in
                    // memory was changed above, so the list shows the new values after
                    // notifyDataSetChanged.
                    if(modificar) {
                        ContentValues recordValues = new ContentValues();
                        recordValues.put("NAME", nombre_tipo_nota.getText().toString());
                        recordValues.put("MIN", currentGradeType.min);
                        recordValues.put("MAX", currentGradeType.max);
                        recordValues.put("MIN_CALC", currentGradeType.notamediacalculo);
                        recordValues.put("MIN_CALC_DEFAULT", currentGradeType.dafaultValue);
                        recordValues.put("TYPE", currentGradeType.tipo);
                        recordValues.put("DECIMALS", currentGradeType.maxdecimals);
                        recordValues.put("ROUND_TYPE", currentGradeType.truncatetype);
                        recordValues.put("COUNTER_VALUE", currentGradeType.counterValue);
                        recordValues.put("TIPO_ASISTENCIA", currentGradeType.tipo_asistencia);
                        recordValues.put("TIPO_ASISTENCIA_CALCULO", currentGradeType.tipo_asistencia_calculo);
                        recordValues.put("MIN_PASS", currentGradeType.min_pass);
                        // The WHERE clause concatenates the numeric id of the grade type.
                        DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).updateRow("GRADE_TYPE", recordValues, "ID="+currentGradeType.id);
                        // A rubric grade type's tree row takes the new name and the chosen parent
                        // folder. A type changed to rubric gets a new leaf node.
                        if(currentGradeType.tipo == GradeType.TYPE_RUBRICA) {
                            recordValues = new ContentValues();
                            recordValues.put("NAME", nombre_tipo_nota.getText().toString());
                            recordValues.put("PARENTID", currentGradeType.rubrica_id);
                            // Looks up whether this grade type already has a tree row; the cursor
                            // is closed before either write.
                            Cursor existing = DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).getDatabase().rawQuery("SELECT ID FROM RUBRICA_TREEVIEW WHERE GRADETYPEID=?", new String[]{String.valueOf(currentGradeType.id)});
                            boolean exists = existing.moveToFirst();
                            existing.close();
                            if(exists) {
                                DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).updateRow("RUBRICA_TREEVIEW", recordValues, "GRADETYPEID="+currentGradeType.id);
                            }else{
                                // The new row links to the grade type and is marked as a leaf by
                                // ISFOLDER=0.
                                recordValues.put("GRADETYPEID", currentGradeType.id);
                                recordValues.put("ISFOLDER", 0);
                                DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).insertRow("RUBRICA_TREEVIEW", recordValues);
                            }
                        }
                        // Sets the boolean preference runRecalculateGrades to true for code that
                        // reads it.
                        PreferencesStore.getInstance(contexto).edit()
                                .putBoolean("runRecalculateGrades", true).apply();
                        listener.onGradeTypesChanged();
                    }else {
                        // Inserts the row and keeps the returned id. The object is then added to
                        // the bucket keyed by the spinner item's text, which must equal the
                        // category label used as map key.
                        long newid = insertGradeTypeRow(currentGradeType);
                        currentGradeType.id = newid;
                        ((ArrayList) gradeTypes.get(spinner.getSelectedItem().toString())).add(currentGradeType);
                        // Items added while the id was 0 were held only in the adapter, so they
                        // are written here with the new id, one row per item.
                        if (currentGradeType.tipo == GradeType.TYPE_FREE_TEXT) {
                            if (freeTextList != null) {
                                ContentValues values = new ContentValues();
                                // Save current freetext list
                                for (int i = 0; i < freeTextList.getCount(); i++) {
                                    // A single ContentValues is reused, so it is cleared before
                                    // each row.
                                    values.clear();
                                    values.put("GRADETYPEID", newid);
                                    values.put("NAME", freeTextList.getItem(i).nombre);
                                    values.put("VALUE", freeTextList.getItem(i).value);
                                    DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).insertRow("FREE_TEXT", values);
                                }
                            }
                        } else if (currentGradeType.tipo == GradeType.TYPE_ICONS) {
                            if (iconList != null) {
                                ContentValues values = new ContentValues();
                                // Save current icon list
                                for (int i = 0; i < iconList.getCount(); i++) {
                                    values.clear();
                                    values.put("GRADETYPEID", newid);
                                    values.put("ICON", iconList.getItem(i).icon);
                                    values.put("VALUE", iconList.getItem(i).value);
                                    values.put("ICON_COLOR", iconList.getItem(i).color);
                                    DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).insertRow("ICON_GRADE", values);
                                }
                            }
                        } else if (currentGradeType.tipo == GradeType.TYPE_LIST_VALUES) {
                            if (listValuesList != null) {
                                ContentValues values = new ContentValues();
                                // Save current list values
                                for (int i = 0; i < listValuesList.getCount(); i++) {
                                    values.clear();
                                    values.put("GRADETYPEID", newid);
                                    values.put("VALUE", listValuesList.getItem(i).value);
                                    DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).insertRow("LIST_VALUES", values);
                                }
                            }
                        }
                        if(currentGradeType.tipo == GradeType.TYPE_RUBRICA) {
                            // A rubric type gets a leaf node under the folder chosen in the
                            // picker, or under the root id loaded when the dialog opened.
                            ContentValues recordValues = new ContentValues();
                            recordValues.put("NAME", nombre_tipo_nota.getText().toString());
                            recordValues.put("PARENTID", currentGradeType.rubrica_id);
                            recordValues.put("GRADETYPEID", currentGradeType.id);
                            recordValues.put("ISFOLDER", 0);
                            DatabaseHelper.getInstance(GradeTypeFragment.getContext(GradeTypeFragment.this)).insertRow("RUBRICA_TREEVIEW", recordValues);
                        }
                    }
                    // Refreshes the expandable list so the new or edited entry shows.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // With no cancel listener, Cancel only closes the dialog.
        DialogInterface.OnClickListener cancelListener = null;
        int titulo = (modificar) ? R.string.modal_edit_grade_type_title : R.string.modal_add_grade_type_title;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) means only the two buttons close the dialog; back presses and
        // outside taps do not.
        builder.setView(listDialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener);
        builder.setTitle(titulo);
        Dialog dialog = builder.create();
        dialog.show();
        // Clearing these flags after show lets the EditTexts inside the list header take focus and
        // bring up the input method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Asks through a help dialog and, on the positive button, passes the id to
     * SchoolSpinnerHelper.copyGradeType, then reloads the list.
     */
    public final void confirmDeleteGradeType(final long id){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
                    // One toast is shown before the copy and another after it returns, and
                    // loadData then picks up any new row.
                    AppUtils.showToastResId(getActivity(), R.string.gradetype_copy_message);
                    helper.copyGradeType(getActivity(), id);
                    AppUtils.showToastResId(getActivity(), R.string.gradetype_copied);
                    loadData();
                }
            }
        };
        AppUtils.showTitledHelpDialog(getActivity(), listener, getString(R.string.gradetype_expl_title), getString(R.string.gradetype_expl_message));

    }

    /**
     * Read by the icon dialog's OK listener for the icon name to save.
     */
    public static String getSelectedIcon(){ return selected_grade_icon; }

    /**
     * Read together with the icon name for ICON_COLOR.
     */
    public static int getSelectedIconColor(){ return icon_color; }

    /**
     * Shows the add/edit dialog for one icon grade; a null item means a new icon, otherwise the
     * item's values are loaded and later updated in place.
     */
    public final void showIconDialog(final IconItem item){
        LayoutInflater li = getActivity().getLayoutInflater();
        final View dialogView = li.inflate(R.layout.icon_grade_add, null);
        iconPreviewImg = (IconicsImageView) dialogView.findViewById(R.id.icon);
        final TextView valueF = (TextView) dialogView.findViewById(R.id.value);
        // New icons start with the value text "0.0".
        String valueStr = "0.0";
        if(item != null){
            // Editing loads the item's icon and color into the shared statics. A new icon clears
            // only the name, so the color keeps its last value.
            selected_grade_icon = item.icon;
            valueStr = item.value+"";
            icon_color = item.color;
        }else{
            selected_grade_icon = null;
        }
        // A preview is drawn only when an icon is known, sized from the icon_grade dimension.
        if(selected_grade_icon != null){
            IconBuilder builder = new IconBuilder(contexto);
            iconPreviewImg.setImageDrawable(builder.icon(selected_grade_icon).withColor(icon_color).withSize(AppUtils.pixelsToDp(contexto, R.dimen.icon_grade)));
        }
        valueF.setText(valueStr);
        iconPreviewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview opens the gallery, whose result comes back through onResult.
                AppUtils.openGallery(GradeTypeFragment.getContext(GradeTypeFragment.this), GradeTypeFragment.this);
            }
        });
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button saves.
                if(which == Dialog.BUTTON_POSITIVE){
                    TextView valueF = (TextView) dialogView.findViewById(R.id.value);
                    // Both an icon name and a non-blank value are required.
                    if(StringUtils2.isEmpty(GradeTypeFragment.getSelectedIcon()) || valueF.getText().toString().trim().isEmpty()){
                        AppUtils.showToastResId(getActivity(), R.string.error_empty_gradetype);
                    }else {
                        FontScaleParser parser = new FontScaleParser();
                        if(item == null) {
                            ContentValues recordValues = new ContentValues();
                            // The adapter's grade type id is above 0 only for a type already
                            // saved. Otherwise no row is written and the item keeps id 0 until the
                            // grade type's OK inserts it.
                            long gradeTypeId = GradeTypeFragment.getInstance().iconList.getGradeTypeId();
                            long newId = 0L;
                            if(gradeTypeId > 0) {
                                recordValues.put("GRADETYPEID", gradeTypeId);
                                recordValues.put("ICON", GradeTypeFragment.getSelectedIcon());
                                recordValues.put("ICON_COLOR", GradeTypeFragment.getSelectedIconColor());
                                // VALUE is stored as the parsed float, the same value the in-memory
                                // item gets.
                                recordValues.put("VALUE", parser.parseFloat(valueF.getText().toString()));
                                newId = DatabaseHelper.getInstance(getActivity()).insertRow("ICON_GRADE", recordValues);
                            }
                            // The item is added to the adapter in both cases, carrying the
                            // database id or 0.
                            GradeTypeFragment.getInstance().iconList.addItem(new IconItem(newId, GradeTypeFragment.getSelectedIcon(), GradeTypeFragment.getSelectedIconColor(), parser.parseFloat(valueF.getText().toString())));
                        }else{
                            ContentValues recordValues = new ContentValues();
                            // The existing item is changed in place and its row is updated by id,
                            // so the adapter only has to redraw.
                            item.icon = GradeTypeFragment.getSelectedIcon();
                            item.color = getSelectedIconColor();
                            item.value = parser.parseFloat(valueF.getText().toString());
                            recordValues.put("ICON", item.icon);
                            recordValues.put("VALUE", item.value);
                            recordValues.put("ICON_COLOR", item.color);
                            DatabaseHelper.getInstance(getActivity()).updateRow("ICON_GRADE", recordValues, "ID="+item.id);
                            GradeTypeFragment.getInstance().iconList.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        AppUtils.buildDialogWithListener(getActivity(), dialogView, okListener, R.string.icon_add);
    }

    /**
     * Same pattern as the icon dialog for a single numeric list value; it does not check for a
     * blank field before parsing.
     */
    public final void showListValueDialog(final ListValueItem item){
        LayoutInflater li = getActivity().getLayoutInflater();
        final View dialogView = li.inflate(R.layout.list_value_add, null);
        final TextView valueF = (TextView) dialogView.findViewById(R.id.value);
        String valueStr = "0.0";
        if(item != null){
            valueStr = item.value+"";
        }
        valueF.setText(valueStr);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FontScaleParser parser = new FontScaleParser();
                if(item == null) {
                    ContentValues recordValues = new ContentValues();
                    // As with icons, a grade type id of 0 skips the insert and the item lives only
                    // in the adapter with id 0.
                    long gradeTypeId = listValuesList.getGradeTypeId();
                    long newId = 0L;
                    if(gradeTypeId > 0) {
                        recordValues.put("GRADETYPEID", gradeTypeId);
                        recordValues.put("VALUE", parser.parseFloat(valueF.getText().toString()));
                        newId = DatabaseHelper.getInstance(getActivity()).insertRow("LIST_VALUES", recordValues);
                    }
                    Logger.log("Añadir list value gradetypeid="+gradeTypeId+" VALUE="+valueF.getText().toString()+" id="+newId);
                    listValuesList.addItem(new ListValueItem(newId, parser.parseFloat(valueF.getText().toString())));
                }else{
                    ContentValues recordValues = new ContentValues();
                    // The parsed value replaces the item's value and is written to its LIST_VALUES
                    // row by id.
                    item.value = parser.parseFloat(valueF.getText().toString());
                    recordValues.put("VALUE", item.value);
                    DatabaseHelper.getInstance(getActivity()).updateRow("LIST_VALUES", recordValues, "ID="+item.id);
                    listValuesList.notifyDataSetChanged();
                }
            }
        };
        AppUtils.buildDialogWithListener(getActivity(), dialogView, okListener, R.string.lv_add);
    }

    /**
     * Rebuilds groups and gradeTypes from the cursor and then closes it. Clearing, rather than
     * replacing, keeps the objects the adapter shares. Every label gets a group, even one with no
     * types.
     */
    public final void loadGradeTypes(Cursor query){
        groups.clear();
        gradeTypes.clear();

        arrayTipoNota = getResources().getStringArray(R.array.array_tipo_nota);

        for(int i = 0; i < arrayTipoNota.length; i++){
            String tiponota = arrayTipoNota[i];

            GradeCategory gradeCategory = new GradeCategory();
            gradeCategory.titulo = tiponota;
            gradeCategory.id = i;

            groups.add(gradeCategory);

            ArrayList array = new ArrayList();
            gradeTypes.put(gradeCategory.titulo, array);
        }

        // moveToFirst also copes with an empty result, which then leaves every category empty.
        if (query.moveToFirst()) {
            do {
                GradeType gradeType = new GradeType();
                gradeType.tipo = query.getInt(query.getColumnIndex("TYPE"));
                gradeType.nombre = query.getString(query.getColumnIndex("NAME"));
                gradeType.max = query.getDouble(query.getColumnIndex("MAX"));
                gradeType.min = query.getDouble(query.getColumnIndex("MIN"));
                gradeType.notamediacalculo = query.getDouble(query.getColumnIndex("MIN_CALC"));
                gradeType.dafaultValue = query.getDouble(query.getColumnIndex("MIN_CALC_DEFAULT"));
                gradeType.min_pass = query.getFloat(query.getColumnIndex("MIN_PASS"));
                gradeType.counterValue = query.getDouble(query.getColumnIndex("COUNTER_VALUE"));
                gradeType.id = query.getLong(query.getColumnIndex("ID"));
                gradeType.maxdecimals = query.getInt(query.getColumnIndex("DECIMALS"));
                gradeType.truncatetype = query.getInt(query.getColumnIndex("ROUND_TYPE"));
                gradeType.tipo_asistencia = query.getInt(query.getColumnIndex("TIPO_ASISTENCIA"));
                gradeType.tipo_asistencia_calculo = query.getInt(query.getColumnIndex("TIPO_ASISTENCIA_CALCULO"));

                // A row's TYPE indexes the labels; for example TYPE 3 goes into the list under
                // arrayTipoNota[3], so TYPE must lie within the array.
                ArrayList tiposnota = (ArrayList) gradeTypes.get(arrayTipoNota[gradeType.tipo]);
                tiposnota.add(gradeType);
            } while (query.moveToNext());
        }
        query.close();
    }

    public final Cursor queryGradeTypes(){
        // Rows come ordered by type and then by name ignoring case, so each category's list is
        // alphabetical.
        String query = "SELECT * FROM GRADE_TYPE ORDER BY TYPE, NAME COLLATE NOCASE";
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
        Cursor result = databaseHelper.query(query);
        if (result != null) {
            result.moveToFirst();
        }
        return result;
    }

    public static GradeTypeFragment getInstance(){
        // Returns the fragment recorded by onCreateView, or null before any has run.
        return actual;
    }

    /**
     * Returns the name of the parent node of this grade type's row in RUBRICA_TREEVIEW, found with
     * a self-join. An id of 0 or less gives the default root name, and no match gives "/".
     */
    public final String getRubricaName(long gradetypeid){
        if(gradetypeid <= 0){
            return getString(R.string.default_root_name);
        }else{
            String query = "SELECT R2.NAME AS NAME FROM RUBRICA_TREEVIEW R1, RUBRICA_TREEVIEW R2 WHERE R1.PARENTID=R2.ID AND R1.GRADETYPEID="+gradetypeid;
            String fileName = "/";
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
            Cursor result = databaseHelper.query(query);
            if (result.moveToFirst()) {
                fileName = result.getString(result.getColumnIndex("NAME"));
            }
            result.close();
            return fileName;
        }
    }

    public final int getRubricaId(long gradetypeid){
        // Starts at 1 and keeps that value if the lookup finds nothing.
        int rubricId = 1;
        if(gradetypeid <= 0){
            // With no grade type, the root node is taken as the row whose PARENTID is null.
            String sql = "SELECT ID FROM RUBRICA_TREEVIEW WHERE PARENTID IS NULL";
            Cursor query = DatabaseHelper.getInstance(getActivity()).query(sql);
            if(query.moveToFirst()) {
                rubricId = query.getInt(query.getColumnIndex("ID"));
            }
            query.close();
        }else{
            // Otherwise the parent node id of the grade type's tree row is returned, using the
            // same self-join as getRubricaName.
            String query = "SELECT R2.ID AS ID FROM RUBRICA_TREEVIEW R1, RUBRICA_TREEVIEW R2 WHERE R1.PARENTID=R2.ID AND R1.GRADETYPEID="+gradetypeid;
            Cursor result = DatabaseHelper.getInstance(getActivity()).query(query);
            if (result.moveToFirst()) {
                rubricId = result.getInt(result.getColumnIndex("ID"));
            }
            result.close();
        }
        return rubricId;
    }

    /**
     * In-memory form of a GRADE_TYPE row. The TYPE_ constants match label indices in
     * array_tipo_nota, and rubrica_id is not a GRADE_TYPE column but is stored as PARENTID in
     * RUBRICA_TREEVIEW.
     */
    public class GradeType {

        public static final int TYPE_COUNTER = 1;
        public static final int TYPE_AVERAGE = 2;
        public static final int TYPE_FREE_TEXT = 3;
        public static final int TYPE_ICONS = 4;
        public static final int TYPE_ATTENDANCE_LIST = 5;
        public static final int TYPE_LIST_VALUES = 6;
        public static final int TYPE_RUBRICA = 7;
        /**
         * Database id, 0 until insertGradeTypeRow returns the new row's id.
         */
        public long id;

        /**
         * The other fields map to the NAME, DECIMALS, ROUND_TYPE, COUNTER_VALUE, MAX, MIN,
         * MIN_CALC, MIN_CALC_DEFAULT, TYPE, MIN_PASS, TIPO_ASISTENCIA and TIPO_ASISTENCIA_CALCULO
         * columns.
         */
        public String nombre;
        public int maxdecimals;
        public int truncatetype;
        public double counterValue;
        public double max;
        public double min;
        public double notamediacalculo;
        public double dafaultValue;
        public int tipo;
        public float min_pass;
        public int tipo_asistencia;
        public int tipo_asistencia_calculo;
        /**
         * Id of the rubric tree folder; it is set from getRubricaId or the picker.
         */
        public int rubrica_id;

        public GradeType() {

        }

    }

    @Override
    public void onRubricaSelected(RubricaSelection selection) {
        // A failed pick only shows an alert and leaves the earlier folder in place.
        if (!selection.success) {
            AppUtils.showAlertWithIcon(getActivity(), getString(R.string.rubric_not_selected));
            return;
        }
        ((TextView)formView.findViewById(R.id.rubrica_fname)).setText(selection.name);
        // Updates the label in the open form and the folder id that the OK listener writes as
        // PARENTID.
        currentGradeType.rubrica_id = selection.id;
    }

    /**
     * Fills the spinner with SpinnerItem(TYPE, DESC) pairs from ATTENDANCE_LIST_ICON; TYPE is
     * aliased as _id. An empty table leaves the spinner's adapter untouched.
     */
    public final void loadAttendanceIcons(Spinner spinner){

        LinkedList<SpinnerItem> availableTypes = new LinkedList<>();
        String query = "SELECT TYPE AS _id, DESC FROM ATTENDANCE_LIST_ICON ORDER BY TYPE";
        Cursor availableCats = DatabaseHelper.getInstance(getActivity()).query(query);
        if (availableCats.moveToFirst()) {
            do {
                availableTypes.add(new SpinnerItem(availableCats.getInt(availableCats.getColumnIndex("_id")), availableCats.getString(availableCats.getColumnIndex("DESC"))));
            } while (availableCats.moveToNext());

            // Any earlier adapter is removed before the new one is set.
            if(spinner.getAdapter() != null) spinner.setAdapter(null);

            ArrayAdapter<SpinnerItem> adapterCats = new ArrayAdapter<SpinnerItem>(getActivity(), android.R.layout.simple_spinner_item, availableTypes);
            adapterCats.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapterCats);
        }
        availableCats.close();
    }

    /**
     * Writes the same columns the edit path updates and returns the id produced by insertRow.
     */
    public final long insertGradeTypeRow(GradeType tipoNota){
        ContentValues values = new ContentValues();
        values.clear();
        values.put("NAME", tipoNota.nombre);
        values.put("TYPE", tipoNota.tipo);
        values.put("DECIMALS", tipoNota.maxdecimals);
        values.put("MIN", tipoNota.min);
        values.put("MAX", tipoNota.max);
        values.put("MIN_CALC", tipoNota.notamediacalculo);
        values.put("MIN_CALC_DEFAULT", tipoNota.dafaultValue);
        values.put("MIN_PASS", tipoNota.min_pass);
        values.put("ROUND_TYPE", tipoNota.truncatetype);
        values.put("COUNTER_VALUE", tipoNota.counterValue);
        values.put("TIPO_ASISTENCIA", tipoNota.tipo_asistencia);
        values.put("TIPO_ASISTENCIA_CALCULO", tipoNota.tipo_asistencia_calculo);
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
        return databaseHelper.insertRow("GRADE_TYPE", values);
    }

    /**
     * Caches the row's views in the convertView tag so recycled rows skip findViewById.
     */
    public static class GradeTypeViewHolder{
        public TextView txtTitulo;
        public TextView txtNotaMedia;
        public ImageView delete;
        public ImageView btnEdit;
        public ImageView descargarRubrica;
        public ImageView edit_rubric;
        public ImageView attendanceIcon;
    }

    /**
     * Pairs labels[i] with ids[i] in LabeledValue entries, so ids must be at least as long as
     * labels, and binds them to the spinner found in the form.
     */
    public static Spinner createSpinner(Context context, View form, int resourceId, String[] labels, int[] ids){
        Spinner tipoSpinner = (Spinner) form.findViewById(resourceId);

        AppUtils.LabeledValue[] entries = new AppUtils.LabeledValue[labels.length];
        for(int i = 0; i < labels.length; i++){
            entries[i] = new AppUtils.LabeledValue(ids[i], labels[i]);
        }
        ArrayAdapter<AppUtils.LabeledValue> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                entries);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        tipoSpinner.setAdapter(dataAdapter);

        return tipoSpinner;
    }

    public static void selectSpinnerItem(Spinner spinner, String value){
        // Compares the string form of each item with value, ignoring case, and selects the first
        // match; with no match the selection stays as it was.
        ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>)spinner.getAdapter();
        for (int i=0; i<adapter.getCount(); i++) {
            if(value.equalsIgnoreCase(""+adapter.getItem(i))){
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Reads the same groups list and gradeTypes map as the fragment, so refreshing them in place
     * and notifying the adapter updates the view.
     */
    public class GradeTypeAdapter extends BaseExpandableListAdapter {

        public Activity activity;
        public ArrayList groups;
        public Map gradeTypes;

        public GradeTypeAdapter(Activity activity, ArrayList groups, Map gradeTypes) {
            this.activity = activity;
            this.gradeTypes = gradeTypes;
            this.groups = groups;
        }

        @Override
        public GradeType getChild(int groupPosition, int childPosition) {
            // Finds the category title at the group position and returns that bucket's entry at
            // the child position.
            return (GradeType) ((ArrayList) gradeTypes.get(((GradeCategory) groups.get(groupPosition)).titulo)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are positions within the group.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // Binds one grade type row: title, attendance icon, rubric buttons and the edit and
            // delete actions.
            final GradeType item = getChild(groupPosition, childPosition);

            LayoutInflater inflater = LayoutInflater.from(activity);

            final GradeTypeViewHolder viewHolder;

            // Reuses the holder of a recycled view. Every listener is assigned again below, so a
            // recycled row acts on its current item.
            if(convertView==null){
                viewHolder = new GradeTypeViewHolder();
                convertView = inflater.inflate(R.layout.grade_type_item, null);
                viewHolder.txtTitulo = (TextView) convertView.findViewById(R.id.gradetype_title);
                viewHolder.txtNotaMedia = (TextView) convertView.findViewById(R.id.gradetype_average);
                viewHolder.delete = (ImageView) convertView.findViewById(R.id.cancel_imdg);
                viewHolder.btnEdit = (ImageView) convertView.findViewById(R.id.conf_imdg);
                viewHolder.attendanceIcon = (ImageView) convertView.findViewById(R.id.tipo_asistencia_grade);
                viewHolder.edit_rubric = (ImageView) convertView.findViewById(R.id.edit_rubric);
                viewHolder.descargarRubrica = (ImageView) convertView.findViewById(R.id.download_rubric);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (GradeTypeViewHolder) convertView.getTag();
            }

            // The average text is hidden in every row.
            viewHolder.txtNotaMedia.setVisibility(View.GONE);
            if(item.tipo == GradeType.TYPE_ATTENDANCE_LIST){
                viewHolder.attendanceIcon.setVisibility(View.VISIBLE);
                // Attendance list rows show the icon for their tipo_asistencia value.
                viewHolder.attendanceIcon.setImageDrawable(AppUtils.getAttendanceIcon(GradeTypeFragment.this.getActivity(), item.tipo_asistencia));
            }else{
                viewHolder.attendanceIcon.setVisibility(View.GONE);
            }

            if(item.tipo == GradeType.TYPE_RUBRICA) {
                viewHolder.edit_rubric.setVisibility(View.VISIBLE);
                viewHolder.descargarRubrica.setVisibility(View.VISIBLE);
                // Rubric rows get two extra buttons: one opens RubricaActivity for the item, the
                // other calls confirmDeleteGradeType with the item's id.
                viewHolder.edit_rubric.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GradeTypeFragment.this.openRubrica(item.id);
                    }
                });

                viewHolder.descargarRubrica.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GradeTypeFragment.this.confirmDeleteGradeType(item.id);
                    }
                });

            }else{
                // Other types hide the rubric buttons, so rows recycled from rubric rows do not
                // keep them.
                viewHolder.edit_rubric.setVisibility(View.GONE);
                viewHolder.descargarRubrica.setVisibility(View.GONE);
            }

            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion asks for confirmation first inside deleteGradeTypeAt.
                    GradeTypeAdapter.this.deleteGradeTypeAt(groupPosition, childPosition);
                }
            });

            viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Edit opens the dialog with the row's group and child positions, which
                    // showGradeTypeDialog uses to find the same object.
                    GradeTypeFragment.this.showGradeTypeDialog(true, groupPosition, childPosition);
                }
            });

            viewHolder.txtTitulo.setText(item.nombre);

            return convertView;
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            // The number of children is the size of that category's bucket, which is 0 for unused
            // types.
            return ((ArrayList) gradeTypes.get(((GradeCategory) groups.get(groupPosition)).titulo)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The group object is its title string, which getGroupView shows.
            return ((GradeCategory) groups.get(groupPosition)).titulo;
        }


        @Override
        public int getGroupCount() {
            // One group per type label.
            return groups.size();
        }


        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions, which equal the type indices.
            return groupPosition;
        }


        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Inflates the section header only when there is no recycled view, then sets its bold
            // title.
            String headerTitle = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.section_list_item, null);
            }

            TextView lblListHeader = (TextView) convertView
                    .findViewById(R.id.secCourseName);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(headerTitle);

            return convertView;
        }


        @Override
        public boolean hasStableIds() {
            // Reports stable ids to the list view.
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Every child row can be selected.
            return true;
        }

        /**
         * Elimina un tipo de nota, se pide confirmacion antes
         * @param groupPosition int
         * @param childPosition int
         */
        public final void deleteGradeTypeAt(int groupPosition, int childPosition) {
            // The confirmation text is the modal_delete_grade_type format filled with the grade
            // type's name.
            String message = String.format(this.activity.getResources().getString(R.string.modal_delete_grade_type), ((GradeType) ((ArrayList) gradeTypes.get(((GradeCategory) groups.get(groupPosition)).titulo)).get(childPosition)).nombre);
            DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    List tiposnota = (List) gradeTypes.get(((GradeCategory) groups.get(groupPosition)).titulo);
                    // The list is taken through arrayTipoNota[category id], which names the same
                    // bucket as the title lookup because the category id is the label index; the
                    // row is deleted by its database id.
                    String delete_query = "DELETE FROM GRADE_TYPE WHERE ID=" + ((GradeType) ((ArrayList) gradeTypes.get(arrayTipoNota[((GradeCategory) groups.get(groupPosition)).id])).get(childPosition)).id;
                    DatabaseHelper.getInstance(GradeTypeFragment.this.getActivity()).executeWriteSql(delete_query);

                    AppUtils.showToastResId(GradeTypeFragment.this.getActivity(), R.string.app_deleted_note_type);

                    // After the SQL runs, the entry is removed from memory and the adapter and
                    // host are notified, without reloading from the database.
                    tiposnota.remove(childPosition);
                    notifyDataSetChanged();
                    listener.onGradeTypesChanged();
                    dialog.dismiss();
                }
            };
            // showConfirm receives contexto cast to Activity, which holds because onCreateView
            // stores getActivity() there.
            AppUtils.showConfirm((Activity) contexto, message, listenerOk);

        }
    }

    /**
     * Modelo utilizado para mostrar el encabezado de cada seccion
     */
    public class GradeCategory {
        /**
         * The label's index in array_tipo_nota, which equals the TYPE value.
         */
        public int id;
        /**
         * The label, which also serves as the key in gradeTypes.
         */
        public String titulo;
    }

    public static Context getContext(GradeTypeFragment ft){
        // Static accessor used by anonymous listeners to reach the fragment's stored context.
        return ft.contexto;
    }

    @Override
    public void onResult(String path, int selectionMode, int requestCode, Bundle data) {
        // The gallery result gives the icon name as path and the icon color as selectionMode.
        String icon = null;
        int color = 0;

        try{
            Logger.log("onIconSelected icon="+path+" color="+selectionMode);
            icon = path;
            color = selectionMode;

            // Stores both values in the statics the icon dialog reads. An empty name resets the
            // selection to null and clears the preview.
            selected_grade_icon = icon;
            icon_color = color;
            if (StringUtils2.isEmpty(icon)) {
                selected_grade_icon = null;
                iconPreviewImg.setImageBitmap(null);
            } else {
                IconBuilder builder = new IconBuilder(GradeTypeFragment.this.contexto);
                // The drawable is built at the icon_grade size, the same as in showIconDialog, so
                // the preview looks alike in both places.
                Drawable iconDrawable = builder.icon(icon).withColor(color).withSize(AppUtils.pixelsToDp(GradeTypeFragment.this.contexto, R.dimen.icon_grade));
                iconPreviewImg.setImageDrawable(iconDrawable);
            }
        }catch (Resources.NotFoundException re){

        }
    }

    @Override
    public void showFreeTextDialog(final FreeTextItem ft){
        // Shows the add/edit dialog for one free text item; a null ft means a new item, which
        // starts with an empty name and the value "0.0".
        LayoutInflater li = getActivity().getLayoutInflater();
        final View dialogView = li.inflate(R.layout.free_text_item_add, null);

        final TextView name = (TextView) dialogView.findViewById(R.id.name);
        final TextView value = (TextView) dialogView.findViewById(R.id.value);

        String nameStr = "";
        String valueStr = "0.0";

        if(ft != null){
            nameStr = ft.nombre;
            valueStr = ft.value+"";
        }

        name.setText(nameStr);
        value.setText(valueStr);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both the name and the value must be non-blank; otherwise a short toast is shown
                // and nothing is saved.
                if(name.getText().toString().trim().isEmpty() || value.getText().toString().trim().isEmpty()){
                    AppUtils.showToastShort(getActivity(), getResources().getString(R.string.error_empty_gradetype));
                }else {
                    if(ft == null) {
                        ContentValues values = new ContentValues();
                        // As with icons, a grade type id of 0 skips the insert, and the item stays
                        // in the adapter with id 0 until the grade type's OK loop saves it.
                        long gradeTypeId = freeTextList.getGradeTypeId();
                        long newId = 0;
                        if(gradeTypeId > 0) {
                            values.put("GRADETYPEID", gradeTypeId);
                            values.put("NAME", name.getText().toString());
                            values.put("VALUE", new FontScaleParser().parseFloat(value.getText().toString()));
                            newId = DatabaseHelper.getInstance(getActivity()).insertRow("FREE_TEXT", values);
                        }
                        FontScaleParser fontScaleBuilderParser = new FontScaleParser();
                        freeTextList.addItem(new FreeTextItem(newId, name.getText().toString(), fontScaleBuilderParser.parseFloat(value.getText().toString())));
                    }else {
                        ContentValues values = new ContentValues();
                        // Editing changes the item in place and updates its FREE_TEXT row by id,
                        // so the adapter only redraws.
                        ft.nombre = name.getText().toString();
                        FontScaleParser fontScaleBuilderParser = new FontScaleParser();
                        ft.value = fontScaleBuilderParser.parseFloat(value.getText().toString());
                        values.put("NAME", ft.nombre);
                        values.put("VALUE", ft.value);
                        DatabaseHelper.getInstance(getActivity()).updateRow("FREE_TEXT", values, "ID="+ft.id);
                        freeTextList.notifyDataSetChanged();
                    }
                }
            }
        };

        AppUtils.buildDialogWithListener(getActivity(), dialogView, okListener, R.string.free_text_create);
    }

    @Override
    public void onIconAdd(IconItem item) {
        // Adapter add and edit requests both go to the icon dialog; null means add.
        showIconDialog(item);
    }

    @Override
    public void onListValueAdd(ListValueItem item) {
        // Same delegation for list values; null means add.
        showListValueDialog(item);
    }

    @Override
    public void onListValuesUpdated() {
        // Updated list values are reported to the host as a grade type change.
        this.listener.onGradeTypesChanged();
    }

    /**
     * Notifica cambios en los tipos de nota
     */
    public interface GradeTypeListener {
        /**
         * Called after grade types or their items change, so the host can refresh what depends on
         * them.
         */
        void onGradeTypesChanged();
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement GradeTypeListener; any other host makes this cast fail
        // and rethrows ClassCastException with a message.
        super.onAttach(activity);
        try {
            this.listener = (GradeTypeListener) activity;
        } catch (ClassCastException e) {
            // Si no es asi, se lanza una excepcion
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentTipoNotaListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the default creation.
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here: lista, contexto and actual are set before loadData, which needs lista
     * for the adapter and getActivity for the database.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cargamos la vista segun el layout
        rootView = inflater.inflate(R.layout.grade_type_fragment, container, false);
        // Obtenemos el control listview y establecemos que si la lista se encuentra vacia se mostrara el elemento con id empty
        lista = (ExpandableListView) rootView.findViewById(android.R.id.list);
        // The empty view appears when the adapter reports no groups.
        lista.setEmptyView(rootView.findViewById(android.R.id.empty));
        //Se guarda la referencia al contexto para ser utilizado mas adelante
        contexto = getActivity();

        actual = GradeTypeFragment.this;

        FloatingActionButton btn = (FloatingActionButton) rootView.findViewById(R.id.addGradeType);
        // The floating button opens the dialog in add mode.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradeTypeFragment.this.showGradeTypeDialog(false);
            }
        });
        Button btnHelp = (Button) rootView.findViewById(R.id.btnHelp);
        // The help button opens a fixed help video address through AppUtils.openUrl.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openUrl(getActivity(), "https://www.youtube.com/watch?v=EXAMPLEVIDEO&list=EXAMPLELIST&index=7&ab_channel=ExampleChannel");
            }
        });

        if(defaultDrawable == null){
            // Loaded only once per fragment instance, because later views keep the existing value.
            defaultDrawable = ResourceHelper.loadDrawable(this.getResources(), 0, 0);
        }

        loadData();

        return rootView;
    }

    // Recarga los tipos de nota desde la base de datos y crea un nuevo adaptador
    public final void loadData(){
        // Each reload builds a new adapter over the refreshed shared group list and map and
        // attaches it to the list.
        loadGradeTypes(queryGradeTypes());
        adapter = null;
        adapter = new GradeTypeAdapter(getActivity(), groups, gradeTypes);
        lista.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
