/*
 * Shows a fixed list of academic settings, each row a title and a description taken from two
 * parallel string-array resources. onCreateView inflates the layout that holds the list.
 * onActivityCreated then builds SettingsData, finds the ListView in that view and attaches a
 * SettingsAdapter, which reads the shared data field for its row count and texts. The data has to
 * exist before the adapter is attached, because getCount dereferences it.
 */
package com.tordador.cuadernoprofesor.academic;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.R;

public class FragmentListAcademicSettings extends Fragment {
    public ListView listView;
    // Se crea al adjuntar la vista: los recursos no están disponibles antes
    public SettingsData data;

    /**
     * Adapter over the enclosing fragment's data field; both the item and the row id it reports
     * are just the position.
     */
    public class SettingsAdapter extends BaseAdapter {
        public Activity activity;

        public SettingsAdapter(Fragment parent) {
            this.activity = parent.getActivity();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, without a parent, and filled with the title and
            // description at the same position.
            convertView = LayoutInflater.from(activity).inflate(R.layout.academic_settings_item, null);
            TextView txtTitle = convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(data.getTitle(position));
            TextView txtDescription = convertView.findViewById(R.id.txtDescription);
            txtDescription.setText(data.getDescription(position));

            return convertView;
        }
    }


    /**
     * Both arrays are indexed by the same position, but size() counts only titles, so the
     * descriptions array needs at least as many entries as titles.
     */
    public class SettingsData {
        public String[] titles = getResources().getStringArray(R.array.academic_settings_titles);
        public String[] descriptions = getResources().getStringArray(R.array.academic_settings_descriptions);

        public int size() {
            return titles.length;
        }

        public String getDescription(int position) {
            return descriptions[position];
        }

        public String getTitle(int position) {
            return titles[position];
        }
    }


    public FragmentListAcademicSettings() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run before setAdapter, because the adapter's count reads data as soon as the
        // list asks for it.
        data = new SettingsData();
        listView = getView().findViewById(R.id.list);
        SettingsAdapter mAdapter = new SettingsAdapter(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }


}
