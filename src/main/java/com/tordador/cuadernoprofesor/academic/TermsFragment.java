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
import unnamed.EvaluationDialogFragment;
import unnamed.SchoolSpinnerHelper;

/**
 * The terms of the active course: the button adds one, a tap renames it
 * (EvaluationDialogFragment) and a long press deletes it. The host is told of every change.
 */
public class TermsFragment extends BaseListFragment implements EvaluationDialogFragment.EvaluationListener {

    public interface TermsListener {
        void onTermsChanged();
    }

    public TermsListener listener;
    public SimpleCursorAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (TermsListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_academic_list, container, false);
        FloatingActionButton fab = view.findViewById(R.id.academic_list_fab);
        fab.setOnClickListener(v -> EvaluationDialogFragment.newInstance(this).showDialog(getParentFragmentManager()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SimpleCursorAdapter(requireContext(), android.R.layout.simple_list_item_1, queryTerms(),
                new String[]{"NAME"}, new int[]{android.R.id.text1}, 0);
        setListAdapter(adapter);
        getListView().setOnItemLongClickListener((parent, v, position, id) -> {
            confirmDelete(position, id);
            return true;
        });
    }

    public final Cursor queryTerms() {
        return DatabaseHelper.getInstance(getActivity()).getDatabase().query(
                "SELECT ID AS _id, NAME FROM TERM WHERE CURSOID=? ORDER BY ID",
                new Object[]{new SchoolSpinnerHelper().getCurrentCourseId(getActivity())});
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        EvaluationDialogFragment.newInstanceWithArgs(this, c.getString(c.getColumnIndexOrThrow("NAME")), id).showDialog(getParentFragmentManager());
    }

    public final void confirmDelete(int position, long id) {
        Cursor c = adapter.getCursor();
        c.moveToPosition(position);
        String message = getString(R.string.confirm_delete_term, c.getString(c.getColumnIndexOrThrow("NAME")));
        AppUtils.showConfirm(getActivity(), message, (dialog, which) -> {
            DatabaseHelper.getInstance(getActivity()).getDatabase().execSQL("DELETE FROM TERM WHERE ID=?", new Object[]{id});
            onEvaluated();
        });
    }

    @Override
    public void onEvaluated() {
        adapter.changeCursor(queryTerms());
        listener.onTermsChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }
}
