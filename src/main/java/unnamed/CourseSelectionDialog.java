/*
 * Dialog that lets the user pick activities from another term, group and tab and returns their ids
 * to a callback. show stores the context, createView inflates the layout, fills the four spinners
 * and builds the list adapter, and showDialog registers this object as the button listener.
 * Spinner changes update the working term, group, tab or year and swap in a requeried cursor, and
 * the list always excludes the activities of the term, group and tab the dialog was opened with. A
 * button press reports the checked ids and the select-all box, then closes the cursor.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

public class CourseSelectionDialog implements DialogInterface.OnClickListener {
    public ListView listView;
    public Context context;
    public final SelectionCallback callback;
    /**
     * Initial ids are kept apart from the working ids below so queryActivities can exclude the
     * starting set of activities even after the spinners change.
     */
    public final int initialGroupId;
    public final int initialTermId;
    public final int initialTabId;
    /**
     * Working selection changed by the spinners; groupId and termId start as the int initial
     * values widened to long.
     */
    public long groupId;
    public long termId;
    public int tabId;
    /**
     * Course year picked in the course spinner; createView replaces it with the helper's current
     * course.
     */
    public int selectedYear = 0;
    public CheckBox selectAllBox = null;
    public SimpleCursorAdapter adapter = null;

    public CourseSelectionDialog(SelectionCallback callback, int initialGroupId, int initialTermId, int initialTabId) {
        this.groupId = initialGroupId;
        this.termId = initialTermId;
        this.tabId = initialTabId;
        this.callback = callback;
        this.initialGroupId = initialGroupId;
        this.initialTermId = initialTermId;
        this.initialTabId = initialTabId;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Only the positive button reports a selection; every button, including cancel, still ends
        // by closing the cursor.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            ArrayList<Long> selectedIds = new ArrayList<>();
            SparseBooleanArray positions = listView.getCheckedItemPositions();
            // Walks adapter positions so each id comes from the _id column, the activity's ID, of
            // a checked row.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (positions.get(i)) {
                    selectedIds.add(adapter.getItemId(i));
                }
            }
            // A missing or unchecked box reports false.
            boolean selectAll = selectAllBox != null && selectAllBox.isChecked();
            callback.onSelectionConfirmed(selectedIds, selectAll);
        }
        closeCursor();
    }

    public final void closeCursor() {
        // The null check covers the first query, which runs while the adapter is still being
        // constructed; an already closed cursor is left alone.
        if (adapter != null && !adapter.getCursor().isClosed()) {
            adapter.getCursor().close();
        }
    }

    public final Cursor queryActivities() {
        // Closing first means each requery releases the previous cursor before a new one replaces
        // it in the adapter.
        closeCursor();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TITLE, SUBTITLE, ID AS _id ");
        sql.append(" FROM ACTIVITY A ");
        sql.append(" WHERE A.TERMID=").append(termId);
        sql.append(" AND A.GROUPID=").append(groupId);
        sql.append(" AND A.TABID=").append(tabId);
        // Example: opened with term 1, group 3 and tab 2 and left unchanged, the outer filter and
        // this exclusion match the same rows, so the list stays empty until a spinner moves.
        sql.append(" AND A.ID NOT IN (SELECT A2.ID FROM ACTIVITY A2")
                .append(" WHERE A2.TERMID=").append(initialTermId)
                .append(" AND A2.GROUPID=").append(initialGroupId)
                .append(" AND A2.TABID=").append(initialTabId)
                .append(")");
        // Rows follow their stored POSITION, with title and subtitle breaking ties.
        sql.append(" ORDER BY  A.POSITION, TITLE, SUBTITLE ");

        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        return helper.query(sql.toString());
    }

    public final View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_multiple_choice, null);
        listView = view.findViewById(android.R.id.list);
        view.findViewById(R.id.btnCheckAll).setOnClickListener(v -> checkAllRows());
        view.findViewById(R.id.btnUncheckAll).setOnClickListener(v -> uncheckAllRows());
        selectAllBox = view.findViewById(R.id.checkAll);
        Spinner spGroups = view.findViewById(R.id.spGroups);
        Spinner spCourse = view.findViewById(R.id.spCoursePicker);
        SchoolSpinnerHelper helper = new SchoolSpinnerHelper();
        // The course year starts from the helper's current course, not from any constructor
        // argument.
        selectedYear = helper.getCurrentCourseId(context);
        Spinner spTabs = view.findViewById(R.id.spTabs);
        helper.fillGroupsSpinnerShowRoom(context, spGroups, groupId, true);
        spGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long newGroupId = helper.getSelectedSpinnerItemId(parent, position);
                // Only a different group reloads; the tab spinner is refilled for the new group
                // before the list is requeried.
                if (newGroupId != groupId) {
                    groupId = (int) newGroupId;
                    helper.fillTabsSpinner(context, spTabs, tabId, groupId);
                    adapter.swapCursor(queryActivities());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Spinner spTerms = view.findViewById(R.id.spTerms);
        helper.fillTermsSpinnerDefault(context, spTerms, termId);
        spTerms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                long newTermId = helper.getSelectedSpinnerItemId(parent, position);
                // A term change touches only the term filter and leaves group and tab as they are.
                if (newTermId != termId) {
                    termId = (int) newTermId;
                    adapter.swapCursor(queryActivities());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        helper.fillTabsSpinner(context, spTabs, tabId, groupId);
        spTabs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                long newTabId = helper.getSelectedSpinnerItemId(parent, position);
                // Picking another tab requeries with the same term and group.
                if (newTabId != tabId) {
                    tabId = (int) newTabId;
                    adapter.swapCursor(queryActivities());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        helper.fillCoursesSpinner(context, spCourse, selectedYear);
        spCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long newYear = helper.getSelectedSpinnerItemId(parent, position);
                if (newYear != selectedYear) {
                    selectedYear = (int) newYear;
                    // A new course reloads the terms, groups and tabs, then takes whatever those
                    // spinners now select instead of keeping the old ids.
                    helper.fillTermsSpinnerByCourse(context, spTerms, 0L, selectedYear);
                    Cursor cursor = DatabaseHelper.getInstance(context).query(helper.buildGroupsQueryForCourse(selectedYear, true));
                    helper.fillSpinnerWithTitle(context, spGroups, cursor, context.getResources().getString(R.string.group_classroom), 0L, "AULA");
                    // Ids are read only after the spinners are refilled, and tabs are filled after
                    // groupId is set because their contents depend on the group.
                    termId = helper.getSelectedId(spTerms);
                    groupId = helper.getSelectedId(spGroups);
                    helper.fillTabsSpinner(context, spTabs, tabId, groupId);
                    tabId = (int) helper.getSelectedId(spTabs);
                    Bundle bundle = new Bundle();
                    if (groupId == 0) {
                        bundle.putBoolean("NO_GROUP", true);
                    } else {
                        bundle.putBoolean("NO_GROUP", false);
                    }
                    adapter.swapCursor(queryActivities());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View empty = view.findViewById(android.R.id.empty);
        listView.setEmptyView(empty);
        String[] from = {"TITLE", "SUBTITLE"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        // queryActivities runs here while adapter is still null, which closeCursor tolerates;
        // TITLE and SUBTITLE feed the two text lines of each row.
        adapter = new SimpleCursorAdapter(context, R.layout.list_item_two_lines_checkbox, queryActivities(), from, to, 0);
        listView.setAdapter(adapter);
        return view;
    }

    public final void checkAllRows() {
        // Marks every adapter row as checked in the list, which onClick later reads back through
        // getCheckedItemPositions.
        for (int i = 0; i < adapter.getCount(); ++i) {
            listView.setItemChecked(i, true);
        }
    }

    public void show(Context context) {
        // The context must be stored first because createView and every query use it.
        this.context = context;
        View view = createView();
        showDialog(view);
    }

    public final void uncheckAllRows() {
        for (int i = 0; i < adapter.getCount(); ++i) {
            listView.setItemChecked(i, false);
        }
    }

    public final void showDialog(View view) {
        Context context = this.context;
        // This object becomes the button listener, so the dialog's buttons arrive in onClick.
        AppUtils.buildDialogWithListener(context, view, this, R.string.text_apply_to);
    }

    /**
     * Receives the ids of the checked activities and whether the select-all box was ticked.
     */
    public interface SelectionCallback {
        void onSelectionConfirmed(ArrayList<Long> selectedIds, boolean mIsApplyAll);
    }
}
