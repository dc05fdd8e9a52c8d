/*
 * populate must run before the cell is used. It stores the fragment, student and row index that
 * the context menu needs later, then fills the inflated layout from the student and the group's
 * settings Bundle. getContextMenuInfo tags menus opened on this cell with type "1".
 * onMenuItemSelected uses the stored row to find the last date cell in the fragment's dataTable
 * and open that cell's edit dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

/**
 * A student's cell in the attendance grid's first column: number, photo and name. Its context
 * menu works on the student's row.
 */
public class StudentCell extends LinearLayout {
    private AttendanceFragment fragment;
    private AttendanceFragment.StudentInfo data;
    private int row;

    public StudentCell(Context context) {
        super(context);
        // Attaches cell_student_attendance under this layout, so the findViewById calls in
        // populate search inside it.
        LayoutInflater.from(context).inflate(R.layout.cell_student_attendance, this, true);
    }

    /**
     * Shows student as row index, sized and styled by the group's display settings.
     */
    public void populate(Activity activity, AttendanceFragment fragment, AttendanceFragment.StudentInfo student, int index, Bundle settings, int mainWidth) {
        this.fragment = fragment;
        this.data = student;
        this.row = index;
        TextView name = findViewById(R.id.studentName);
        ImageView photo = findViewById(R.id.studentPhoto);
        String label = AppUtils.formatNameWithVisualization(PreferencesStore.getInstance(activity), student.name, student.surname, false);
        // index starts at zero, so row 0 shows as "1. " before the name unless HIDE_NUMBERS is
        // set.
        name.setText(settings.getBoolean("HIDE_NUMBERS", false) ? label : (index + 1) + ". " + label);
        // A missing or zero FONT_SIZE keeps the layout's own text size; other values are applied
        // in sp.
        if (settings.getInt("FONT_SIZE", 0) > 0) {
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getInt("FONT_SIZE", 0));
        }
        // Photo order: hidden by the setting, otherwise the stored path loaded by the fragment,
        // otherwise a black contact icon at the default image size.
        if (settings.getBoolean("HIDE_STUDENT_PHOTO", false)) {
            photo.setVisibility(GONE);
        } else if (!StringUtils2.isEmpty(student.photo)) {
            fragment.loadImageByPath(student.photo, photo);
        } else {
            photo.setImageDrawable(new IconBuilder(activity).icon(AppUtils.getContactIcon()).color(Color.BLACK)
                    .sizePx(getResources().getDimensionPixelSize(R.dimen.default_image_size)));
        }
        setGravity(Gravity.CENTER_VERTICAL);
        // These set minimums only, so the cell may still grow beyond mainWidth and the default
        // student height.
        setMinimumWidth(mainWidth);
        setMinimumHeight(AppUtils.getDefaultStudentHeight(activity));
        setLongClickable(true);
    }

    public AttendanceFragment.StudentInfo getData() {
        return data;
    }

    /**
     * Returns the same object as getData.
     */
    public AttendanceFragment.StudentInfo getItemEstudiante() {
        return data;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        CellContextMenuInfo info = new CellContextMenuInfo(this);
        info.setType("1");
        return info;
    }

    /**
     * The student menu: edit the student's attendance of the last date column.
     */
    public void onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_attendance_student_edit) {
            // The row's last cell is its trailing spacer; the one before it is the last date.
            int col = ((android.widget.TableRow) fragment.dataTable.getChildAt(row)).getChildCount() - 2;
            // A row of 5 children gives col 3. A row holding only the spacer gives -1, and no
            // dialog opens.
            if (col >= 0) {
                fragment.getCellAt(row, col).showEditDialog(row, col);
            }
        }
    }
}
