/*
 * Lists the students enrolled in one term and group, each row showing its 1-based position, a
 * display name and either the student's photo or a default icon. A database query fills an
 * ArrayAdapter. The host activity receives each click through AttendanceListener, and the
 * onActivityCreated cast fails with ClassCastException if the host does not implement it. termId
 * and groupId come from the fragment arguments on first creation or from saved state after that.
 * reloadStudents changes both and runs the query again on the existing adapter.
 */
package com.tordador.cuadernoprofesor.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;
import com.mikepenz.iconics.view.IconicsImageView;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.ImageLoader;
import unnamed.PreferencesStore;
import unnamed.StringUtils2;

/**
 * Carga y muestra la lista de estudiantes y sus fotos si existen.
 */
public class ListaAsistenciaFragment extends Fragment {

	/**
	 * The host activity implements this. Its last argument receives the fragment's groupId, and
	 * the shared image loader is passed along so the receiver can load the same photo.
	 */
	public interface AttendanceListener {
		void onStudentSelected(ImageLoader helper, String studentName, long studentId, String studentPhoto, long threadId);
	}

	private AttendanceListener listener = null;
	private ImageLoader helper = null;
	// Lista de estudiantes
	private ListView listView;
	private StudentAdapter adapter;
	/**
	 * Zero means not set. Both values are concatenated straight into the query, so they must be
	 * assigned before loadStudents runs.
	 */
	private int termId = 0;
	private int groupId = 0;

	private class Student {
		public String photo;
		public long id;
		public String name;
	}

	private class StudentAdapter extends ArrayAdapter<Student> {

		public StudentAdapter(Context context) {
			super(context, R.layout.student_item);
			// Loads at once with the current termId and groupId, which is why onActivityCreated
			// reads the arguments or saved state before building the adapter.
			loadStudents();
		}

		private void loadStudents() {
			final PreferencesStore store = PreferencesStore.getInstance(getActivity());
			boolean isVisualizeVisible;
			// Joins STUDENT to STUDENT_GROUP on the student id and filters by term and group.
			// DISTINCT stops duplicate membership rows from repeating a student, and the ORDER BY
			// clause comes from the preferences for this group.
			String listquery = "SELECT DISTINCT NAME, SURNAME, S.ID, S.PHOTO " +
								" FROM STUDENT S, STUDENT_GROUP SG " +
								" WHERE S.ID=SG.STUDENTID " +
								" AND   SG.TERMID=" + termId +
								"  AND SG.GROUPID=" + groupId + AppUtils.buildStudentOrderBy(store, groupId);

			DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
			Cursor cursor = db.query(listquery);
			// Previene que se dupliquen elementos en la lista al recargarla
			clear();
			if (cursor.moveToFirst()) {
				// Reads the name display mode once per load instead of once per row.
				isVisualizeVisible = AppUtils.isAttendanceView(store);
				do {
					Student item = new Student();
					item.id = cursor.getLong(cursor.getColumnIndex("ID"));
					item.name = AppUtils.formatNameWithVisualization(store, cursor.getString(cursor.getColumnIndex("NAME")), cursor.getString(cursor.getColumnIndex("SURNAME")), isVisualizeVisible);
					item.photo = cursor.getString(cursor.getColumnIndex("PHOTO"));
					add(item);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater vi = getActivity().getLayoutInflater();
				convertView = vi.inflate(R.layout.student_item, null);
				holder.numberView = (TextView)convertView.findViewById(R.id.txtStudentNumber);
				holder.nameView = (TextView)convertView.findViewById(R.id.txtStudentItemName);
				holder.photoView = (IconicsImageView)convertView.findViewById(R.id.student_photo);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Positions are zero-based, so row 0 shows "1".
			holder.numberView.setText("" + (position + 1));
			holder.nameView.setText(getItem(position).name);
			// Both branches set the image, so a recycled row never keeps the previous student's
			// photo. The loader in helper is created in onActivityCreated before the adapter
			// exists.
			if (!StringUtils2.isEmpty(getItem(position).photo)) {
				helper.load(getItem(position).photo, holder.photoView);
			}
			else {
				AppUtils.setIconForView(getActivity(), holder.photoView);
			}
			return convertView;
		}
	}

	/**
	 * Optimización para las vistas
	 */
	static class ViewHolder {
		TextView numberView;
		TextView nameView;
		IconicsImageView photoView;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		// Created only once, so later calls to onActivityCreated reuse the same loader.
		if (helper == null) {
			helper = ImageLoader.create(getActivity(), getParentFragmentManager());
		}
		listener = (AttendanceListener)getActivity();

		listView = (ListView)getView().findViewById(R.id.studentsList);
		if (listView != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
					if (listener != null) {
						listener.onStudentSelected(helper, adapter.getItem(pos).name, adapter.getItem(pos).id, adapter.getItem(pos).photo, groupId);
					}
				}
			});
		}

		// Saved values only override when non-zero. onSaveInstanceState writes them only when both
		// are positive, so otherwise the current field values stay.
		if (state == null) {
			// first launch
			Bundle extras = getArguments();
			if (extras != null) {
				termId = extras.getInt("TERMID");
				groupId = extras.getInt("GROUPID");
			}
		}
		else {
			if (state.getInt("TERMID") != 0) {
				termId = state.getInt("TERMID");
			}
			if (state.getInt("GROUPID") != 0) {
				groupId = state.getInt("GROUPID");
			}
		}
		adapter = new StudentAdapter(getActivity());
		listView.setAdapter(adapter);
		// Runs the query a second time with the same ids, since the adapter constructor already
		// loaded once.
		reloadStudents(groupId, termId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

		return inflater.inflate(R.layout.student_list, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With these cleared, a later reloadStudents only stores the ids and does not query.
		listView = null;
		adapter = null;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Both ids are saved only when both are positive. Otherwise nothing is saved and the
		// restore branch keeps the current fields.
		if (termId > 0) {
			if (groupId > 0){
				state.putInt("TERMID", termId);
				state.putInt("GROUPID", groupId);
			}
		}
	}

	/**
	 * The first argument is stored in groupId. Before the list and adapter exist, the values are
	 * only stored, and on a first launch the arguments read in onActivityCreated replace them.
	 */
	public void reloadStudents(int threadId, int termId) {
		this.groupId = threadId;
		this.termId = termId;
		if (listView != null && adapter != null) {
			((StudentAdapter)listView.getAdapter()).loadStudents();
		}
	}

	/**
	 * Only stores the value and does not reload the list.
	 */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setTermId(int termId) {
		this.termId = termId;
	}
}
