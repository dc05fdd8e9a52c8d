/*
 * Runs two dialogs in turn: the first lists the icons in ICONS, and picking one opens a second
 * that draws that icon in each colour of COLORS. Picking a colour writes both to the
 * ATTENDANCE_LIST_ICON row of that TYPE and then calls the listener. Cancelling either dialog
 * saves nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

/**
 * Changes the icon and colour of one attendance kind (ATTENDANCE_LIST_ICON) and tells its
 * listener to reload the icons.
 */
public class AttendanceIconEditor {

    /**
     * Called after each save so the caller can reread the icons from the table.
     */
    public interface ReloadListener {
        void reloadIcons();
    }

    /** The icons offered for an attendance kind. */
    static final String[] ICONS = {"gmd_check", "gmd_clear", "gmd_access_time", "gmd_directions_run",
            "gmd_local_hospital", "gmd_flight", "gmd_star", "gmd_mood_bad"};
    /** The colours offered for an attendance kind. */
    static final int[] COLORS = {Color.GREEN, Color.RED, Color.rgb(255, 153, 9), Color.BLUE, Color.BLACK};

    private final Activity activity;
    private final ReloadListener listener;

    public AttendanceIconEditor(Activity activity, ReloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Asks for the icon, then for its colour, and saves them for the kind of type.
     */
    public void edit(int type) {
        // Each IconBuilder sits at the same index as its name in ICONS, so the chosen position i
        // maps straight back to ICONS[i].
        IconGridChoice icons = new IconGridChoice(ICONS.length);
        for (int i = 0; i < ICONS.length; i++) {
            icons.drawables[i] = new IconBuilder(activity).icon(ICONS[i]).color(Color.DKGRAY).size(32);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.attendance_choose_icon)
                .setAdapter(icons.adapter(activity), (d, i) -> chooseColor(type, ICONS[i]))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void chooseColor(int type, String icon) {
        IconGridChoice colors = new IconGridChoice(COLORS.length);
        for (int i = 0; i < COLORS.length; i++) {
            // Every choice shows the icon already picked, so the user sees how it will look in
            // each colour.
            colors.drawables[i] = new IconBuilder(activity).icon(icon).color(COLORS[i]).size(32);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.attendance_choose_color)
                .setAdapter(colors.adapter(activity), (d, i) -> save(type, icon, COLORS[i]))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    void save(int type, String icon, int color) {
        ContentValues values = new ContentValues();
        values.put("ICON", icon);
        values.put("ICON_COLOR", color);
        // The update matches by TYPE; if no row has that TYPE nothing changes, but the listener is
        // still called.
        DatabaseHelper.getInstance(activity).getDatabase().update("ATTENDANCE_LIST_ICON", values, "TYPE=?", new String[]{String.valueOf(type)});
        listener.reloadIcons();
    }

    /** A list of icons to choose one from. */
    private static class IconGridChoice {
        final IconBuilder[] drawables;

        /**
         * drawables starts with n empty slots, and the caller must fill each one before adapter is
         * shown.
         */
        IconGridChoice(int n) {
            drawables = new IconBuilder[n];
        }

        android.widget.ListAdapter adapter(Activity activity) {
            return new android.widget.ArrayAdapter<IconBuilder>(activity, android.R.layout.simple_list_item_1, drawables) {
                @Override
                public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                    android.widget.TextView view = (android.widget.TextView) super.getView(position, convertView, parent);
                    // ArrayAdapter would show each IconBuilder's toString(), so the text is
                    // blanked and only the drawable shows.
                    view.setText("");
                    view.setCompoundDrawablesWithIntrinsicBounds(drawables[position], null, null, null);
                    return view;
                }
            };
        }
    }
}
