/*
 * Creates its number, round photo and name views once, then is reused for different rows: bind
 * fills it from a ColumnInfo and the display extras, and reset empties it. All sizing goes through
 * setSize, which sets table-row layout parameters and matching minimums. The context menu info
 * carries type "1". onMenuItemSelected then acts on the database or the adapter and asks the
 * table's parent fragment to refresh. The menu works only while bind has set data and table.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;
import com.tordador.tablefixheaders.GradesFragment;
import com.tordador.tablefixheaders.TableFixHeaders;
import com.tordador.utilidades.views.CircleImageView;

/**
 * The student cell at the start of a grid row: number, photo and name. Its context menu (tag 1)
 * edits, photographs, exports, hides or deletes the student.
 */
public class HeaderColumnCellView extends LinearLayout {
    /**
     * context, table, adapter, data and row are replaced by each bind; reset returns table,
     * adapter and data to null.
     */
    public Context context;
    public TableFixHeaders table;
    public TableFixHeadersAdapter adapter;
    public ColumnInfo data;
    public int row;
    public final TextView numberView;
    public final CircleImageView photoView;
    public final TextView nameView;

    public HeaderColumnCellView(Context context) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 4 dp converted to pixels for the screen density (8 px at density 2.0), used for the
        // outer padding and the gaps between the three views.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(pad, 0, pad, 0);
        numberView = new TextView(context);
        numberView.setTextColor(Color.WHITE);
        numberView.setPadding(0, 0, pad, 0);
        addView(numberView);
        photoView = new CircleImageView(context);
        // The photo starts as a square of the default width; bind may resize it from
        // STUDENT_PHOTO_SIZE.
        int photo = AppUtils.getDefaultPhotoWidth(context);
        addView(photoView, new LayoutParams(photo, photo));
        nameView = new TextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setPadding(pad, 0, 0, 0);
        nameView.setMaxLines(2);
        // Zero width with weight 1 gives the name all the space the number and the photo leave.
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setTag(1);
    }

    /** Shows the student of row, as the adapter hands it. */
    public void bind(Context context, TableFixHeaders table, ColumnInfo data, TableFixHeadersAdapter adapter, int row, Bundle extras) {
        this.context = context;
        this.table = table;
        this.adapter = adapter;
        this.row = row;
        setData(data);
        // The row is written back into the data object, so later code that reads data.position
        // sees where the student is shown.
        data.position = row;
        // Rows count from 1 on screen: row 0 shows "1".
        numberView.setText(String.valueOf(row + 1));
        // Without extras, or without MAIN_WIDTH in them, the default main cell width is used.
        int width = extras != null ? extras.getInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(context)) : AppUtils.getDefaultMainCellWidth(context);
        // A height of 0 or less in the data means the default student height.
        int height = data.height > 0 ? data.height : AppUtils.getDefaultStudentHeight(context);
        setSize(width, height);
        // Font and photo sizes change only when extras are given; otherwise they keep their
        // previous values, which on a reused view are those of its last row.
        if (extras != null) {
            setFontSize(extras.getInt("FONT_SIZE", AppUtils.getDefaultStudentFontSize(context)));
            setPhotoSize(extras.getInt("STUDENT_PHOTO_SIZE", AppUtils.getDefaultPhotoWidth(context)));
        }
        // A colour of 0 means no custom background, so none is set.
        if (data.color != 0) {
            setBackgroundColor(data.color);
        }
        // The corner cell's view type: 0 photos and names, 1 names only, 2 photos only.
        int viewType = PreferencesStore.getInstance(context).getInt("TIPO_VISUALIZACION", 0);
        // The photo hides for view type 1 or when the extras set HIDE_STUDENT_PHOTO; && binds
        // before ||, so the extras test is a single term of the or.
        photoView.setVisibility(viewType == 1 || extras != null && extras.getBoolean("HIDE_STUDENT_PHOTO") ? GONE : VISIBLE);
        nameView.setVisibility(viewType == 2 ? GONE : VISIBLE);
        // A stored photo path is loaded with a grey placeholder; with no path only the placeholder
        // is shown; with no table the image is left as it was.
        if (table != null && data.photo != null) {
            table.loadImageFromPath(data.photo, photoView, table.buildDefaultImage(Color.GRAY));
        } else if (table != null) {
            photoView.setImageDrawable(table.buildDefaultImage(Color.GRAY));
        }
    }

    /** The name in the order the user chose. */
    public void setStudentName(PreferencesStore prefs, String name, String surname, boolean showHidden) {
        // A null surname is passed on as an empty string.
        String text = AppUtils.formatFullName(prefs, name, surname == null ? "" : surname);
        nameView.setText(text);
    }

    /** Drops the student before the view goes back to the adapter's pool. */
    public void reset() {
        // With data and table null, onMenuItemSelected returns false until the view is bound
        // again.
        data = null;
        table = null;
        adapter = null;
        nameView.setText(null);
        numberView.setText(null);
        photoView.setImageDrawable(null);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public ColumnInfo getData() {
        return data;
    }

    public void setData(ColumnInfo data) {
        this.data = data;
    }

    /** A label instead of a student (the totals row). */
    public void setText(String text) {
        nameView.setText(text);
    }

    public void setWidth(int width) {
        // Keeps the current height, or uses the default student height before any layout params
        // exist.
        setSize(width, getLayoutParams() != null ? getLayoutParams().height : AppUtils.getDefaultStudentHeight(context));
    }

    public void setHeight(int height) {
        setSize(getLayoutParams() != null ? getLayoutParams().width : AppUtils.getDefaultMainCellWidth(context), height);
    }

    public void setSize(int width, int height) {
        // New TableRow params on every call; the minimums keep the view from shrinking below this
        // size.
        setLayoutParams(new TableRow.LayoutParams(width, height));
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    /** Font size in sp. */
    public void setFontSize(int size) {
        // The number and the name share one size so they line up.
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setFontColor(int color) {
        nameView.setTextColor(color);
        numberView.setTextColor(color);
    }

    public void setPhotoSize(int size) {
        photoView.setLayoutParams(new LayoutParams(size, size));
    }

    public void showNumber() {
        numberView.setVisibility(VISIBLE);
    }

    public void hideNumber() {
        numberView.setVisibility(GONE);
    }

    public void showPhoto() {
        photoView.setVisibility(VISIBLE);
    }

    public void hidePhoto() {
        photoView.setVisibility(GONE);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Built fresh for each menu request and marked with type "1" for the code that reads the
        // menu info.
        CellContextMenuInfo info = new CellContextMenuInfo(this);
        info.setType("1");
        return info;
    }

    private void refreshGrid() {
        if (table != null) {
            // Only the parent fragment is refreshed; with no table nothing happens.
            table.refreshParentFragment();
        }
    }

    /** The student's context menu. */
    public boolean onMenuItemSelected(MenuItem item) {
        // A view that is not bound yet, or has been reset, handles no item and returns false.
        if (data == null || table == null) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.stu_edit) {
            editName();
        } else if (id == R.id.stu_photo) {
            GradesFragment fragment = table.getParentFragment();
            // The database changes only inside the callback, after a picture is chosen; the
            // returned url is stored as PHOTO.
            fragment.pickPhotoFromGallery(url -> {
                ContentValues values = new ContentValues();
                values.put("PHOTO", url);
                DatabaseHelper.getInstance(context).getDatabase().update("STUDENT", values, "ID=?", new String[]{String.valueOf(data.id)});
                DatabaseHelper.getInstance(context).setChanged(true);
                refreshGrid();
            });
        } else if (id == R.id.stu_export) {
            ExportDialogFragment.newInstance(nameView.getText().toString(), table.getGroupID(), table.getTermID(),
                    table.getTabID(), (int) data.id).showIn((AppCompatActivity) context);
        } else if (id == R.id.stu_hide) {
            ContentValues values = new ContentValues();
            values.put("HIDDEN", 1);
            // The membership row keyed by studentGroupId in STUDENT_GROUP is marked hidden, not
            // the STUDENT row.
            DatabaseHelper.getInstance(context).getDatabase().update("STUDENT_GROUP", values, "ID=?", new String[]{String.valueOf(data.studentGroupId)});
            DatabaseHelper.getInstance(context).setChanged(true);
            refreshGrid();
        } else if (id == R.id.stu_delete) {
            AppUtils.showConfirm((android.app.Activity) context,
                    String.format(context.getString(R.string.delete_item_dialog_message), nameView.getText()), (dialog, which) -> {
                        // Only the positive button removes the student; the row index goes to the
                        // adapter with the table's current group and term.
                        if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                            adapter.removeStudent(row, table.getGroupID(), table.getTermID());
                            refreshGrid();
                        }
                    });
        } else {
            // Ids not listed above return false, so the caller knows the item was not handled.
            return false;
        }
        return true;
    }

    /** Edits the student's first name and surname; both are needed. */
    private void editName() {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(VERTICAL);
        final EditText name = new EditText(context);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Both fields start from the bound data, not from the formatted label, so the user edits
        // the stored parts.
        name.setText(data.name);
        final EditText surname = new EditText(context);
        surname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        surname.setText(data.surname);
        form.addView(name);
        form.addView(surname);
        new AlertDialog.Builder(context).setTitle(R.string.menu_student_edit).setView(form)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String first = name.getText().toString().trim();
                    String last = surname.getText().toString().trim();
                    // If either field is blank after trimming, a toast is shown and nothing is
                    // saved; the dialog still closes.
                    if (first.isEmpty() || last.isEmpty()) {
                        AppUtils.showToastResId(context, R.string.student_name_required);
                        return;
                    }
                    ContentValues values = new ContentValues();
                    values.put("NAME", first);
                    values.put("SURNAME", last);
                    // Accent-free copies are saved next to the names and must be rewritten with
                    // them to stay in step.
                    values.put("NAME_ASCII", AppUtils.removeAccents(first));
                    values.put("SURNAME_ASCII", AppUtils.removeAccents(last));
                    DatabaseHelper.getInstance(context).getDatabase().update("STUDENT", values, "ID=?", new String[]{String.valueOf(data.id)});
                    DatabaseHelper.getInstance(context).setChanged(true);
                    // nameView is not set here; the grid refresh reloads the new name from the
                    // database.
                    refreshGrid();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
