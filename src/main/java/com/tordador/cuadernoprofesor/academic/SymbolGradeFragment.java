/*
 * Manages symbolic grade scales: named groups, each holding named values with a minimum score,
 * stored in the SYMBOL_GRADE and SYMBOL_GRADE_VALUES tables and shown in an expandable list. When
 * the view is created, reloadData runs queryGroups and fillFromCursor to rebuild the groups list
 * and the ID-keyed groupItems map, then wraps both in a new GradeAdapter that shares those same
 * objects. Value inserts, value edits and deletions write to the database first, then change the
 * in-memory lists in place and call notifyDataSetChanged. Group add and edit go through
 * SymbolGradeGroupDialog and come back through onActivityResult with request codes 1 and 2. Value
 * inserts, value edits and group deletions are reported to the host activity through
 * OnGradeChangeListener.
 */
package com.tordador.cuadernoprofesor.academic;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import unnamed.SymbolGradeGroupDialog;

public class SymbolGradeFragment extends Fragment implements SymbolGradeGroupDialog.Listener {
    /**
     * Replaced on every reloadData call; the handlers always call notifyDataSetChanged on
     * whichever adapter is current.
     */
    public GradeAdapter adapter;
    /**
     * Set in onAttach from the host activity; addValue, deleteGroup and the value edit dialog pass
     * it a Bundle holding the affected group's ID under SYMBOLGRADEID.
     */
    public OnGradeChangeListener listener;
    /**
     * Values are keyed by group ID, so two groups with the same name keep their own lists.
     */
    public Map groupItems = new LinkedHashMap<>();
    /**
     * Its order is the order of the list rows, and every handler's group position indexes into it.
     * After a reload it follows the query's name order; groups added later are appended at the
     * end.
     */
    public ArrayList groups = new ArrayList<>();
    public ExpandableListView listView;

    public SymbolGradeFragment() {
    }

