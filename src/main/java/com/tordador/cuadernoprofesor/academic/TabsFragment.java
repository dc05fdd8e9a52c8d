/*
 * Shows the tabs linked to the selected group in a list, and lets the user add, rename and delete
 * them through dialogs that write to the TABS and TABS_GROUPS tables. The group spinner sets
 * groupId, and queryTabs reads it to fetch that group's tabs sorted by name. bindAdapter wraps
 * that result in a TabsAdapter set as the list adapter. After a change the list is re-queried, and
 * adds and deletes also call onTabsChanged on the host context. Non-premium users are capped at
 * the max_tabs setting, and the add button opens a paywall once that cap is reached.
 */
package com.tordador.cuadernoprofesor.academic;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;
import com.github.clans.fab.FloatingActionButton;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.BaseListFragment;
import unnamed.ColumnCursorAdapter;
import unnamed.DatabaseHelper;
import unnamed.Logger;
import unnamed.PremiumInterface;
import unnamed.SchoolSpinnerHelper;
import unnamed.SpinnerItem;
import unnamed.StringUtils2;

public class TabsFragment extends BaseListFragment {

    /**
     * Callback the host context receives after a tab is added or deleted here.
     */
    public interface OnTabsListener {
        void onTabsChanged();
    }

    public TabsAdapter adapter;
    /**
     * Group whose tabs are shown; -1 until onCreateView copies the spinner's selection, and
     * queryTabs puts it straight into its WHERE clause.
     */
    public long groupId = -1;
    public OnTabsListener listener = null;
    public PremiumInterface premium;

    /**
     * Casts the attached context to both callback types, so a host missing either one fails at
     * attach with a ClassCastException naming the missing interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        super.onAttach(context);
        try {
            premium = (PremiumInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PremiumInterface");
        }        try {
            listener = (OnTabsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTabsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabs,
                container, false);


        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the limit the paywall is shown with the cap value instead of the add dialog.
                if(isLimitOf(TabsFragment.this)){
                    AppUtils.showPaywallWithDate(getActivity(),TabsFragment.this.premium, maxTabsOf(TabsFragment.this));
                }else{
                    showAddTabDialog();
                }

            }
        });

        Spinner groupsSpinner = rootView.findViewById(R.id.spinner_groups);
        groupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView adapter, View v, int position, long id) {
                SpinnerItem item = (SpinnerItem) adapter.getAdapter().getItem(position);
                long newId = item.id;
                // Reloads only when the group really changes; because onCreateView already stores
                // the spinner's selection, a callback for that same group causes no second query.
                if (newId != TabsFragment.getGroupId(TabsFragment.this)) {
                    TabsFragment.setGroupId(TabsFragment.this,newId);
                    TabsFragment.reloadTabs(TabsFragment.this);
                    if (TabsFragment.this.adapter != null) {
                        TabsFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        Button ayuda = rootView.findViewById(R.id.ayuda);
        ayuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openUrl(getActivity(),"https://tutorials.example/tabs");
            }
        });

        // Spinner Drop down elements
        SchoolSpinnerHelper spinnerHelper = new SchoolSpinnerHelper();
        // Fills the spinner starting from the stored groupId, then reads back the real selection,
        // so groupId is valid before onViewCreated runs the first query.
        spinnerHelper.fillGroupsSpinnerWithLayout(getActivity(),groupsSpinner,groupId,android.R.layout.simple_spinner_dropdown_item,false);
        this.groupId = spinnerHelper.getSelectedId(groupsSpinner);

        return rootView;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        //Cuando se destruye el fragmento cerramos el cursor
        try {
            // Any exception while closing is ignored, including the one thrown when no adapter was
            // ever bound.
            this.adapter.getCursor().close();
        } catch (Exception e) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Binding waits until after onCreateView so the query uses the group picked from the
        // spinner.
        bindAdapter();
    }

    public void showAddTabDialog(){
        View diagView = View.inflate(getActivity(), R.layout.edit_text, null);
        final TextView nameInput = diagView.findViewById(R.id.name);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();
                // An empty name only shows a toast; nothing is written.
                if (StringUtils2.isEmpty(name)) {
                    AppUtils.showToastResId(getActivity(),R.string.tab_name_is_empty);
                } else { //Inserta el nuevo registro
                    ContentValues insertValues = new ContentValues();
                    insertValues.clear();
                    insertValues.put("NAME", nameInput.getText().toString());
                    insertValues.put("TYPE", 2);
                    insertValues.put("DELETABLE", 1);
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
                    // The TABS insert must come first because its returned row id becomes TABID in
                    // the link row; tabs added here always get TYPE 2 and DELETABLE 1, so their
                    // delete button shows.
                    long lastInserted = dbHelper.insertRow("TABS", insertValues);
                    //Asignamos la Tab al grupo
                    insertValues.clear();
                    insertValues.put("GROUPID", TabsFragment.getGroupId(TabsFragment.this));
                    insertValues.put("TABID", lastInserted);

                    dbHelper = DatabaseHelper.getInstance(getActivity());
                    dbHelper.insertRow("TABS_GROUPS", insertValues);

                    // With an adapter only its cursor is swapped; otherwise the list is bound from
                    // scratch.
                    if (adapter != null) {
                        adapter.changeCursor(cursorOf(TabsFragment.this));
                    } else {
                        reloadTabs(TabsFragment.this);
                    }
                    TabsFragment.getListener(TabsFragment.this).onTabsChanged();
                }

            }
        };

        AppUtils.buildDialogWithListener(getActivity(), diagView, positiveListener, R.string.add);

    }

    public final Cursor queryTabs() {
        // Joins TABS with TABS_GROUPS to keep only tabs linked to groupId, exposes T.ID as _id for
        // the cursor adapter, and sorts by name ignoring case, so "beta" comes before "Gamma".
        String sql = "SELECT T.ID as _id, T.NAME, T.DELETABLE, T.TYPE "
                + " FROM TABS T, TABS_GROUPS TG"
                + " WHERE T.ID=TG.TABID " +
                "AND TG.GROUPID=" + TabsFragment.this.groupId +
                " ORDER BY T.NAME COLLATE NOCASE";

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity());
        Cursor c = null;
        c = dbHelper.query(sql);
        // The cursor is left on its first row; callers own it and must close it, as
        // isTabLimitReached does.
        if (c != null) c.moveToFirst();
        Logger.e("doQuery SQL=" + sql + "  hay datos=" + c.moveToFirst());
        return c;
    }

    /**
     * Cap read from app settings, used both by the limit check and as the value passed to the
     * paywall.
     */
    public final long getMaxTabs() {
        return AppSettings.getInstance().getLong("max_tabs");
    }

