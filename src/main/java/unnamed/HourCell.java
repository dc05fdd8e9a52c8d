/*
 * Shows one timetable slot's start and end times as a dark cell sized from the zoom preferences,
 * and lets the user recolour that slot. A long press builds a CellContextMenuInfo that points back
 * to this cell, the activity passes the chosen menu item to handleMenuItem, and a ColorPicker then
 * calls onColorChanged, which writes the colour to the database and asks the activity to redraw
 * the grid.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;
import com.tordador.cuadernoprofesor.horario.HorarioActivity;

/**
 * A row's header in the timetable's hour column: the slot's start and end times. Its context menu
 * (change_color) colours every class of the row.
 */
public class HourCell extends TextView implements ColorPicker.CellEditListener {
    /**
     * Supplies the timetable name id used in the colour update and the grid refresh.
     */
    public final HorarioActivity activity;
    public final String startTime;
    public final String endTime;
    public final int index;

    public HourCell(Context context, HorarioActivity activity, String startTime, String endTime, int index) {
        super(context);
        this.activity = activity;
        this.startTime = startTime;
        this.endTime = endTime;
        this.index = index;
        // The newline stacks the end time under the start time.
        setText(startTime + "\n" + endTime);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        // Runs last, so the cell's first layout already uses the stored zoom size.
        refreshSize();
    }

    /** Takes the sizes the zoom stored. */
    public void refreshSize() {
        PreferencesStore prefs = PreferencesStore.getInstance(getContext());
        // If either preference is missing, the dimension resource is used instead, truncated to
        // whole pixels.
        int width = prefs.getInt("HORARIO_ROW_W", (int) getResources().getDimension(R.dimen.row_header_default_width));
        int height = prefs.getInt("HORARIO_ROW_H", (int) getResources().getDimension(R.dimen.row_default_height));
        setLayoutParams(new TableRow.LayoutParams(width, height));
        requestLayout();
    }

    /** Type "4" is an hour cell; the activity hands the menu's items back to hourCell. */
    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        CellContextMenuInfo info = new CellContextMenuInfo(this);
        info.setType("4");
        info.hourCell = this;
        return info;
    }

    public boolean handleMenuItem(MenuItem item) {
        // Any other item returns false and is left unhandled here.
        if (item.getItemId() == R.id.menu_change_color) {
            ColorPicker.create(this).show(getContext());
            return true;
        }
        return false;
    }

    /** Every class of this row in the timetable shown takes the colour picked. */
    @Override
    public void onColorChanged(ColorPicker picker) {
        ContentValues values = new ContentValues();
        values.put("COLOR", picker.getColor());
        // Rows match on the exact start and end strings this cell was built with and on the id of
        // the timetable shown, so the same slot in other timetables keeps its colour.
        DatabaseHelper.getInstance(getContext()).getDatabase().update("HORARIO", values,
                "HORA_INICIO=? AND HORA_FIN=? AND HORARIONOMBREID=?",
                new String[]{startTime, endTime, String.valueOf(activity.getNameId())});
        // Flags the database as modified after the write.
        DatabaseHelper.getInstance(getContext()).setChanged(true);
        activity.refreshGrid();
    }
}
