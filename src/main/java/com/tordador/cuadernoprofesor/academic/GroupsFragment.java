package com.tordador.cuadernoprofesor.academic;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.github.clans.fab.FloatingActionButton;
import com.tordador.cuadernoprofesor.R;

import unnamed.AppUtils;
import unnamed.BaseListFragment;
import unnamed.DatabaseHelper;
import unnamed.GroupEditDialog;
import unnamed.SchoolSpinnerHelper;

/**
 * The groups of the active course: the button adds one, a tap edits it (GroupEditDialog) and a
 * long press deletes it. The host is told of every change.
 */
public class GroupsFragment extends BaseListFragment implements GroupEditDialog.GroupEditListener {

    public interface GroupsListener {
        void onGroupsChanged();
    }

    public GroupsListener listener;
    public SimpleCursorAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (GroupsListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_academic_list, container, false);
        FloatingActionButton fab = view.findViewById(R.id.academic_list_fab);
        fab.setOnClickListener(v -> GroupEditDialog.newInstance(this).showDialog(getParentFragmentManager()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SimpleCursorAdapter(requireContext(), android.R.layout.simple_list_item_1, queryGroups(),
                new String[]{"NAME"}, new int[]{android.R.id.text1}, 0);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener((parent, v, position, id) -> {
            confirmDelete(position, id);
            return true;
        });
    }

    public final Cursor queryGroups() {
        return DatabaseHelper.getInstance(getActivity()).getDatabase().query(
                "SELECT ID AS _id, NAME, AULA, COLOR, HORAS FROM GROUPS WHERE CURSOID=? ORDER BY NAME COLLATE NOCASE",
                new Object[]{new SchoolSpinnerHelper().getCurrentCourseId(getActivity())});
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        GroupEditDialog.createWithArgs(this, c.getString(c.getColumnIndexOrThrow("NAME")), c.getString(c.getColumnIndexOrThrow("AULA")),
                c.getInt(c.getColumnIndexOrThrow("COLOR")), id, c.getInt(c.getColumnIndexOrThrow("HORAS"))).showDialog(getParentFragmentManager());
    }

    public final void confirmDelete(int position, long id) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        String message = getString(R.string.confirm_delete_group, c.getString(c.getColumnIndexOrThrow("NAME")));
        AppUtils.showConfirm(getActivity(), message, (dialog, which) -> {
            DatabaseHelper.getInstance(getActivity()).getDatabase().execSQL("DELETE FROM GROUPS WHERE ID=?", new Object[]{id});
            onGroupSaved();
        });
    }

    @Override
    public void onGroupSaved() {
        adapter.changeCursor(queryGroups());
        listener.onGroupsChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }
}