    /**
     * i is the group's list position, and the dialog is titled with that group's name. An empty
     * name shows the data_empty message, and nothing is stored or changed.
     */
    public final void addValue(int i) {
        View inflate = View.inflate(getActivity(), R.layout.dialog_symbol_value, null);
        TextView textView = (TextView) inflate.findViewById(R.id.symbol_min_edit);
        TextView textView2 = (TextView) inflate.findViewById(R.id.symbol_name_edit);
        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (textView2.getText().toString().isEmpty()) {
                    AppUtils.showMessage(getActivity(), R.string.data_empty);
                } else {
                    GradeValue gradeValue = new GradeValue();
                    FontScaleParser fontScaleParser = new FontScaleParser();
                    ContentValues contentValues = new ContentValues();
                    gradeValue.valueName = textView2.getText().toString();
                    // MAX is not written here, so a new value's maxValue stays 0 in memory until
                    // the next reload reads the stored column.
                    gradeValue.minValue = fontScaleParser.parseDouble(textView.getText().toString());
                    contentValues.clear();
                    contentValues.put("NAME", gradeValue.valueName);
                    contentValues.put("MIN", gradeValue.minValue);
                    // The value's list is found through the group's ID at position i, so i must
                    // still point at the same group when the dialog is confirmed.
                    long j = ((GradeGroup) groups.get(i)).groupId;
                    contentValues.put("SYMBOLGRADEID", j);
                    gradeValue.valueId = DatabaseHelper.getInstance(getActivity()).insertRow("SYMBOL_GRADE_VALUES", contentValues);
                    ((ArrayList) groupItems.get(((GradeGroup) groups.get(i)).groupId)).add(gradeValue);
                    // Re-sorting keeps the same highest-first order the query produces; for
                    // example, existing minimums 7.0 and 5.0 plus a new 6.0 give 7.0, 6.0, 5.0.
                    Collections.sort((List) groupItems.get(((GradeGroup) groups.get(i)).groupId), new MinValueComparator());
                    adapter.notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putLong("SYMBOLGRADEID", j);
                    listener.onValuesChanged(bundle);
                }
            }
        };
        AppUtils.showViewDialog(getActivity(), inflate, saveListener, ((GradeGroup) groups.get(i)).groupName);
    }

    /**
     * The confirmation text is the delete_confirm resource formatted with the group's name.
     */
    public final void deleteGroup(final int i) {
        final String format = String.format(getActivity().getResources().getString(R.string.delete_confirm), (new Object[]{((GradeGroup) groups.get(i)).groupName}));
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the SYMBOL_GRADE row is deleted here; its entry in groupItems stays keyed
                // by ID and is dropped on the next reload.
                long j = ((GradeGroup) groups.get(i)).groupId;
                String sql = "DELETE FROM SYMBOL_GRADE WHERE ID=" + j;
                DatabaseHelper.getInstance(getActivity()).executeWriteSql(sql);
                // Removing by position shifts every later group down by one; notifyDataSetChanged
                // rebinds the rows, so their click handlers pick up the new positions.
                groups.remove(i);
                adapter.notifyDataSetChanged();
                Bundle bundle = new Bundle();
                bundle.putLong("SYMBOLGRADEID", j);
                listener.onValuesChanged(bundle);
                AppUtils.showMessage(getActivity(), R.string.deleted_ok);
                dialogInterface.dismiss();
            }
        };
        AppUtils.showConfirm(getActivity(), format, deleteListener);
    }

    /**
     * Clears both collections first, so a second call rebuilds them instead of adding duplicates.
     * The cursor is closed at the end, so the caller must not use it afterwards.
     */
    public final void fillFromCursor(Cursor cursor) {
        this.groups.clear();
        this.groupItems.clear();
        long j = -1;
        if (cursor.moveToFirst()) {
            ArrayList arrayList = null;
            do {
                // Rows come ordered by group, so a new group starts whenever the ID changes
                if (j != cursor.getLong(cursor.getColumnIndex("ID"))) {
                    j = cursor.getLong(cursor.getColumnIndex("ID"));
                    String string = cursor.getString(cursor.getColumnIndex("SYMBOL_NAME"));
                    GradeGroup gradeGroup = new GradeGroup();
                    gradeGroup.groupId = j;
                    gradeGroup.groupName = string;
                    groups.add(gradeGroup);
                    arrayList = new ArrayList();
                    groupItems.put(j, arrayList);
                }
                // A null SGVID comes from the LEFT JOIN for a group with no values; the group was
                // still added above with an empty list, so it shows with no children.
                if (!cursor.isNull(cursor.getColumnIndex("SGVID"))) {
                    GradeValue gradeValue = new GradeValue();
                    gradeValue.valueName = cursor.getString(cursor.getColumnIndex("ITEM_SYMBOL_NAME"));
                    gradeValue.maxValue = cursor.getDouble(cursor.getColumnIndex("MAX"));
                    gradeValue.minValue = cursor.getDouble(cursor.getColumnIndex("MIN"));
                    gradeValue.valueId = cursor.getLong(cursor.getColumnIndex("SGVID"));
                    arrayList.add(gradeValue);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public final Cursor queryGroups() {
        // The query returns one row per group/value pair; the LEFT JOIN keeps groups with no
        // values as a single row whose SGV columns are null. Rows are ordered by group name
        // ignoring case, then by group ID, then by MIN descending, which fillFromCursor relies
        // on to split groups and to list values highest first.
        Cursor cursor = DatabaseHelper.getInstance(getActivity()).query("SELECT SG.ID, SGV.ID AS SGVID, SG.NAME AS SYMBOL_NAME, SGV.NAME AS ITEM_SYMBOL_NAME, SGV.MAX, SGV.MIN  FROM SYMBOL_GRADE SG LEFT JOIN SYMBOL_GRADE_VALUES SGV ON SG.ID=SGV.SYMBOLGRADEID ORDER BY SG.NAME COLLATE NOCASE, SG.ID, SGV.MIN DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * listView must already be assigned, because the new adapter is set on it. onCreateView keeps
     * this order.
     */
    public final void reloadData() {
        Cursor queryGroups = queryGroups();
        queryGroups.getCount();
        fillFromCursor(queryGroups);
        // The adapter receives the same groups and groupItems objects, so later in-place changes
        // appear after notifyDataSetChanged without a reload.
        GradeAdapter gradeAdapter = new GradeAdapter(getActivity(), groups, groupItems);
        this.adapter = gradeAdapter;
        listView.setAdapter(gradeAdapter);
    }

    @Override
    public void onGroupUpdated(int i, String str, long j) {
        // The list is keyed by the group's ID, so it stays in place.
        ((GradeGroup) groups.get(i)).groupName = str;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onGroupInserted(String str, long j) {
        // The new group is appended at the end with its own empty list, so addValue works on it at
        // once. It moves to its alphabetical place only on the next reload.
        try {
            GradeGroup gradeGroup = new GradeGroup();
            gradeGroup.groupName = str;
            gradeGroup.groupId = j;
            groups.add(gradeGroup);
            ArrayList arrayList = new ArrayList();
            groupItems.put(gradeGroup.groupId, arrayList);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // Request code 1 is set by showAddGroupDialog and 2 by editGroup. A result of -1 is
        // Activity.RESULT_OK; any other result leaves the list unchanged.
        if (i == 1) {
            if (i2 == -1) {
                onGroupInserted(intent.getStringExtra("NAME"), intent.getLongExtra("ID", 0));
            }
        } else if (i == 2 && i2 == -1) {
            // POSITION is the list position that editGroup passed to the dialog; it falls back to
            // -1 if the extra is absent.
            onGroupUpdated(intent.getIntExtra("POSITION", -1), intent.getStringExtra("NAME"), intent.getLongExtra("ID", 0));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnGradeChangeListener. If it does not, the cast
            // fails and a ClassCastException naming the activity is thrown.
            listener = (OnGradeChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentSimbolorNotaListener");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_symbol_grade, viewGroup, false);
        this.listView = (ExpandableListView) inflate.findViewById(android.R.id.list);
        // The empty view is shown while the adapter reports no groups.
        this.listView.setEmptyView(inflate.findViewById(android.R.id.empty));
        ((FloatingActionButton) inflate.findViewById(R.id.fab_symbol)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddGroupDialog();
            }
        });
        // Called only after listView is assigned, because reloadData sets the adapter on it.
        reloadData();
        return inflate;
    }

    public void showAddGroupDialog() {
        SymbolGradeGroupDialog dialog = SymbolGradeGroupDialog.newAddInstance(this);
        // Request code 1 routes the dialog's result to the insert branch of onActivityResult.
        dialog.setTargetFragment(this, 1);
        dialog.showDialog(getFragmentManager());
    }

    public final void editGroup(int i) {
        SymbolGradeGroupDialog dialog = SymbolGradeGroupDialog.newEditInstance(this, ((GradeGroup) groups.get(i)).groupName, ((GradeGroup) groups.get(i)).groupId, i);
        // Request code 2 routes the result to onGroupUpdated. The position i is handed to the
        // dialog so the renamed group can be found in groups again.
        dialog.setTargetFragment(this, 2);
        dialog.showDialog(getFragmentManager());
    }

    public interface OnGradeChangeListener {
        void onValuesChanged(Bundle bundle);
    }

    public class GradeGroup {
        public long groupId;
        public String groupName;

        public GradeGroup() {
        }
    }

    public class GradeValue {
        public long valueId;
        public String valueName;
        public double maxValue;
        public double minValue;

        public GradeValue() {
        }
    }

    /**
     * Sorts values by minValue in descending order. compareValues(a, b) compares b to a: with
     * a.minValue 4.0 and b.minValue 6.0 the result is positive, so b sorts first.
     */
    public class MinValueComparator implements Comparator {
        public MinValueComparator() {
        }

        public int compareValues(GradeValue gradeValue, GradeValue gradeValue2) {
            return Double.valueOf(gradeValue2.minValue).compareTo(Double.valueOf(gradeValue.minValue));
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareValues((GradeValue) obj, (GradeValue) obj2);
        }
    }

    /**
     * Group rows are read from the shared groups list. Child rows are found by looking up the
     * group's ID in the shared map. Group and child IDs are their list positions.
     */
    public class GradeAdapter extends BaseExpandableListAdapter {
        public Activity activity;
        public Map itemsByGroup;
        public ArrayList groups;

        public GradeAdapter(Activity activity, ArrayList arrayList, Map map) {
            this.activity = activity;
            this.itemsByGroup = map;
            this.groups = arrayList;
        }

        /**
         * i is the group position and i2 the value position, both captured when the row was bound.
         * The confirmation text uses the value's name.
         */
        public final void confirmDeleteValue(final int i, final int i2) {
            String format = String.format(activity.getResources().getString(R.string.delete_confirm), (new Object[]{((GradeValue) ((ArrayList) itemsByGroup.get(((GradeGroup) groups.get(i)).groupId)).get(i2)).valueName}));
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    List list = (List) itemsByGroup.get(((GradeGroup) groups.get(i)).groupId);
                    // The value is looked up again by the same positions when the dialog is
                    // confirmed, and its valueId selects the row to delete.
                    String sql = "DELETE FROM SYMBOL_GRADE_VALUES WHERE ID=" + ((GradeValue) ((ArrayList) itemsByGroup.get(((GradeGroup) groups.get(i)).groupId)).get(i2)).valueId;
                    DatabaseHelper.getInstance(getActivity()).executeWriteSql(sql);
                    list.remove(i2);
                    notifyDataSetChanged();
                    AppUtils.showMessage(getActivity(), R.string.deleted_ok);
                    dialogInterface.dismiss();
                }
            };
            AppUtils.showConfirm(getActivity(), format, deleteListener);
        }

        /**
         * The fields are filled with the current name and minimum. String.valueOf always prints a
         * decimal part: 7 becomes "7.0" and 7.5 becomes "7.5".
         */
        public final void showEditValueDialog(int i, int i2) {
            View inflate = View.inflate(getActivity(), R.layout.dialog_symbol_value, null);
            TextView textView = (TextView) inflate.findViewById(R.id.symbol_min_edit);
            TextView textView2 = (TextView) inflate.findViewById(R.id.symbol_name_edit);
            GradeValue gradeValue = (GradeValue) ((ArrayList) itemsByGroup.get(((GradeGroup) groups.get(i)).groupId)).get(i2);
            textView2.setText(gradeValue.valueName);
            textView.setText(String.valueOf(gradeValue.minValue));
            final GradeValue gradeValue2 = gradeValue;
            final int i3 = i;
            final TextView textView3 = textView2;
            final TextView textView4 = textView;
            DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // An empty name shows the data_empty message and returns, so neither the
                    // database nor the list changes.
                    if (textView3.getText().toString().isEmpty()) {
                        AppUtils.showMessage(getActivity(), R.string.data_empty);
                        return;
                    }
                    FontScaleParser fontScaleParser = new FontScaleParser();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("NAME", textView3.getText().toString());
                    contentValues.put("MIN", Double.valueOf(fontScaleParser.parseDouble(textView4.getText().toString())));
                    // The database row is updated by valueId before the in-memory object changes.
                    // The shared GradeValue is then updated in place, so the list shows the new
                    // values without a reload.
                    DatabaseHelper.getInstance(getActivity()).updateRow("SYMBOL_GRADE_VALUES", contentValues, "ID=" + gradeValue2.valueId);
                    gradeValue2.valueName = textView3.getText().toString();
                    gradeValue2.minValue = fontScaleParser.parseDouble(textView4.getText().toString());
                    // A changed minimum can move the value, so the group's list is sorted again to
                    // keep it highest first.
                    Collections.sort((List) itemsByGroup.get(((GradeGroup) groups.get(i3)).groupId), new MinValueComparator());
                    notifyDataSetChanged();
                    Bundle bundle = new Bundle();
                    bundle.putLong("SYMBOLGRADEID", ((GradeGroup) groups.get(i3)).groupId);
                    listener.onValuesChanged(bundle);
                }
            };
            AppUtils.showViewDialogRes(getActivity(), inflate, saveListener, R.string.dialog_edit_title);
        }

        @Override
        public Object getChild(int i, int i2) {
            return ((ArrayList) itemsByGroup.get(((GradeGroup) groups.get(i)).groupId)).get(i2);
        }

        @Override
        public long getChildId(int i, int i2) {
            return (long) i2;
        }

        /**
         * Reuses the recycled row view when one is given. Both click listeners are replaced on
         * every bind, so a recycled row acts on its current group and value positions.
         */
        @Override
        public View getChildView(int i, int i2, boolean z, View view, ViewGroup viewGroup) {
            View inflate;
            final GradeValue gradeValue = (GradeValue) getChild(i, i2);
            LayoutInflater from = LayoutInflater.from(activity);
            if (view == null) {
                inflate = from.inflate(R.layout.symbol_value_row, null);
            } else {
                inflate = view;
            }
            TextView textView = (TextView) inflate.findViewById(R.id.symbol_value_name);
            TextView textView2 = (TextView) inflate.findViewById(R.id.symbol_value_min);
            final int i3 = i;
            final int i4 = i2;
            ((ImageView) inflate.findViewById(R.id.symbol_value_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDeleteValue(i3, i4);
                }
            });
            final int i5 = i;
            final int i6 = i2;
            ((ImageView) inflate.findViewById(R.id.symbol_value_edit)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditValueDialog(i5, i6);
                }
            });
            textView.setText(gradeValue.valueName);
            // The minimum is shown through the min_value_format resource, with the double passed
            // as its argument.
            textView2.setText(String.format(getResources().getString(R.string.min_value_format), (new Object[]{Double.valueOf(gradeValue.minValue)})));
            return inflate;
        }

        @Override
        public int getChildrenCount(int i) {
            // A group whose ID has no entry in the map reports no children instead of crashing
            // the list.
            try {
                // Looks up the group's ID in the shared map; an absent entry makes the unboxed get
                // fail, which the catch below turns into 0.
                return ((ArrayList) itemsByGroup.get(((GradeGroup) groups.get(i)).groupId)).size();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public Object getGroup(int i) {
            return ((GradeGroup) groups.get(i)).groupName;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int i) {
            return (long) i;
        }

        /**
         * Each group row has delete, edit and add-value buttons, each bound to the row's current
         * position i.
         */
        @Override
        public View getGroupView(int i, boolean z, View view, ViewGroup viewGroup) {
            View inflate;
            String str = (String) getGroup(i);
            if (view == null) {
                // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name, so this gets the
                // activity's LayoutInflater.
                inflate = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.symbol_group_row, null);
            } else {
                inflate = view;
            }
            TextView textView = (TextView) inflate.findViewById(R.id.symbol_group_name);
            // Style 1 is Typeface.BOLD, which makes group names stand out from their value rows.
            textView.setTypeface(null, 1);
            textView.setText(str);
            final int i2 = i;
            ((ImageView) inflate.findViewById(R.id.symbol_group_delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteGroup(i2);
                }
            });
            final int i3 = i;
            ((ImageView) inflate.findViewById(R.id.symbol_group_edit)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editGroup(i3);
                }
            });
            final int i4 = i;
            ((ImageView) inflate.findViewById(R.id.symbol_group_add)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addValue(i4);
                }
            });
            return inflate;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int i2) {
            return true;
        }
    }
}
