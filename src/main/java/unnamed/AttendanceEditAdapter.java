/*
 * Loads every attendance kind into memory and shows each as a row with its icon and an editable
 * description. Typed text is kept in the kind's edited field rather than in the view. saveChanges
 * writes back only the descriptions whose edited text differs from the loaded one. An icon change
 * is written at once by AttendanceIconEditor and then reloaded into every kind.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.mikepenz.iconics.view.IconicsImageView;
import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendance kinds as an editable list: each kind's icon and description. Tapping an icon
 * (when iconsEditable) changes it at once through AttendanceIconEditor; the descriptions are
 * kept by saveChanges.
 */
public class AttendanceEditAdapter extends BaseAdapter {

    /**
     * description is the stored value and edited is the text in the row; they differ only after
     * typing and before saveChanges.
     */
    private static class Kind {
        int type;
        String description;
        String edited;
        AppUtils.AttendanceIcon icon;
    }

    private final Activity activity;
    private final AttendanceIconEditor.ReloadListener listener;
    private final boolean iconsEditable;
    private final List<Kind> kinds = new ArrayList<>();

    public AttendanceEditAdapter(Activity activity, AttendanceIconEditor.ReloadListener listener, boolean iconsEditable) {
        this.activity = activity;
        this.listener = listener;
        this.iconsEditable = iconsEditable;
        load();
    }

    private void load() {
        kinds.clear();
        // Looked up by TYPE below, so each TYPE that is read must be a valid index into this
        // array.
        AppUtils.AttendanceIcon[] icons = AppUtils.loadAttendanceIcons(activity);
        Cursor c = DatabaseHelper.getInstance(activity).getDatabase().rawQuery("SELECT TYPE, DESC FROM ATTENDANCE_LIST_ICON ORDER BY TYPE", null);
        while (c.moveToNext()) {
            Kind kind = new Kind();
            kind.type = c.getInt(0);
            kind.description = c.getString(1);
            // Starting equal means saveChanges skips any kind that was never touched.
            kind.edited = kind.description;
            kind.icon = icons[kind.type];
            kinds.add(kind);
        }
        c.close();
    }

    @Override
    public int getCount() {
        return kinds.size();
    }

    @Override
    public Object getItem(int position) {
        return kinds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return kinds.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each TextWatcher
        // sits on a fresh EditText and writes only into its own kind.
        View row = LayoutInflater.from(activity).inflate(R.layout.attendance_edit_item, parent, false);
        Kind kind = kinds.get(position);
        IconicsImageView iconView = row.findViewById(R.id.imageButtonIcon);
        EditText description = row.findViewById(R.id.editTextIconDesc);
        iconView.setImageDrawable(kind.icon.iconDrawable);
        // Showing edited rather than description keeps typed text when a row scrolls out and is
        // rebuilt.
        description.setText(kind.edited);
        description.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                kind.edited = s.toString();
            }
        });
        if (iconsEditable) {
            // kind.type is captured per row, so the editor changes the kind whose icon was tapped.
            iconView.setOnClickListener(v -> new AttendanceIconEditor(activity, () -> {
                // The new icons are shown; descriptions being typed stay.
                AppUtils.AttendanceIcon[] icons = AppUtils.loadAttendanceIcons(activity);
                for (Kind k : kinds) {
                    k.icon = icons[k.type];
                }
                notifyDataSetChanged();
                listener.reloadIcons();
            }).edit(kind.type));
        }
        return row;
    }

    /**
     * Stores the descriptions that were changed; whether there was any.
     */
    public boolean saveChanges() {
        boolean saved = false;
        for (Kind kind : kinds) {
            // Because the comparison is with description, text typed back to its stored value
            // causes no write.
            if (kind.edited != null && !kind.edited.equals(kind.description)) {
                ContentValues values = new ContentValues();
                values.put("DESC", kind.edited);
                DatabaseHelper.getInstance(activity).getDatabase().update("ATTENDANCE_LIST_ICON", values, "TYPE=?", new String[]{String.valueOf(kind.type)});
                // Updating description here means a second save with no new typing writes nothing
                // and returns false.
                kind.description = kind.edited;
                saved = true;
            }
        }
        return saved;
    }
}
