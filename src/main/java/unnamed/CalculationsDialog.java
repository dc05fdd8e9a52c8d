/*
 * Shows an AlertDialog for choosing which activities feed a main activity's calculation and with
 * what weight, grouped by term in an expandable list. show6 stores its arguments and builds the
 * dialog. createDialog inflates the layout, loads the saved rows into termNames (group order) and
 * itemsByTerm (term name to its CalculationItem list), and wires the buttons. Both collections are
 * shared by reference with the inner CalculationAdapter, so every button, picker result or row
 * deletion edits them in place and then asks the adapter to redraw. Nothing is written until the
 * OK button, which replaces the stored rows and notifies the Caller.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Diálogo para trabajar con los cálculos automáticos de la tarea

@SuppressWarnings({"ALL", "LocalVariableHidesMemberVariable", "deprecation"})
public class CalculationsDialog implements DialogInterface.OnClickListener, ActivityPicker.SelectionListener {
    // Cast to Activity in show6, and also used to inflate views, reach the database and read
    // strings.
    private Context context;
    /**
     * Caller to return to when calculations are confirmed.
     */
    private Caller mCaller = null;
    private ChangeListener listener = null;
    // Holds the mode set by the last mode button or read from the last loaded row. 0 means
    // editable per-item percentages, and 1 to 4 mean a fixed labelled function. Newly picked items
    // take this mode, and updateTotal shows a sum only while it is 0.
    private int mode = 0;
    // Row id of the main activity. It filters and fills MAINACTIVITYID in the SQL and is added to
    // the picker's preselected ids.
    private long calculationId;
    private final int mainActivityId = 1024;
    private String title = "";
    private View dialogView;
    private ExpandableListView listView;
    private CalculationAdapter adapter;
    // Maps each term name to an ArrayList of CalculationItem, in insertion order. The adapter
    // holds this same instance, so changes made here show after notifyDataSetChanged.
    final Map itemsByTerm = new LinkedHashMap<>();
    // Gives the group order of the list: position i is group i in the adapter. Each name must be a
    // key of itemsByTerm, because the adapter looks lists up by it.
    final ArrayList termNames = new ArrayList<>();
    private AlertDialog dialog;
    // Passed unchanged to ActivityPicker.show, together with endId.
    private long startId = 0;
    private long endId = 0;

    public CalculationsDialog() {
        // no constructor code needed
    }

    /**
     * Show the calculations of a main activity in a dialog.
     * @param context A context the dialog can hang onto
     * @param caller Caller who wants this
     * @param listener, notified when the expression mode is selected
     * @param title, of the main activity
     * @param mainActivityId, MAINACTIVITY row id
     */
    public void show6(final Context context,
                      final Caller caller,
                      final ChangeListener listener,
                      final String title,
                      final long mainActivityId,
                      final long startId,
                      final long endId) {
        // The fields are set first because createDialog, initList and queryCursor read context,
        // calculationId and title.
        this.title = title;
        this.calculationId = mainActivityId;
        this.mCaller = caller;
        this.listener = listener;
        this.startId = startId;
        this.endId = endId;
        this.context = context;

        // A null context or a finishing activity shows nothing. Any other context must be an
        // Activity for the cast to succeed.
        if (context != null && !((Activity) context).isFinishing()) {
            dialog = createDialog();

            // A failure in show is logged instead of thrown, and the width is still applied
            // afterwards.
            try {
                dialog.show();
            } catch (Exception e) {
                AppUtils.logError(Log.ERROR, "Error CalculationsDialog.show()", e);
            }

            AppUtils.setDialogWidth(context, dialog);
        }
    }

    /**
     * Guardar los cambios en BBDD
     */
    private void saveToDatabase() {
        String sql;

        // All rows for this main activity are deleted and then one row per item is inserted. Items
        // removed in the dialog therefore disappear, and edited percentages and modes replace the
        // stored ones.
        sql = "DELETE FROM CALCULATIONS WHERE MAINACTIVITYID=" + calculationId;
        final DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.executeWriteSql(sql);


        // One ContentValues is reused, and clearing it for each item keeps every insert to exactly
        // these four columns.
        final ContentValues values = new ContentValues();

        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();
                 
        // A NumberFormatException ends the loop and is shown in an alert; rows inserted before it
        // stay stored.
        try {
            while (iterator.hasNext()) {
                ArrayList<CalculationItem> items = iterator.next();

                for (CalculationItem item : items) {
                    values.clear();
                    values.put("MAINACTIVITYID", calculationId);
                    values.put("ACTIVITYID", item.activityId);
                    values.put("PERCENTAGE", item.percentage);
                    values.put("FUNCION", item.mode);
                    db.insertRow("CALCULATIONS", values);
                } // for
               
            } // while

        } catch (NumberFormatException ex) {
            AppUtils.showAlert(context, context.getResources().getString(R.string.error_number_format) + ". " + ex.getMessage());
        }

    } // saveToDatabase

    /**
     * Implementation of the {@link ActivityPicker.SelectionListener} interface.  This will
     * add the added activity to the list.
     */
    @Override
    public void onItemsSelected(final ArrayList item) {
        // Each picked Item is appended to its term's list with percentage 0 and the current dialog
        // mode. For example, with mode 2 a new item shows the mode 2 label at once.
        Iterator<Item> iterator = item.iterator();

        while (iterator.hasNext()) {
            final Item newItem = iterator.next();
            ArrayList subItems = (ArrayList) itemsByTerm.get(newItem.termName);

            // A term not seen before gets an empty list and is appended to termNames, so existing
            // group positions keep their index. The adapter is then pointed at the same
            // collections.
            if (subItems==null) {
                itemsByTerm.put(newItem.termName, new ArrayList());
                termNames.add(newItem.termName);
                subItems = (ArrayList) itemsByTerm.get(newItem.termName);
                adapter.setData(termNames, itemsByTerm);
            } // no existe grupo para ese termino

            subItems.add(new CalculationItem(newItem.activityId,
                    newItem.title,
                    newItem.subtitle,
                    (double) 0, // percentage
                    mode));
        } // for each item selected
        // Redraws the list so the new rows and groups appear.
        listView.invalidateViews();
        adapter.notifyDataSetChanged();
    } // onItemsSelected (pasados a este diálogo desde ActivityPicker)

    /**
     * Define what should happen when the user clicks a positive or negative button.
     * On the positive button the calculations are saved and the caller is notified.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        // Only the OK button does anything here. Cancel has no listener and just closes the
        // dialog, dropping unsaved edits.
        if (id == DialogInterface.BUTTON_POSITIVE) {
            // Taking focus here makes a percentage field that is still being edited lose focus.
            // Its focus listener then stores the typed value before saveToDatabase reads the
            // items.
            dialogView.requestFocusFromTouch();
            saveToDatabase();
            // After saving, the flag named "calculations_is_creator_" plus calculationId is stored
            // as false.
            PreferencesStore
              .getInstance(context)
              .edit()
              .putBoolean("calculations_is_creator_" + calculationId, false)
              .apply();

            if (mCaller != null) {
                mCaller.onCalculationDone();
            } else {
                AppUtils.logError(Log.WARN, "CalculationsDialog.onClick mCaller=null", null);
            }
        } // onClick ok button
    } // onClick


    /**
     * Create the dialog that shows the calculations table.
     */
    public AlertDialog createDialog() {
        // Needs context, calculationId and title, which show6 sets. The returned dialog uses this
        // object as its OK listener.
        LayoutInflater factory = LayoutInflater.from(context);

        dialogView = factory.inflate(R.layout.calculations, null);
        listView = dialogView.findViewById(android.R.id.list);
        View emptyView = dialogView.findViewById(android.R.id.empty);

        // The empty view is shown in place of the list while there are no groups.
        listView.setEmptyView(emptyView);

        // The adapter must exist before groups can be expanded, so initList runs first.
        initList();
        expandAllGroups();

        Button btn = dialogView.findViewById(R.id.buttonDistribuir);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                distributeEvenly();
            }
        });   // distribuir

        btn = dialogView.findViewById(R.id.buttonPlus100);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setPlusHundred();
            }
        });   // +100%

        btn = dialogView.findViewById(R.id.buttonMinus100);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setMinusHundred();
            }
        });   // -100%

        btn = dialogView.findViewById(R.id.addItem);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The picker is given the ids already in the list, plus the main activity's id, as
                // preselected. It hands its choice back through onItemsSelected.
                ActivityPicker activityPicker = new ActivityPicker(calculationId);
                
                activityPicker.setPreselectedIds(getSelectedIds());
                activityPicker.show(context, 
                                    CalculationsDialog.this, 
                                    startId, 
                                    endId);
            }
        });

        btn = dialogView.findViewById(R.id.buttonModo1);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setModeOne();
            }
        });   // setModeOne

        btn = dialogView.findViewById(R.id.buttonModo2);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setModeTwo();
            }
        });   // setModeTwo

        btn = dialogView.findViewById(R.id.buttonModo3);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setModeThree();
            }
        });   // setModeThree

        btn = dialogView.findViewById(R.id.buttonModo4);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                setModeFour();
            }
        });   // setModeFour

        RadioGroup rg = dialogView.findViewById(R.id.radioExpressions);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int id) {

                // Choosing the expression option passes FALSE to the listener and dismisses the
                // dialog without saving; other options are ignored here. The listener must be
                // non-null for this path.
                if (id == R.id.radioExpression) {
                    listener.onConfirm(Boolean.FALSE);
                    dialog.dismiss();
                }
            }
        });

        // The title is the calculations label, a colon and the main activity title.
        return (new AlertDialogBuilder(context)
            .setTitle(dialogView.getResources().getString(R.string.menu_calculations) + ": " + title)
            .setView(dialogView)
            .setPositiveButton(R.string.btn_ok, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create());
    } // createDialog

    /**
     * Cargar datos en arrays a partir del cursor de BBDD
     */
    private void loadFromCursor(Cursor cursor) {
        // Both collections are cleared first so a reload does not duplicate groups. Rows arrive
        // sorted by term name, so a new group starts whenever TERMID differs from the previous
        // row's. For example, TERMIDs 7, 7, 9 give one group of two items and one group of one
        // item.
        int termid = -1;
        CalculationItem item;
        ArrayList subItems = null;
        String termName;
        termNames.clear();
        itemsByTerm.clear();

        if (cursor.moveToFirst()) {
            do {
                if (termid!=cursor.getInt(cursor.getColumnIndex("TERMID"))) {// Nuevo término
                   termid = cursor.getInt(cursor.getColumnIndex("TERMID"));
                   termName = cursor.getString(cursor.getColumnIndex("NAME"));
                   termNames.add(termName);
                   subItems = new ArrayList();
                   itemsByTerm.put(termName, subItems);
                } // new termName
                item = new CalculationItem();
                item.title = cursor.getString(cursor.getColumnIndex("TITLE"));
                item.subtitle = cursor.getString(cursor.getColumnIndex("SUBTITLE"));
                item.percentage = cursor.getDouble(cursor.getColumnIndex("PERCENTAGE"));
                item.activityId = cursor.getLong(cursor.getColumnIndex("ACTIVITYID"));
                item.mode = cursor.getInt(cursor.getColumnIndex("FUNCION"));
                // After the loop, mode holds the FUNCION of the last row; with no rows it keeps
                // its previous value.
                mode = item.mode;

                subItems.add(item);
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, so the caller cannot read it again.
        cursor.close();
    }

    /**
     * Leer datos de BBDD correspondientes a los cálculos asociados
     * a esta tarea principal
     */
    private Cursor queryCursor() {
        // Joins each calculation row to its activity, term and course to get the title, subtitle
        // and term name, keeping only rows where ACTIVO is 1. Sorting by term name without case
        // places the rows of one term next to each other, which loadFromCursor relies on to group
        // them.
        String sql = "SELECT C.ID, A.TERMID, C.ACTIVITYID, C.PERCENTAGE, A.TITLE, A.SUBTITLE, T.NAME, A.GROUPID, C.FUNCION ";
        sql += " FROM CALCULATIONS C, ACTIVITY A, TERM T, CURSO CU ";
        sql += " WHERE MAINACTIVITYID=" + calculationId + " AND C.ACTIVITYID=A.ID AND T.ID=A.TERMID AND CU.ID=T.CURSOID AND ACTIVO=1 ";
        sql += " ORDER BY T.NAME COLLATE NOCASE";

        final DatabaseHelper db = DatabaseHelper.getInstance(context);
        final Cursor cursor = db.query(sql);

        if (cursor != null) {
          cursor.moveToFirst();
        }
        return (cursor);
    } // queryCursor

    /**
     * Load the list from the database
     */
    private void initList() {
        // Loads the rows into the shared collections, gives those collections to a new adapter and
        // shows the starting total.
        final Cursor c = queryCursor();
        loadFromCursor(c);
        adapter = new CalculationAdapter(context, termNames, itemsByTerm);
        listView.setAdapter(adapter);
        updateTotal();
    } // initList

    /**
     * Expandir todos los grupos->terms
     */
    private void expandAllGroups() {
        // Group positions match termNames indexes, and groups that are already open are left as
        // they are.
        int i=0;
        for (i=0; i<termNames.size(); i++) {
            if(!listView.isGroupExpanded(i))
                listView.expandGroup(i); 
        }
    } // expandAllGroups

    /**
     * Set mode for all items 
     */
    private void setAllValues(final int mode) {
        // Sets mode 1 or 2 on the dialog and on every item, and clears every percentage to 0.
        // updateTotal then shows 0.0% because the mode is not 0.
        CalculationItem item;
        expandAllGroups();
        this.mode = mode;
    
        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();

        while(iterator.hasNext()) {
            ArrayList<CalculationItem> items = iterator.next();

            for(int j=0; j<items.size(); j++) {
                item = (CalculationItem) items.get(j);
                item.percentage = 0;
                item.mode = mode;
            }
        } 
        adapter.notifyDataSetChanged();
        updateTotal();        
    } // setAllValues

    /**
     * Set modo 1 para todos los valores 
     */
    private void setModeOne() {
        this.setAllValues(1);        
    } // setModeOne

    /**
     * Set modo dos para todos los valores 
     */
    private void setModeTwo() {
        this.setAllValues(2);
    } // setModeTwo

    /**
     * Set modo 3 para todos los valores 
     */
    private void setModeThree() {
        // Same steps as setAllValues with mode 3.
        CalculationItem item;
        expandAllGroups();
        mode = 3;
    
        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();

        while(iterator.hasNext()) {
            ArrayList<CalculationItem> items = iterator.next();
            for(int j=0; j<items.size(); j++) {
                item = (CalculationItem) items.get(j);
                item.percentage = 0;
                item.mode = mode;
            }
        } 
        adapter.notifyDataSetChanged();
        updateTotal();        
    } // setModeThree

    /**
     * Set mode 4 for all items 
     */
    private void setModeFour() {
        // Same steps as setAllValues with mode 4.
        CalculationItem item;
        expandAllGroups();
        mode = 4;
    
        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();

        while(iterator.hasNext()) {
            ArrayList<CalculationItem> items = iterator.next();
            for(int j=0; j<items.size(); j++) {
                item = (CalculationItem) items.get(j);
                item.percentage = 0;
                item.mode = mode;
            }
        } 
        adapter.notifyDataSetChanged();
        updateTotal();        
    } // setModeFour

    
    /**
     * Set mode +100  
     */
    private void setPlusHundred() {
        // Switches to percentage mode and gives each item 100, so the total is 100 times the item
        // count. For example, 3 items show 300.00%.
        CalculationItem item;
        expandAllGroups();
        mode = 0;

        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();

        while(iterator.hasNext()) {
            ArrayList<CalculationItem> items = iterator.next();
            for(int j=0; j<items.size(); j++) {
                item = (CalculationItem) items.get(j);
                item.percentage =  100;
                item.mode = mode;
            }
        } 
        adapter.notifyDataSetChanged();
        updateTotal();
    } // setPlusHundred

    /**
     * Set mode -100  
     */
    private void setMinusHundred() {
        // Switches to percentage mode and gives each item -100. For example, 2 items show a total
        // of -200.00%.
        CalculationItem item;
        expandAllGroups();
        mode = 0;

        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();

        while(iterator.hasNext()) {
            ArrayList<CalculationItem> items = iterator.next();

            for(int j=0; j<items.size(); j++) {
               item = (CalculationItem) items.get(j);
               item.percentage =  -100;
               item.mode = 0;
           }
        } 
        adapter.notifyDataSetChanged();
        updateTotal();
    } // setMinusHundred

    /**
     * Distribuir el total de la actividad entre 
     * las actividades seleccionadas como cálculo   
     */
    private void distributeEvenly() {
        // Switches to percentage mode and gives every item in every term the same share of 100.
        // For example, 3 items get 33.333... each, and the total shows 100.00%.
        ArrayList<CalculationItem> items;
        double percentage = 0.00;
        int totalItems = 0;
        Iterator<ArrayList<CalculationItem>> iterator;
    
        expandAllGroups();

        iterator = itemsByTerm.values().iterator();

        while (iterator.hasNext()) {
           items = iterator.next();
           totalItems += items.size();
        }

        // With no items nothing changes, which also avoids dividing by zero.
        if (totalItems!=0 && termNames.size()!=0) {
           percentage = (double) 100.0 / totalItems;

           iterator = itemsByTerm.values().iterator();
           mode = 0;

           while(iterator.hasNext()) {
              items = iterator.next();
       
              for(int j=0; j<items.size(); j++) {
                 final CalculationItem item = (CalculationItem) items.get(j);
                 item.percentage = percentage;
                 item.mode = 0;
               } // for items
           } // for group items

           adapter.notifyDataSetChanged();
           updateTotal();
        }
    } // distributeEvenly

    /**
     * Actualizar total  
     */
    private void updateTotal() {
        // Sums every item's percentage. In mode 0 the text is the total label plus the sum to two
        // decimals in the device locale; for example, 25.5 and 50 give 75.50%, or 75,50% where a
        // comma is the decimal mark. In any other mode the text is a fixed 0.0%.
        CalculationItem item;
        double total=0;
        TextView t = dialogView.findViewById(R.id.total_percentage);
    
        Iterator<ArrayList<CalculationItem>> iterator = itemsByTerm.values().iterator();

        while(iterator.hasNext()) {
            ArrayList<CalculationItem> items = iterator.next();
            for(int j=0; j<items.size(); j++) {
                item = (CalculationItem) items.get(j);
                total += item.percentage;
            }
        } 

        t.setText((mode==0)?context.getString(R.string.total) + " " + String.format(Locale.getDefault(),"%.2f", total) + "%" : "0.0%");
    }

    /**
     * Obtener los ids de las actividades 
     * incluidas como cálculo en esta tarea principal.
     */
    private ArrayList getSelectedIds() {
        // Collects activity ids in group order, then child order, then appends calculationId. Each
        // name in termNames needs a list in itemsByTerm.
        final ArrayList<Long> list = new ArrayList<Long>();
        ArrayList<CalculationItem> items;

        Iterator<String> iterator = termNames.iterator();

        while (iterator.hasNext()) {
            String termName = iterator.next();
            items = (ArrayList<CalculationItem>) itemsByTerm.get(termName);
        
            for(int j=0; j<items.size(); j++) {
               final CalculationItem item = items.get(j);
               list.add(item.activityId);
            } // for
        } // termNames

        list.add(calculationId); // la actividad principal..es el creador de los cálculos

        return list;
    } // getSelectedIds


    // ***************************************************************************
    // CalculationAdapter
    // ***************************************************************************

    public class CalculationAdapter extends BaseExpandableListAdapter {

        /**
         * These refer to the dialog's own collections, not copies, so edits made in either class
         * change the same data.
         */
        private Context context;
        private ArrayList termNames;
        private Map groups;

        public CalculationAdapter(Context context, ArrayList termNames, Map groups) {
            this.context = context;
            this.groups = groups;
            this.termNames = termNames;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getChild(final int groupPosition,
                               final int childPosition) {
            // Finds the group's list by the term name at groupPosition, then takes the child at
            // its index.
            ArrayList chList = (ArrayList) groups.get(termNames.get(groupPosition));
            return chList.get(childPosition);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getChildId(final int groupPosition,
                               final int childPosition) {
            // Packs both positions into one id: group 2, child 5 gives 2*1024+5 = 2053. Ids stay
            // distinct while each group has fewer than 1024 children.
            return (groupPosition * 1024) + childPosition;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getChildView(final int groupPosition,
                                 final int childPosition,
                                 final boolean isLastChild,
                                 final View reuseView,
                                 final ViewGroup parent) {

            final CalculationItem child = (CalculationItem) getChild(groupPosition, childPosition);

            ItemViewHolder holder;
            View view = reuseView;

            // A new row is inflated only when no view is offered for reuse. Its subviews are kept
            // in an ItemViewHolder set as the tag, so a reused row skips findViewById.
            if (reuseView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.activity_picker_list_item, null);

                holder = new ItemViewHolder();
                holder.percentInput = view.findViewById(R.id.percentages_input);
                holder.titleView = view.findViewById(R.id.activity_title);
                holder.subtitleView = view.findViewById(R.id.activity_subtitle);
                holder.iconView = view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            // Mode 0 shows the percentage as editable text. Modes 1 to 4 disable the field and
            // show that mode's label instead.
            if (child.mode==0) {
               holder.percentInput.setText(child.percentage+"");
               holder.percentInput.setEnabled(true);
            } else {
               holder.percentInput.setEnabled(false);
               if (child.mode==1)
                  holder.percentInput.setText(CalculationsDialog.this.context.getString(R.string.calc_fc));
               else if (child.mode==2)
                  holder.percentInput.setText(CalculationsDialog.this.context.getString(R.string.calc_notaMin));
               else if (child.mode==3)
                  holder.percentInput.setText(CalculationsDialog.this.context.getString(R.string.calc_notaMEC));
               else if (child.mode==4)
                  holder.percentInput.setText(CalculationsDialog.this.context.getString(R.string.calc_incidencias));
            }

            holder.titleView.setText(child.title);
            holder.subtitleView.setText(child.subtitle);

            // The listener is set on every bind, replacing the one on a reused row so it writes to
            // this group and child. On losing focus, non-blank text is parsed by
            // TextComparator.parse and stored as the item's percentage, and the total is
            // refreshed. Blank text leaves the value unchanged, and a parse failure is only
            // logged.
            holder.percentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        EditText editText = (EditText) v;

                        try {
                            if (!editText.getText().toString().equalsIgnoreCase("")) {
                                TextComparator textComparator = new TextComparator();

                                ((CalculationItem) ((ArrayList) groups.get(termNames.get(groupPosition))).get(childPosition)).percentage =
                                        textComparator.parse(editText.getText().toString());
                                updateTotal();
                            } // if
                        } catch (Exception ex) {
                            Log.e("CalculationsDialog", "getChildView() after focus changed - Error=" + ex.getMessage());
                        } // catch
                    } // if
                }
            });

            // The icon asks for confirmation before removing this row.
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(groupPosition, childPosition);
                }
            });

            return view;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getChildrenCount(final int groupPosition) {
            // The count comes from the list stored under the term name at that position.
            return ((ArrayList)groups.get(termNames.get(groupPosition))).size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getGroup(final int groupPosition) {
            return (String) (termNames.get(groupPosition));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getGroupCount() {
            return termNames.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getGroupId(final int groupPosition) {
            // Group ids are multiples of 1024, matching the group part of getChildId.
            return groupPosition * 1024;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getGroupView(final int groupPosition,
                                 final boolean isExpanded,
                                 final View view,
                                 final ViewGroup parent) {

            final String group = (String) getGroup(groupPosition);
            View result = view;

            // A new view is inflated only when none is offered for reuse. The header's bold style
            // and text are set on every bind.
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.activity_picker_group_item, null);
            }
            ((TextView) result.findViewById(R.id.group_header)).setTypeface(null, Typeface.BOLD);
            ((TextView) result.findViewById(R.id.group_header)).setText(group);
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isChildSelectable(final int groupPosition,
                                         final int childPosition) {
            return true;
        }

        public void setData(final ArrayList termNames, final Map groups) {
            this.groups = groups;
            this.termNames = termNames;
        }

        /**
         * Removal happens only in the shared in-memory list. It reaches the database only when OK
         * runs saveToDatabase, and Cancel discards it. The confirmation cannot be dismissed with
         * the back key or an outside tap.
         */
        private void showDeleteDialog(final int groupPosition, final int childPosition) {
            CalculationItem child = (CalculationItem) getChild(groupPosition,childPosition);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(String.format(context.getResources().getString(R.string.delete_item_dialog_message), child.title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.delete_question);

            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.yes,
                                      new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Uses the positions captured when the row was bound.
                    List items = (List) (groups.get(termNames.get(groupPosition)));
                    AppUtils.showToastResId(CalculationsDialog.this.context, R.string.item_deleted);
                    items.remove(childPosition);
                    notifyDataSetChanged();
                }
            });

            builder.setNegativeButton(android.R.string.no, null);
            builder.create().show();
        }
    }  // clase CalculationAdapter

    // Caches a row's subviews; getChildView stores it in the row view's tag.
    public static class ItemViewHolder {
        public TextView titleView;
        public EditText percentInput;
        public TextView subtitleView;
        public ImageView iconView;
    }


    // ****************************************************************
    // Interfaz que tiene que implementar el Caller
    // ****************************************************************
    public interface Caller {
        /**
         * Called after OK has saved the rows; if no caller is set, only a warning is logged.
         */
        void onCalculationDone();
    } // interface Caller

    // One activity in the calculation. With mode 0, its percentage is the weight; with modes 1 to
    // 4, the row shows a label and the mode buttons set the percentage to 0. The no-argument
    // constructor serves loadFromCursor, which fills the fields one by one.
    public class CalculationItem {
        double percentage;
        long activityId;
        String title;
        String subtitle;
        int mode;

        public CalculationItem(final long id, final String title, final String subtitle, final double percentage, final int mode) {
            this.activityId = id;
            this.title = title;
            this.percentage = percentage;
            this.subtitle = subtitle;
            this.mode = mode;
        }   // constructor 

        public CalculationItem() {
           // no constructor code needed 
        }
    }   // class CalculationItem

    /**
     * Interface class for handling changes to this dialog
     */
    public interface ChangeListener {
        /**
         * Called when the user selects the expression mode in this dialog.
         * @param apply, the value passed by the dialog.
         */
        void onConfirm(Boolean apply);
    } // interface ChangeListener
} // class CalculationsDialog
