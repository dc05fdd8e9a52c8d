/*
 * Fills a single-choice list with one ChoiceItem per ATTENDANCE_LIST_ICON row, read once in
 * ascending TYPE order, and draws each row with the icon for its TYPE to the left of the text.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The attendance kinds to choose one from, each with its icon and description; an item's id is
 * the kind's TYPE.
 */
public class AttendanceChoiceAdapter extends ArrayAdapter<AttendanceBodyCellView.ChoiceItem> {
    /**
     * Indexed by TYPE, so every TYPE in the table must be a valid index into this array, as
     * getView relies on.
     */
    private final AppUtils.AttendanceIcon[] icons;
    private final boolean iconsOnly;

    public AttendanceChoiceAdapter(Context context, boolean iconsOnly) {
        super(context, android.R.layout.simple_list_item_single_choice);
        this.iconsOnly = iconsOnly;
        icons = AppUtils.loadAttendanceIcons(context);
        Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery("SELECT TYPE, DESC FROM ATTENDANCE_LIST_ICON ORDER BY TYPE", null);
        while (c.moveToNext()) {
            add(new AttendanceBodyCellView.ChoiceItem(c.getInt(0), c.getString(1)));
        }
        c.close();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are the TYPE values, which do not change when a row's position changes.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        if (iconsOnly) {
            // Only the text is cleared; the single-choice check mark and the icon still show.
            view.setText("");
        }
        AppUtils.AttendanceIcon icon = icons[getItem(position).id];
        view.setCompoundDrawablesWithIntrinsicBounds(new IconBuilder(getContext()).icon(icon.iconName).color(icon.iconColor).size(24), null, null, null);
        view.setCompoundDrawablePadding(16);
        return view;
    }
}
