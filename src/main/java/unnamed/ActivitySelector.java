/*
 * Shows a dialog that lists the ACTIVITY rows for one term, group and tab, with check boxes, and
 * reports the checked row ids to a listener. A caller first sets up the shared static instance
 * through showSingleChoice or obtainWithSelection. Both overwrite its ids, callback, filters and
 * choice mode. The caller then calls show(context), which inflates the layout, loads the rows into
 * a SimpleCursorAdapter, opens the dialog and re-checks remembered ids. The dialog's buttons come
 * back to onClick, which turns checked positions into ids for the callback and closes the cursor.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class ActivitySelector implements DialogInterface.OnClickListener {
    /**
     * One shared selector: each setup call changes and returns this same object, so values set for
     * one dialog stay until the next setup call replaces them.
     */
    public static ActivitySelector instance = null;
    public ActivitySelectionListener callback;
    public Context context;
    public int choiceMode = AbsListView.CHOICE_MODE_MULTIPLE;
    public SimpleCursorAdapter adapter = null;
    /**
     * Holds Integer values, because isSelected casts each element to Integer.
     */
    public ArrayList selectedIds = null;
    public int groupId = 0;
    public ListView listView;
    public int tabId = 0;
    public int termId = 0;
    public View view;

    public interface ActivitySelectionListener {
        void onItemsSelected(ArrayList ids);
    }

    public static void selectAll(ActivitySelector activitySelector) {
        activitySelector.checkAll();
    }

    public static void clearAll(ActivitySelector activitySelector) {
        activitySelector.uncheckAll();
    }

    /**
     * Sets up the shared instance to pick one row. The existing id list is reused and emptied in
     * place, then holds only selectedId narrowed to int. Single choice mode later hides the
     * select-all and clear buttons in setupView.
     */
    synchronized public static ActivitySelector showSingleChoice(ActivitySelectionListener activitySelectionListener, long selectedId, int groupId, int termId, int tabId) {
        if (instance == null) {
            instance = new ActivitySelector();
        }
        ActivitySelector activitySelector = instance;
        activitySelector.groupId = groupId;
        activitySelector.termId = termId;
        activitySelector.tabId = tabId;
        activitySelector.callback = activitySelectionListener;
        ArrayList arrayList = activitySelector.selectedIds;
        if (arrayList == null) {
            activitySelector.selectedIds = new ArrayList();
        } else {
            arrayList.clear();
        }
        instance.selectedIds.add(Integer.valueOf((int) selectedId));
        ActivitySelector activitySelector2 = instance;
        activitySelector2.choiceMode = AbsListView.CHOICE_MODE_SINGLE;
        return activitySelector2;
    }

    /**
     * choiceMode is reset to multiple here, so a previous single-choice call does not carry over.
     */
    synchronized public static ActivitySelector obtainWithSelection(ActivitySelectionListener activitySelectionListener, ArrayList arrayList, int groupId, int termId, int tabId) {
        if (instance == null) {
            instance = new ActivitySelector();
        }
        ActivitySelector activitySelector = instance;
        activitySelector.groupId = groupId;
        activitySelector.termId = termId;
        activitySelector.tabId = tabId;
        activitySelector.callback = activitySelectionListener;
        activitySelector.selectedIds = arrayList;
        activitySelector.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE;
        return activitySelector;
    }

    /**
     * Linear scan that compares the long id with each stored int, so an id of 7 matches Integer 7;
     * selectedIds must be non-null here.
     */
    public final boolean isSelected(long id) {
        Iterator it = selectedIds.iterator();
        while (it.hasNext()) {
            if (id == ((Integer) it.next()).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * ID is aliased to _id because SimpleCursorAdapter needs that column, and getItemId later
     * returns it. The filters are ints, so concatenation yields plain numbers. Rows come ordered
     * by POSITION, then TITLE. The context must be set before this runs.
     */
    public final Cursor queryItems() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT TITLE AS NAME, SUBTITLE,  ID AS _id  FROM ACTIVITY ");
        sb.append(" WHERE TERMID=");
        sb.append(this.termId).append(" AND GROUPID=").append(this.groupId).append(" AND TABID=").append(this.tabId).append("  ORDER BY POSITION, TITLE ");
        return DatabaseHelper.getInstance(this.context).query(sb.toString());
    }

    /**
     * Must run after context and choiceMode are set, since the list's choice mode is fixed here
     * and the query uses the context.
     */
    public final void setupView() {
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.fragment_subject_selection_dialog, (ViewGroup) null);
        this.view = inflate;
        ListView listView = (ListView) inflate.findViewById(android.R.id.list);
        this.listView = listView;
        listView.setChoiceMode(this.choiceMode);
        Button button = (Button) this.view.findViewById(R.id.selectAll);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll(ActivitySelector.this);
            }
        });
        Button button2 = (Button) this.view.findViewById(R.id.clearSelection);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAll(ActivitySelector.this);
            }
        });
        if (this.choiceMode == AbsListView.CHOICE_MODE_SINGLE) {
            button.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        }
        this.listView.setEmptyView(this.view.findViewById(android.R.id.empty));
        String[] strArr = {"NAME", "SUBTITLE"};
        int[] iArr = {android.R.id.text1, android.R.id.text2};
        // NAME fills text1 and SUBTITLE fills text2 of each row; the adapter holds the cursor that
        // onClick closes.
        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this.context, R.layout.list_item_two_lines_checkbox, queryItems(), strArr, iArr, 0);
        this.adapter = simpleCursorAdapter;
        this.listView.setAdapter(simpleCursorAdapter);
    }

    /**
     * Maps remembered ids back to positions once the adapter is filled; rows whose id is not
     * remembered are left as they are.
     */
    public final void restoreChecked() {
        for (int i = 0; i < this.adapter.getCount(); i++) {
            if (isSelected(this.adapter.getItemId(i))) {
                this.listView.setItemChecked(i, true);
            }
        }
    }

    public final void checkAll() {
        for (int i = 0; i < this.adapter.getCount(); i++) {
            this.listView.setItemChecked(i, true);
        }
    }

    public final void uncheckAll() {
        for (int i = 0; i < this.adapter.getCount(); i++) {
            this.listView.setItemChecked(i, false);
        }
    }

    public void show(Context context) {
        this.context = context;
        setupView();
        AppUtils.buildDialogWithListener(context, this.view, this, R.string.subject_selection_title);
        // obtainWithSelection can store a null list, and isSelected would fail on it.
        if (this.selectedIds != null) {
            restoreChecked();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // -1 is DialogInterface.BUTTON_POSITIVE: ids of checked positions are collected in list
        // order, e.g. rows 0 and 2 checked with ids 5 and 9 give [5, 9].
        if (i == -1) {
            ArrayList arrayList = new ArrayList();
            SparseBooleanArray checkedItemPositions = this.listView.getCheckedItemPositions();
            for (int i2 = 0; i2 < this.adapter.getCount(); i2++) {
                if (checkedItemPositions.get(i2)) {
                    arrayList.add(Integer.valueOf((int) this.adapter.getItemId(i2)));
                }
            }
            // The callback runs while the cursor is still open; it is closed only afterwards.
            this.callback.onItemsSelected(arrayList);
            if (!(this.adapter.getCursor() == null || this.adapter.getCursor().isClosed())) {
                this.adapter.getCursor().close();
            }
        } else if (i == -2 && this.adapter.getCursor() != null && !this.adapter.getCursor().isClosed()) {
            this.adapter.getCursor().close();
        }
    }
}