    /**
     * Premium users never reach the limit; otherwise the current group's tab count is compared
     * with max_tabs, so 3 tabs with max_tabs 3 returns true and a fourth add is blocked. The count
     * covers only the selected group.
     */
    public final boolean isTabLimitReached() {
        boolean result = false;
        if (AppUtils.isPremium(requireContext())) {
            result = false;
        } else {
            Cursor tabsCursor = queryTabs();

            if (tabsCursor.getCount() >= getMaxTabs()) {
                result = true;
            }
            tabsCursor.close();
        }
        return result;
    }

    /**
     * These static helpers only forward to instance members, so anonymous and inner classes can
     * reach them through an explicit fragment.
     */
    public static void reloadTabs(TabsFragment f) {
        f.bindAdapter();
    }

    public static long getGroupId(TabsFragment f) {
        return f.groupId;
    }

    public static PremiumInterface getPremium(TabsFragment f) {
        return f.premium;
    }

    public static OnTabsListener getListener(TabsFragment f) {
        return f.listener;
    }

    public static Cursor cursorOf(TabsFragment f) {
        return f.queryTabs();
    }

    public static boolean isLimitOf(TabsFragment f) {
        return f.isTabLimitReached();
    }

    public static long maxTabsOf(TabsFragment f) {
        return f.getMaxTabs();
    }

    public static void setGroupId(TabsFragment f, long groupId) {
        f.groupId = groupId;
    }

    /**
     * Builds a new adapter on a fresh query each time; the single column NAME maps to row_name
     * with format 0, meaning its text is shown as is.
     */
    public final void bindAdapter() {

        String[] from = {"NAME"};
        int[] to = {R.id.row_name};
        int[] format = {0};

        Cursor c = queryTabs();
        c.getCount();
        adapter = new TabsAdapter(getActivity(), R.layout.fragment_tabs_list_item, c, from, to, format);

        setListAdapter(adapter);

    }

    /**
     * Holds the row views looked up once per inflated row; it is kept as the row view's tag.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView deleteButton;
        public ImageView editButton;
    }

    /**
     * Cursor adapter that draws each tab row with its name plus edit and delete buttons, and runs
     * the rename and delete dialogs.
     */
    public class TabsAdapter extends ColumnCursorAdapter {

        public Context context;
        public int[] formatIds; /// Los identificadores de los formatos de cada columna

        public TabsAdapter(Context context, int layout, Cursor c, String[] from,
                    int[] to, int[] formatIds) {
            super(context, layout, c, from, to, 0);
            this.context = context;
            this.formatIds = formatIds;
        }

        public static void handleDelete(TabsAdapter adapter, View v) {
            adapter.showDeleteDialog(v);
        }

        public static void handleEdit(TabsAdapter adapter, View v) {
            adapter.showEditDialog(v);
        }

