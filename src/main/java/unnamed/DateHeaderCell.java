/*
 * Renders one attendance date as a header cell with a fixed portrait column width and header
 * height, and lets the user delete that date through a long-press context menu. The constructor
 * only sizes the cell; bind sets its text and can be called again to reuse the cell for another
 * record. Whoever handles the menu calls onMenuItemSelected, which asks the fragment to delete the
 * bound record once the user confirms.
 */
package unnamed;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tordador.cuadernoprofesor.R;

/**
 * A date column's header in the attendance grid: the date and its time. Its context menu deletes
 * the column.
 */
public class DateHeaderCell extends TextView {
    private AttendanceFragment fragment;
    private AttendanceFragment.DateRecord dateRecord;

    public DateHeaderCell(Activity activity, AttendanceFragment fragment, AttendanceFragment.DateRecord dateRecord) {
        super(activity);
        this.fragment = fragment;
        this.dateRecord = dateRecord;
        setGravity(Gravity.CENTER);
        setWidth(getResources().getDimensionPixelSize(R.dimen.celda_columna_ancho_asistencia_portrait));
        setHeight(getResources().getDimensionPixelSize(R.dimen.attendance_header_height));
        setLongClickable(true);
    }

    public void bind(AttendanceFragment fragment, AttendanceFragment.DateRecord dateRecord) {
        this.fragment = fragment;
        this.dateRecord = dateRecord;
        // The time goes on a second line only when the record has one; otherwise the cell shows
        // just the date.
        setText(dateRecord.formattedTime == null ? dateRecord.formattedDate : dateRecord.formattedDate + "\n" + dateRecord.formattedTime);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        CellContextMenuInfo info = new CellContextMenuInfo(this);
        info.setType("0");
        return info;
    }

    /**
     * The date menu: delete the date column, once confirmed.
     */
    public void onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_attendance_delete_date) {
            // The question quotes the cell's current text, so it shows the date and time exactly
            // as bound; the record from the last bind is the one deleted.
            new AlertDialog.Builder(getContext())
                    .setMessage(getContext().getString(R.string.attendance_delete_date_question, getText()))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> fragment.deleteAttendance(dateRecord))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
