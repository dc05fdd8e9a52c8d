/*
 * Builds a multiple-choice list of the group's students for the term from a database cursor and
 * pre-checks any ids passed in. On the positive button it collects the checked rows' ids and hands
 * them to the listener. The object is its own button listener, so show must run first: it stores
 * the context the query needs and creates the list view and adapter that onClick later reads. The
 * cursor stays open while the dialog is shown and is closed in onClick.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

/**
 * Picks students of a group and term (several at once); the ids chosen go to the listener as
 * Integers. Ids given at the start are shown checked.
 */
public class StudentPickerDialog implements DialogInterface.OnClickListener {

    public interface StudentPickerListener {
        void onStudentsSelected(ArrayList studentIds);
    }

    public StudentPickerListener listener;
    /**
     * Matched with contains against Integer values, so ids given here show as checked only if they
     * are stored as Integers, not Longs.
     */
    public ArrayList selectedIds;
    public int groupId;
    public int termId;
    public Context context;
    public ListView listView;
    public SimpleCursorAdapter adapter;

    public static StudentPickerDialog newInstance(StudentPickerListener listener, ArrayList selectedIds, int groupId, int termId) {
        StudentPickerDialog dialog = new StudentPickerDialog();
        dialog.listener = listener;
        dialog.selectedIds = selectedIds;
        dialog.groupId = groupId;
        dialog.termId = termId;
        return dialog;
    }

    /**
     * Reads the context field, so show must have set it first. S.ID is aliased _id because the
     * cursor adapter takes item ids from that column.
     */
    public Cursor queryStudents() {
        String sql = "SELECT S.ID AS _id, S.NAME AS NAME, S.SURNAME AS SURNAME FROM STUDENT S, STUDENT_GROUP SG"
                + " WHERE SG.STUDENTID=S.ID AND SG.GROUPID=? AND SG.TERMID=?"
                + AppUtils.buildStudentOrderBy(PreferencesStore.getInstance(context), groupId);
        return DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery(sql, new String[]{String.valueOf(groupId), String.valueOf(termId)});
    }

    public void show(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_subject_selection_dialog, null);
        listView = view.findViewById(android.R.id.list);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        adapter = new SimpleCursorAdapter(context, R.layout.list_item_two_lines_checkbox, queryStudents(),
                new String[]{"NAME", "SURNAME"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        listView.setAdapter(adapter);
        ((Button) view.findViewById(R.id.selectAll)).setOnClickListener(v -> setAllChecked(true));
        ((Button) view.findViewById(R.id.clearSelection)).setOnClickListener(v -> setAllChecked(false));
        // Without initial ids every row starts unchecked; otherwise row i is checked when its
        // student id, cast to int, is among them.
        if (selectedIds != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                listView.setItemChecked(i, selectedIds.contains((int) adapter.getItemId(i)));
            }
        }
        AppUtils.buildDialogWithListener(context, view, this, R.string.students);
    }

    public void showIn(Context context) {
        show(context);
    }

    public void setAllChecked(boolean checked) {
        for (int i = 0; i < adapter.getCount(); i++) {
            listView.setItemChecked(i, checked);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ArrayList ids = new ArrayList();
            // Positions never checked are absent from this array and read as false, as are
            // positions that were unchecked again.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (checked.get(i)) {
                    ids.add((int) adapter.getItemId(i));
                }
            }
            listener.onStudentsSelected(ids);
        }
        adapter.getCursor().close();
    }
}