        @Override
        public View getView(final int pos, View inView, ViewGroup parent) {

            ViewHolder holder;
            View v = inView;
            // A new row is inflated only when no recycled view is passed in; a recycled view
            // brings its ViewHolder back through its tag.
            if (v == null) {
                holder = new ViewHolder();
                //Si no esta disponible una vista anterior usa el inflater para crear una nueva a partir del XML
                LayoutInflater li = LayoutInflater.from(context);
                v = li.inflate(R.layout.fragment_tabs_list_item, null);

                holder.deleteButton = v.findViewById(R.id.row_delete_button);
                holder.editButton = v.findViewById(R.id.row_edit_button);
                holder.title = v.findViewById(R.id.row_name);
                v.findViewById(R.id.row_duplicate_button).setVisibility(View.GONE); // Oculta el botón de duplicar

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            //Ponemos el nombre
            String text;
            Resources r = context.getResources();

            mCursor.moveToPosition(pos);
            for (int i = 0; i < mFrom.length; i++) {
                // mFrom holds column indexes, as the getString calls show; a format of 0 means the
                // raw string, any other value is a string resource used as a pattern, fed a string
                // or int by column type. With the one NAME column, a tab named Exam shows Exam.
                if (formatIds[i] == 0) {
                    text = mCursor.getString(mFrom[i]);
                } else {
                    if (mCursor.getType(mFrom[i]) == Cursor.FIELD_TYPE_STRING) {
                        text = String.format(r.getString(formatIds[i]),
                                mCursor.getString(mFrom[i]));
                    } else {
                        text = String.format(r.getString(formatIds[i]),
                                Integer.valueOf(mCursor.getInt(mFrom[i])));
                    }
                }

                holder.title.setText(text);
                // The position is stored on both buttons so the dialogs can find the row again;
                // since views are recycled, tags and listeners are reset on every bind.
                holder.deleteButton.setTag(pos);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleDelete(TabsAdapter.this, v);
                    }
                });

                // Rows with DELETABLE 0 hide the delete button but keep its space, so the row
                // layout does not shift.
                if (mCursor.getInt(mCursor.getColumnIndex("DELETABLE")) == 0) {
                    holder.deleteButton.setVisibility(View.INVISIBLE); //Esconder el botón
                } else {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }

                holder.editButton.setTag(pos);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleEdit(TabsAdapter.this, v);
                    }
                });
            }

            return v;
        }

        public final void showDeleteDialog(View v) {

            //Instala el diálogo de confirmación y hace el borrado
            final int pos = (Integer) v.getTag();
            // Id for that position, which queryTabs takes from T.ID; only the TABS row with this
            // id is deleted.
            final long alumnoId = this.getItemId(pos);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String query = "DELETE FROM TABS WHERE ID=" + alumnoId;
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(TabsFragment.this.getActivity());
                    dbHelper.executeWriteSql(query);

                    // After deleting, the list is re-queried, the host is told, then a toast
                    // confirms.
                    changeCursor(cursorOf(TabsFragment.this));
                    TabsFragment.getListener(TabsFragment.this).onTabsChanged();
                    AppUtils.showToastResId(TabsFragment.this.getActivity(),R.string.data_removed_successfully);
                    dialog.dismiss();

                }
            };

            // The cursor is moved to the row so its name can go into the confirmation message.
            mCursor.moveToPosition(pos);
            String message = String.format(context.getResources().getString(R.string.row_delete_desc),
                    mCursor.getString(mFrom[0]));

            AppUtils.showConfirm(getActivity(), message, positiveListener);

        }

        public final void showEditDialog(View v) {
            // Despite its name, pos holds the tab id used as ID in the update's WHERE clause,
            // while the tag's position is used to preload the current name.
            final long pos = getItemId((Integer) v.getTag());
            View diagView = View.inflate(TabsFragment.this.getActivity(), R.layout.edit_text, null);
            final TextView nameInput = diagView.findViewById(R.id.name);
            mCursor.moveToPosition((Integer) v.getTag());
            nameInput.setText(mCursor.getString(mFrom[0]));

            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameInput.getText().toString();
                    // Empty names are refused with a toast and the row is left unchanged.
                    if (name.isEmpty()) {
                        AppUtils.showToastResId(TabsFragment.this.getActivity(),R.string.tab_name_is_empty);
                    } else { //Actualiza el registro
                        ContentValues values = new ContentValues();
                        values.put("NAME", nameInput.getText().toString());
                        values.put("TYPE", 2);

                        String query = "ID=" + pos;
                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(TabsFragment.this.getActivity());
                        dbHelper.updateRow("TABS", values, query);

                        TabsFragment.this.adapter.changeCursor(cursorOf(TabsFragment.this));
                    }
                }
            };

            AppUtils.buildDialogWithListener(TabsFragment.this.getActivity(), diagView, positiveListener, R.string.edit);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }


}
