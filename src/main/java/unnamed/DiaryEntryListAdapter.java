/*
 * Shows diary entries in an expandable list, one group per month header and one child per entry,
 * over a header list and a map from header to that month's entries that the adapter shares with
 * its owner. Deleting goes through confirmDelete: after confirmation the entry leaves the
 * in-memory list, the view refreshes, the row is deleted from the table chosen by mode and the
 * callback hears the id. Every header must have a list in the map, since month looks each one up.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The diary entries by month, each with a delete button. Mode 0 lists a group's diary (DIARY),
 * mode 1 a student's (DIARY_STUDENTS); a deleted entry is removed from that table.
 */
public class DiaryEntryListAdapter extends BaseExpandableListAdapter {

    /** Told after an entry was deleted, with its id. */
    public interface Callback {
        void onGroupsChanged(long id);
    }

    private final Context context;
    private final Callback callback;
    private final ArrayList<String> headers;
    private final Map<String, ArrayList<DiaryEntry>> entries;
    private final int mode;

    public DiaryEntryListAdapter(Context context, Callback callback, ArrayList<String> headers, Map<String, ArrayList<DiaryEntry>> entries, int mode) {
        this.context = context;
        this.callback = callback;
        this.headers = headers;
        this.entries = entries;
        this.mode = mode;
    }

    private ArrayList<DiaryEntry> month(int groupPosition) {
        return entries.get(headers.get(groupPosition));
    }

    public final void confirmDelete(final int groupPosition, final int childPosition) {
        final DiaryEntry entry = month(groupPosition).get(childPosition);
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            // The list is changed before the database so the view refreshes at once; a month left
            // with no entries keeps its header with zero children.
            month(groupPosition).remove(childPosition);
            notifyDataSetChanged();
            String table = mode == 1 ? "DIARY_STUDENTS" : "DIARY";
            DatabaseHelper.getInstance(context).getDatabase().execSQL("DELETE FROM " + table + " WHERE ID=?", new Object[]{entry.id});
            DatabaseHelper.getInstance(context).setChanged(true);
            AppUtils.showToastResId(context, R.string.Entrada_eliminada_correctamente);
            dialog.dismiss();
            // The callback runs last, after the row is deleted and the dialog closed.
            callback.onGroupsChanged(entry.id);
        };
        // The entry's text fills the confirmation message through the delete_diary format string.
        AppUtils.showConfirm(context, String.format(context.getString(R.string.delete_diary), entry.text), listener);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return month(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, in line with hasStableIds returning false, so they shift when
        // an earlier entry is removed.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.diary_entry_child_layout, parent, false);
        }
        DiaryEntry entry = month(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(R.id.textViewDate)).setText(new DateUtils().formatShortDate(entry.date));
        ((TextView) convertView.findViewById(R.id.entryEditText)).setText(entry.text);
        // The positions are captured when the row is bound; notifyDataSetChanged after a delete
        // rebinds the rows, so the captured positions follow the new order.
        convertView.findViewById(R.id.deleteItem).setOnClickListener(v -> confirmDelete(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return month(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.diary_entry_header_layout, parent, false);
        }
        TextView header = convertView.findViewById(R.id.headertv);
        header.setTypeface(null, Typeface.BOLD);
        header.setText(headers.get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
