/*
 * Shows and edits an attendance grid for one group and term, built from four TableLayouts: a
 * corner header, a row of date headers, a column of student cells and a body of attendance cells.
 * Every rebuild goes through setTermAndGroup, whose LoadDataTask runs loadData to read the
 * GROUP_TERM display settings and then, on the UI thread, clears the tables and has populateTable
 * refill them from ATTENDANCE_LIST. saveAttendance appends a date column in place and inserts one
 * row per listed student. Deletions, saved edits, sorting, icon changes and filter changes store
 * their change and call reload. The date filter is kept in preferences and read back by
 * refreshFilterLabels.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.tordador.cuadernoprofesor.activities.ListaAsistenciaActivity;
import com.tordador.tablefixheaders.gallery.GalleryActivity;
import com.chinalwb.are.R;
import com.github.clans.fab.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AppUtils.AttendanceIcon;

/**
 * Implements DateFilterListener so the filter dialog reports back through onDateFilterChanged, and
 * ReloadListener so the icon editor can call reloadIcons. The grid's column positions depend on
 * each header row and data row ending in a spacer: date headers and attendance cells are inserted
 * just before the last child, so the spacer stays at the end.
 */
public class AttendanceFragment extends Fragment implements DateFilterDialog.DateFilterListener, AttendanceIconEditor.ReloadListener {

    TableLayout dataTable;   //contiene las celdas
    /**
     * Holds a single TableRow, always reached as child 0, for the date headers; its tag 2 lets
     * onCreateContextMenu choose the date menu.
     */
    TableLayout rowHeaderTable;   //B contiene cabeceras de fila (dia)
    /**
     * Tag 3; each of its rows holds one StudentCell at child 0, which saveAttendance and
     * populateTable read back by row index.
     */
    TableLayout columnTable; //C  contiene cabeceras de columna (nombres de alumnos)
    TableLayout headerTable; //A contiene la cabecera

    /**
     * Both start null, but refreshFilterLabels, run from setupTables and onDateFilterChanged,
     * replaces each with a Calendar, set to the current time when no stored date parses.
     */
    Calendar filterStartDate = null;
    Calendar filterEndDate = null;
    boolean todayChecked = false; // indica si se desactivo la fecha final y se habilito el "hasta Hoy"
    boolean dateFilterEnabled = false;
    /**
     * In refreshFilterLabels, 1 is the last 30 days, 2 the last 7 days and 4 the first of the
     * month up to now; with 3 the stored dates are used, the end moved to now when todayChecked is
     * set. The preference default is 4.
     */
    int dateFilterType = 1;
    /**
     * 0 means unset: onCreate then takes the id from preferences, and onSaveInstanceState stores
     * the ids only when both are above 0.
     */
    int termId=0;
    int groupId=0;
    /**
     * imageLoader caches by resource id and imageWorker loads by file path; both are created in
     * onCreate, and the load helpers below skip their work while the one they need is null.
     */
    ImageCache imageLoader = null;
    ImageLoader imageWorker;
    Calendar selectedDate;
    /**
     * Passed to the corner HeaderCell and to every StudentCell; loadData sets it from
     * MAIN_CELL_WIDTH, or the app default, before the tables are rebuilt.
     */
    int mainWidth;

    private int dateColumnIndex = -1; // indice de la ultima columna de fechas (-1 si no hay)
    /**
     * Row of the entry being placed while populateTable walks one date's entries; reset to -1 at
     * each new date column and raised by one per cursor row.
     */
    int studentRowIndex = -1;
    /**
     * Bundle from loadDisplaySettings shared by every StudentCell built in one load; populateTable
     * overwrites its HEIGHT key just before each student cell is populated, so each cell reads its
     * own student's height.
     */
    Bundle savedSettings;
    /**
     * Loaded in onCreate and again in reloadIcons; getIconItem indexes it directly.
     */
    private AttendanceIcon[] iconItems;
    private FabMenu fabMenu = null;
    /**
     * Student search text from the arguments or saved state, turned into an SQL condition by
     * AppUtils.buildStudentFilter; null when none was given.
     */
    String filter =null;
    /**
     * Set in onAttach from the host activity, which must implement PremiumInterface; passed to the
     * paywall calls.
     */
    PremiumInterface premiumListener;

    private ActivityResultLauncher<Intent> listLauncher;
    /**
     * The launcher is registered in the constructor because registerForActivityResult has to be
     * called before the fragment is created. A RESULT_OK from the attendance list screen asks the
     * host activity to show plan prices.
     */
    public AttendanceFragment() {
        listLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                ((PremiumInterface) getActivity()).onShowPlanPrices();
            }
        });
    }

    /**
     * Caches the two views of a grid icon row in the row's tag, so IconAdapter looks them up once
     * per inflated view instead of on every getView.
     */
    public static class ViewHolder {
        TextView labelView;
        IconicsImageView iconView;
    }

    /**
     * Filled by fillStudent from the SID, NAME, SURNAME, PHOTO, ICON1, ICON2, HEIGHT and
     * LOCK_HEIGHT columns; lockHeight is true when the stored value is above 0.
     */
    public static class StudentInfo {
        long id;
        String name;
        String surname;
        String photo;
        String icon1;
        String icon2;
        int height;
        boolean lockHeight;
    }

    /**
     * One attendance cell: the ATTENDANCE_LIST row id (0 until set), its type and comment, and
     * links to its student and to the column's DateRecord, which every entry of that column
     * shares.
     */
    public static class AttendanceEntry {
        long id=0;
        int type;
        String comment;
        StudentInfo student;
        DateRecord dateRecord;
    }

    /**
     * Date of one column with its display strings; formattedTime null marks a stored date that had
     * no time part.
     */
    public static class DateRecord {
        Date date;
        long attendanceTime;
        String formattedDate;
        String formattedTime;

        /**
         * hasTime false leaves formattedTime null. deleteAttendance then matches the date without
         * a time part.
         */
        void setDate(Date date, boolean hasTime, long attendanceTime){
            DateUtils u = new DateUtils();
            this.date=date;
            this.formattedDate = u.formatLongDate(date);
            this.attendanceTime = attendanceTime;
            this.formattedTime = hasTime ?u.formatTime(date): null;
        }
    }

    /**
     * Called by the icon editor after icons change. The array is reloaded first, so getIconItem
     * returns the new icons once reload rebuilds the grid.
     */
    @Override
    public void reloadIcons(){
        iconItems = null;
        iconItems = AppUtils.loadAttendanceIcons(getActivity());
        reload();
    }

    /**
     * Agrega  una asistencia  a la fecha indicada
     */
    public boolean saveAttendance(Calendar date, String comment, int type) {
        // Returns false and changes nothing when hasAttendanceForDate reports an existing day for
        // this group and term; otherwise the grid is extended in place, without a reload, and true
        // is returned.
        DateUtils dateUtils = new DateUtils();
        if (AppUtils.hasAttendanceForDate(getActivity(), date, groupId, termId))
            return false;  // retorna false si ya existe un dia de asistencia con la hora indicada

        ContentValues values = new ContentValues();

        DateRecord dateRecord = null;
        // With no student rows there is nothing to record, so no header is added and
        // dateColumnIndex stays as it was.
        if (columnTable.getChildCount() > 0) {
            dateColumnIndex++;  /* Incrementa la cuenta de columnas de fechas */
            dateRecord = new DateRecord();
            dateRecord.setDate(date.getTime(), true, 0);
            DateHeaderCell dateCell = newDateHeader();
            dateCell.bind(this, dateRecord);
            registerForContextMenu(dateCell);
            TableRow rowHeader = (TableRow) rowHeaderTable.getChildAt(0); // obtiene la primera fila de la cabecera
            // The header row ends with the spacer from addHeaderSpacer, so the new date goes just
            // before it: with [d0, d1, spacer] idx is 2 and the row becomes [d0, d1, new, spacer].
            // An empty row gives -1, clamped to 0.
            int idx = rowHeader.getChildCount() - 1;
            if (idx < 0) idx = 0;
            rowHeader.addView(dateCell, idx);
        }

        int row;
                                            /* Agrega a cada estudiante  una asistencia  a la fecha indicada*/
        for (int i = 0; i < columnTable.getChildCount(); i++) {

            row = i;
            StudentCell sc = (StudentCell) ((TableRow) columnTable.getChildAt(i)).getChildAt(0);
            StudentInfo student = sc.getData();
            registerForContextMenu(sc);

            // One ContentValues is reused for every student, so it is cleared first to drop the
            // previous student's values.
            values.clear();
            long studentId = student.id;
            // Stored with its time part, which matches the format deleteAttendance builds for this
            // header, since setDate was given hasTime true and formattedTime is set.
            String sqlDate = dateUtils.formatDateOptionalTime(date.getTime(), true);
            long idRecord = 0;

            values.put("STUDENTID", studentId);
            values.put("TERMID", termId);
            values.put("GROUPID", groupId);
            values.put("DATE", sqlDate);
            values.put("TYPE", type);
            values.put("COMENTARIO", comment);

            DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());
            // The id returned by insertRow becomes the entry's id, so the cell refers to its own
            // stored row.
            idRecord = dbh.insertRow("ATTENDANCE_LIST", values);

            AttendanceEntry assistRecord = new AttendanceEntry();
            assistRecord.id = idRecord;
            assistRecord.comment = comment;
            assistRecord.type = type;
            assistRecord.student = student;
            assistRecord.dateRecord = dateRecord;
            AttendanceBodyCellView ac = newAttendanceCell();
            // Bound with this student's row and the new column index, the same coordinates
            // getCellAt uses.
            ac.bind(this, assistRecord, row, dateColumnIndex);

            // populateTable adds a data row next to each student row; this covers a student row
            // that has no matching data row yet.
            if (dataTable.getChildAt(row) == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                TableRow dataRow = (TableRow) inflater.inflate(R.layout.table_row, null);
                dataTable.addView(dataRow);
            }
            TableRow dataRow = (TableRow) dataTable.getChildAt(row);
            // Same placement as the header: just before the row's trailing spacer, so the cell
            // sits under the new date.
            int idx = dataRow.getChildCount() - 1;
            if (idx < 0) idx = 0;
            dataRow.addView(ac, idx);
        }

        return true;
    }

    /**
     * A new dialog is built on each call, which also resets selectedDate to the current time.
     */
    private void showAttendanceDialog() {
        new AttendanceDialog(getActivity()).showDialog();
    }

    /**
     * Dialog for a new attendance date. The icon grid picks the type, the date and time labels
     * open pickers that write into the fragment's selectedDate, and the positive button passes
     * that date, the comment and the type to saveAttendance.
     */
    private class AttendanceDialog implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, GalleryActivity.IconResultListener {
        private final androidx.appcompat.app.AlertDialog dialog;
        private final TextView timeView;
        private final TextView dateView;
        private final ImageButton iconButton;
        /**
         * Type 0 is preselected, matching the icon shown on iconButton until a grid item is
         * tapped.
         */
        int selectedType = 0;

        public AttendanceDialog(final Context context) {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_asistencia, null);
            GridView grid = dialogView.findViewById(R.id.gridIcons);
            ArrayList<AttendanceIcon> items = loadIcons();
            final IconAdapter adapter = new IconAdapter(context, R.layout.asistencia_icon_item, items);
            grid.setAdapter(adapter);
            // Tapping an icon sets the type and shows that icon, in its stored color, on
            // iconButton.
            grid.setOnItemClickListener((adapterView, view, i, l) -> {
                selectedType = ((AttendanceIcon) adapter.getItem(i)).type;

                AttendanceDialog.this.iconButton.setImageDrawable(new IconBuilder(context, ((AttendanceIcon) adapter.getItem(i)).iconName).color(( ((AttendanceIcon) adapter.getItem(i)).iconColor )));
            });
            dateView = (TextView) dialogView.findViewById(R.id.textViewFechaAsis);
            timeView = (TextView) dialogView.findViewById(R.id.textViewHoraAsis);
            // Reset to now for each dialog. The pickers change only the fields they set, so
            // picking a date keeps the hour and minute, and picking a time keeps the day.
            selectedDate = Calendar.getInstance();

            iconButton = (ImageButton) dialogView.findViewById(R.id.btnIcon);
            iconButton.setImageDrawable(AppUtils.getAttendanceIcon(context, 0));

            DateUtils u = new DateUtils();
            dateView.setText(u.formatDateFromParts(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE)));
            timeView.setText(u.formatTimeOfDay(selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE)));

            dateView.setOnClickListener(v -> {
                DatePickerDialog dp = DatePickerDialog.newInstance(
                        AttendanceDialog.this,
                        selectedDate.get(Calendar.YEAR),
                        selectedDate.get(Calendar.MONTH),
                        selectedDate.get(Calendar.DAY_OF_MONTH)
                );
                dp.show(getFragmentManager(), "datePicker");
            });

            timeView.setOnClickListener(v -> {
                // The final true asks for a 24-hour picker; it opens on the current hour and
                // minute of selectedDate.
                TimePickerDialog tp = TimePickerDialog.newInstance(AttendanceDialog.this,
                        selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE), true);
                tp.show(getFragmentManager(), "timePicker");
            });


            // Reads the comment when the button is pressed and saves with whatever selectedDate
            // and selectedType hold at that moment.
            DialogInterface.OnClickListener posListener = (dialog, which) -> {
                EditText editTextAsistComent = dialogView.findViewById(R.id.editTextAsisComent);
                saveAttendance(selectedDate, editTextAsistComent.getText().toString(), selectedType);
            };

            dialog = AppUtils.buildDialogWithListener(context, dialogView, posListener, R.string.btn_add_attendance);


        }

        /**
         * Reads every row of ATTENDANCE_LIST_ICON in TYPE order and builds a colored drawable for
         * each; that order is the order of the grid.
         */
        private ArrayList<AttendanceIcon> loadIcons() {
            ArrayList<AttendanceIcon> iconItems = new ArrayList<>();
            DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());
            Cursor c = dbh.query("SELECT ICON, TYPE, ICON_COLOR FROM ATTENDANCE_LIST_ICON ORDER BY TYPE");
            if (c.moveToFirst()) {
                do {
                    try {
                        AttendanceIcon item = new AttendanceIcon();
                        item.iconName = c.getString(c.getColumnIndex("ICON"));
                        item.iconColor = c.getInt(c.getColumnIndex("ICON_COLOR"));
                        item.type =c.getInt(c.getColumnIndex("TYPE"));
                        item.iconDrawable = new IconBuilder(getActivity()).color(item.iconColor).icon(item.iconName);
                        iconItems.add(item);
                    } catch (OutOfMemoryError e) {
                        AppUtils.showOutOfMemoryError(getActivity(), e);
                        c.close();
                    }
                } while (c.moveToNext());
            }
            c.close();
            return iconItems;
        }

        void showDialog() {
            dialog.show();

        }

        /**
         * The picker was opened with Calendar.MONTH, so monthOfYear comes back in the same
         * zero-based form and goes to set unchanged; hour and minute are left as they were.
         */
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            DateUtils u = new DateUtils();
            dateView.setText(u.formatDateFromParts( year, monthOfYear, dayOfMonth) );
            selectedDate.set(year, monthOfYear, dayOfMonth);
        }

        /**
         * The seconds argument is ignored; only the hour and minute of selectedDate change.
         */
        @Override
        public void onTimeSet(TimePickerDialog timePickerDialog, int hourOfDay, int minute, int second) {
            DateUtils u = new DateUtils();
            String horaMin = u.formatTimeOfDay(hourOfDay, minute);
            timeView.setText(horaMin);
            selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            selectedDate.set(Calendar.MINUTE, minute);
        }

        /**
         * Shows each AttendanceIcon as its prebuilt drawable, with the label hidden.
         */
        public class IconAdapter extends ArrayAdapter {
            IconAdapter(Context mContext, int layoutResourceId, ArrayList<AttendanceIcon> data) {
                super(mContext, layoutResourceId, data);
                this.layoutResourceId = layoutResourceId;
                this.context = mContext;
                this.data = data;
            }

            int layoutResourceId;
            private Context context;
            private ArrayList<AttendanceIcon> data = new ArrayList<>();

            /**
             * Inflates and tags a row only when no view is recycled; a recycled row reuses the
             * ViewHolder stored in its tag.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ViewHolder holder = null;

                if (row == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    row = inflater.inflate(layoutResourceId, parent, false);
                    holder = new ViewHolder();
                    holder.iconView = (IconicsImageView) row.findViewById(R.id.imageButtonIcon);
                    holder.labelView = (TextView) row.findViewById(R.id.textViewIconLabel);

                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                AttendanceIcon item = data.get(position);
                holder.labelView.setVisibility(View.GONE);
                if (!StringUtils2.isEmpty(item.iconName))
                    holder.iconView.setImageDrawable(item.iconDrawable);
                return row;
            }
        }

        /**
         * A non-empty file name replaces the button icon; itemId is passed as the icon color and
         * the size comes from the avatar dimension converted with pixelsToDp.
         */
        @Override
        public void onResult(String fileName, int itemId, int type, Bundle data) {
            if (!StringUtils2.isEmpty(fileName)) {
                iconButton.setImageDrawable(new IconBuilder(getActivity())
                        .icon(fileName).color(itemId).sizeDp(AppUtils.pixelsToDp(getActivity(), R.dimen.avatar_image_size)));
            }
        }
    }

    /**
     * Appends the spacer that ends each data row, at the default student height. With shading on,
     * rows where row + 1 is even turn grey: row 0 gives 1 and stays plain, row 1 gives 2 and is
     * grey, so every second row is shaded.
     */
    private final void addAlternatingCell(TableRow parent, int row, boolean use_color_by_row) {
        int width = getResources().getDimensionPixelSize(R.dimen.cell_attendance_width_lock_width);
        int height = AppUtils.getDefaultStudentHeight(getActivity());
        SpacerView v = new SpacerView(getActivity(), width, height);

        int color = getResources().getColor(R.color.md_grey_200);
        if ((row + 1) % 2 == 0 && use_color_by_row) {
            v.setBackgroundColor(color);
        }

        parent.addView(v);
    }

    /**
     * Ends the date header row with a spacer as wide as the data rows' spacer, at header height
     * and in the theme accent color, so both kinds of row end in a cell of equal width.
     */
    private final void addHeaderSpacer(final TableRow parent) {
        int width = getResources().getDimensionPixelSize(R.dimen.cell_attendance_width_lock_width);
        int height = getResources().getDimensionPixelSize(R.dimen.attendance_header_height);
        SpacerView v = new SpacerView(getActivity(), width, height);
        v.setBackgroundColor(AppUtils.getThemeColor(getActivity(), R.attr.colorAccent));

        parent.addView(v);
    }


    /**
     * Removes that date for every student of this group and term in one statement, matching the
     * DATE text exactly, then rebuilds the grid from the database.
     */
    public void deleteAttendance(AttendanceFragment.DateRecord selectedDate) {

        DateUtils u = new DateUtils();
        String str_date;

        // A missing time selects the date-only format. Any time, "00:00" too, uses the
        // date-with-time format, so the string matches the one saveAttendance stored.
        if (selectedDate.formattedTime == null) {
            str_date = u.formatDateOptionalTime(selectedDate.date, false);
        } else {
            str_date = u.formatDateOptionalTime(selectedDate.date, true);
        }

        String sql = "DELETE FROM ATTENDANCE_LIST " +
                "WHERE TERMID=" + termId + " AND GROUPID=" + groupId + " " +
                " AND DATE='" + str_date + "' ";

        DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());
        dbh.executeWriteSql(sql);

        reload();
    }


    /**
     * Lists the attendance types in an AttendanceEditAdapter; on OK the grid reloads only when
     * saveChanges returns true. An error while building the dialog shows a toast and is logged
     * rather than thrown.
     */
    private void showEditDialogView() {
        try {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            int listResourceId = android.R.id.list;
            View dialogRoot = inflater.inflate(R.layout.dialog_attendance_edit, null);
            ListView list = (ListView) dialogRoot.findViewById(listResourceId);
            list.setChoiceMode(ListView.CHOICE_MODE_NONE);
            final AttendanceEditAdapter adapter = new AttendanceEditAdapter(getActivity(), this, true);
            list.setAdapter(adapter);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setView(dialogRoot);
            builder.setTitle(R.string.title_edit_dialog_asistencia);

            builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                boolean save = adapter.saveChanges();
                if (save)
                    reload();
            });

            builder.create().show();

        } catch (Exception e) {
            AppUtils.showToastResId(getActivity(), R.string.DB_query_error_manually);
            AppUtils.logError(Log.ERROR, "AsistenciaFragment.dialogEditAsistencia() abriendo dialogo", e);
        }
    }


    /**
     * Returns an empty Bundle when no GROUP_TERM row exists for the pair, so callers get the
     * defaults they pass to getInt. Otherwise the flag columns become booleans, any value above 0
     * being true, and the sizes are copied as ints; HIDE_PHOTOS is stored under
     * HIDE_STUDENT_PHOTO.
     */
    private Bundle loadDisplaySettings() {
        Bundle res = new Bundle();
        String sql = "SELECT * FROM GROUP_TERM " +
                "WHERE TERMID=" + termId + " AND GROUPID=" + groupId;
        DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());

        Cursor c = dbh.query(sql);
        if (c.moveToFirst()) {
            res.putBoolean("HIDE_NUMBERS", c.getInt(c.getColumnIndex("HIDE_NUMBERS")) > 0);
            res.putBoolean("HIDE_STUDENT_PHOTO", c.getInt(c.getColumnIndex("HIDE_PHOTOS")) > 0);
            res.putInt("MAIN_WIDTH", c.getInt(c.getColumnIndex("MAIN_CELL_WIDTH")));
            res.putInt("STUDENT_PHOTO_SIZE", c.getInt(c.getColumnIndex("PHOTO_WIDTH")));
            res.putInt("FONT_SIZE", c.getInt(c.getColumnIndex("STUDENT_FONT_SIZE")));
            res.putInt("STUDENT_ROW_HEIGHT", c.getInt(c.getColumnIndex("STUDENT_HEIGHT")));
        }

        c.close();
        return res;
    }

    private AttendanceBodyCellView newAttendanceCell() {
        return new AttendanceBodyCellView(this);
    }

    /**
     * x selects the data row and y the child in it. A missing row or child gives null, and a child
     * that is not an attendance cell, such as the trailing spacer, fails the cast; that exception
     * is caught and null returned.
     */
    public AttendanceBodyCellView getCellAt(int x, int y) {
        if (dataTable == null) return null;
        AttendanceBodyCellView cell = null;
        try {

            TableRow dataRow = (TableRow) dataTable.getChildAt(x);
            if (dataRow != null)
                cell = (AttendanceBodyCellView) dataRow.getChildAt(y);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cell;
    }


    private StudentCell newStudentCell() {
        return new StudentCell(getActivity());
    }

    private DateHeaderCell newDateHeader() {
        return new DateHeaderCell(getActivity(), this, null);
    }

    /**
     * Widens the int id for callers that take a long.
     */
    public long getGroupIdLong() {
        return (long) groupId;
    }

    /**
     * Indexes the array from AppUtils.loadAttendanceIcons directly, so a position outside it
     * throws ArrayIndexOutOfBoundsException.
     */
    public AttendanceIcon getIconItem(int position) {
        return iconItems[position];
    }

    /**
     * Read from AppSettings on each call; shouldShowPaywall compares the date count with it.
     */
    public long getMaxColumns() {
        return AppSettings.getInstance().getLong("max_columns_attendance");
    }

    /**
     * Counts distinct DATE strings among this group and term's entries for students in the group,
     * with no date filter applied. DATE is compared as text, so two entries on one day stored with
     * different times count as two.
     */
    private int countAttendanceDates() {

        String sqlCountDates = "SELECT DISTINCT DATE   FROM STUDENT_GROUP SG, STUDENT S, ATTENDANCE_LIST AL " +
                "WHERE SG.GROUPID=" + groupId + " AND SG.TERMID=" + termId +
                " AND SG.STUDENTID=S.ID AND AL.GROUPID=SG.GROUPID AND AL.TERMID=SG.TERMID" +
                " AND SG.STUDENTID=AL.STUDENTID ";

        DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());
        Cursor c = dbh.query(sqlCountDates);
        c.moveToFirst();
        int count = c.getCount();
        c.close();

        Logger.e("getNumAttendanceColumns = " + count);
        return count;
    }

    /**
     * One data row per student shown; 0 before setupTables has run.
     */
    public int getRowCount() {
        if (dataTable == null) return 0;
        return dataTable.getChildCount();
    }

    /**
     * Inflated without a parent; the caller adds it to dataTable.
     */
    private TableRow newDataRow() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        return (TableRow) inflater.inflate(R.layout.table_row, null);
    }

    public long getTermIdLong() {
        return (long) termId;
    }
    /**
     * Builds the four-part table: headerTable comes from the layout, while the date row, student
     * column and body tables are made here and wrapped in scroll views. Tags 1 to 4 mark the
     * tables, and onCreateContextMenu reads tags 2 and 3 from a cell's grandparent. This has to
     * run before any load, since loadData's rebuild uses these fields.
     */
    private void setupTables(View rootView) {

        // Margin, expressed as DIP
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimensionPixelSize(R.dimen.calficacion_margen_lados), getResources().getDisplayMetrics());

        headerTable = (TableLayout) rootView.findViewById(R.id.tableHeader);
        headerTable.setTag(1);

        ViewGroup.LayoutParams headerLayoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        rowHeaderTable = new TableLayout(getActivity());
        rowHeaderTable.setLayoutParams(headerLayoutParams);
        rowHeaderTable.setTag(2);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The date header table holds exactly this one row; every other method reaches it as child
        // 0.
        TableRow row = (TableRow) inflater.inflate(R.layout.table_row_header, null);
        rowHeaderTable.addView(row);

        LinearLayout tableHeaderRowCont = (LinearLayout) rootView.findViewById(R.id.headerTableContainer);
        // adds the fixed header to the parent
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SyncHorizontalScrollView scRowHeader = new SyncHorizontalScrollView(getActivity());
        scRowHeader.setLayoutParams(layoutParams);
        scRowHeader.setHorizontalFadingEdgeEnabled(true);
        scRowHeader.setFadingEdgeLength(margin);
        View v = scRowHeader;
        scRowHeader.addView(rowHeaderTable);
        tableHeaderRowCont.addView(v);


        // layou params for the static first column
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        columnTable = new TableLayout(getActivity());
        columnTable.setLayoutParams(layoutParams);
        columnTable.setTag(3);
        LinearLayout contentTableLeft = (LinearLayout) rootView.findViewById(R.id.tabContPrimeraColumna);
        // adds struct to parent
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SyncVerticalScrollView scColumn = new SyncVerticalScrollView(getActivity());
        scColumn.setLayoutParams(layoutParams);
        scColumn.setVerticalFadingEdgeEnabled(true);
        scColumn.setFadingEdgeLength(margin);
        View v_c = scColumn;
        scColumn.addView(columnTable);
        contentTableLeft.addView(v_c);


        //  layout synk a la derecha de la scrollcolumna
        ScrollContainerLayout sync = new ScrollContainerLayout(getActivity());
        sync.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentTableLeft.addView(sync);


        // User-defined class to implement scrollview
        BodyVerticalScrollView scHeader = new BodyVerticalScrollView(getActivity());
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scHeader.setVerticalFadingEdgeEnabled(true);
        scHeader.setLayoutParams(layoutParams);
        scHeader.setFadingEdgeLength(margin);
        sync.addView(scHeader);

        // The body scrolls horizontally inside a vertical scroller, so it can move on both axes.
        BodyHorizontalScrollView scData = new BodyHorizontalScrollView(getActivity());
        scData.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scData.setFadingEdgeLength(margin);
        scData.setHorizontalFadingEdgeEnabled(true);
        scHeader.addView(scData);

        // adds data table to the parent
        dataTable = new TableLayout(getActivity());
        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataTable.setLayoutParams(layoutParams);
        dataTable.setStretchAllColumns(true);
        dataTable.setTag(4);
        scData.addView(dataTable);

        // adds scroll views in a synchronized way
        scRowHeader.setScrollBrother(scData);
        // Each header scroller is paired with the body scroller of its axis: the date row with the
        // horizontal body just above, and here the student column with the vertical body, paired
        // back on the next line.
        scColumn.setScrollBrother(scHeader);
       
        scHeader.setScrollBrother(scColumn);

        // The outer container is given the date row and student column scrollers too.
        sync.setMyHorizontalScrollViewB(scRowHeader);
        sync.setMyScrollViewC(scColumn);

        scHeader.setBackgroundColor(Color.BLACK);
        scColumn.setBackgroundColor(Color.BLACK);
        scRowHeader.setBackgroundColor(Color.BLACK);
        scData.setBackgroundColor(Color.BLACK);

        // Reads the stored filter so the labels and filter fields are set before the first load.
        refreshFilterLabels(rootView);

    }

    /**
     * Premium users never see it. Otherwise the count of distinct stored dates must exceed the
     * limit: with a limit of 10, 10 dates still open the add dialog, and 11 show the paywall.
     */
    public     boolean shouldShowPaywall() {
        if( AppUtils.isPremium(requireContext())) return false;

        boolean  showPaywall = false;
        int count = countAttendanceDates();

        if (count > getMaxColumns()) {
            showPaywall = true;
        }
        return showPaywall;
    }


    /**
     * Runs on the LoadDataTask background thread. Only the settings query happens here; the table
     * rebuild is posted to the UI thread, since views may only be changed there. An
     * IllegalStateException in the first part is printed and loading goes on; other errors are
     * logged and end the load.
     */
    private void loadData() {
        try {
            savedSettings = loadDisplaySettings();
            if (savedSettings == null) {
                mainWidth = AppUtils.getDefaultMainCellWidth(getActivity());
            } else {
                // With no GROUP_TERM row the bundle has no MAIN_WIDTH, so the app default is used.
                mainWidth = savedSettings.getInt("MAIN_WIDTH", AppUtils.getDefaultMainCellWidth(getActivity()));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            AppUtils.logError(Log.ERROR, "Error tarea asíncrona AsistenciaFragment.loadData() Parte 1", e);
            return;
        }
        // The fragment may have lost its activity while the query ran; then there is nothing to
        // post to.
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The spinners are refilled on every load so they show the current group and
                    // term.
                    setupSpinners(getView());
                    // Stops before touching the tables if the fragment is leaving.
                    if (isRemoving() || isDetached()) return;

                    headerTable.removeAllViews();

                    HeaderCell cellHeader = new HeaderCell(getActivity(),
                            getString(R.string.label_attendance).toUpperCase(Locale.getDefault()), mainWidth);
                    headerTable.addView(cellHeader);

                    ((TableRow) rowHeaderTable.getChildAt(0)).removeAllViews();

                    // Each row is emptied before the rows are removed, so no cell stays attached
                    // to a discarded row.
                    for (int row = 0; row < columnTable.getChildCount(); row++) {
                        ((TableRow) columnTable.getChildAt(row)).removeAllViews();
                    }

                    columnTable.removeAllViews();
                    for (int row = 0; row < dataTable.getChildCount(); row++) {
                        ((TableRow) dataTable.getChildAt(row)).removeAllViews();
                    }
                    dataTable.removeAllViews();
                    populateTable();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Skips with a warning when the worker, the view or the path is null.
     */
    void loadImageByPath(String imagePath, ImageView imageView) {
        if (imageWorker == null || imageView == null || imagePath == null){
            Logger.warn("addImageFileCache() - Hay algun null. ImageWorker=" + imageWorker + "  imageView=" + imageView + " path=" + imagePath);
            return;
        }
        imageWorker.loadImage(imagePath, imageView);
    }

    /**
     * A disabled filter clears both dates. The type, today flag, enabled flag and dates, as
     * formatted strings or null, are saved; refreshFilterLabels then reads them back and
     * recomputes relative ranges before reload queries with the result.
     */
    @Override
    public void onDateFilterChanged(boolean enabled, Calendar startDate, Calendar endDate, int dateFilterSelectedIndex, boolean todayCheckeded) {

        dateFilterEnabled = enabled;
        dateFilterType = dateFilterSelectedIndex;
        todayChecked = todayCheckeded;
        if (!enabled) {
            filterStartDate = null;
            filterEndDate = null;
        } else {
            filterStartDate = startDate;
            filterEndDate = endDate;
        }
        // guarda los datos en las preferencias
        PreferencesStore prefs = PreferencesStore.getInstance(getActivity());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("TIPO_FILTRO_FECHA", dateFilterSelectedIndex);
        editor.putBoolean("TODAY_CHECKED", todayCheckeded);
        editor.putBoolean("FILTRO_FECHA_ACTIVADO", enabled);
        DateUtils dateUtils = new DateUtils();
        if (filterStartDate != null) {
            editor.putString("FILTRO_FECHA_INI", dateUtils.formatDate(filterStartDate.getTime()));
        } else {
            editor.putString("FILTRO_FECHA_INI", null);
        }
        if (filterEndDate != null) {
            editor.putString("FILTRO_FECHA_FIN", dateUtils.formatDate(filterEndDate.getTime()));
        } else {
            editor.putString("FILTRO_FECHA_FIN", null);
        }

        // commit writes synchronously, so the values are stored before refreshFilterLabels reads
        // them back.
        editor.commit();
        refreshFilterLabels(getView());
        reload();
    }

    /**
     * Hands the view to the resource-id cache; skips with a warning when the cache or the view is
     * null.
     */
    void loadImageById(int imageResId, ImageView imageView) {
        if (imageLoader == null || imageView == null){
            Logger.warn("addImageFileCache() - Hay algun null. ImageWorker=" + imageWorker + "  imageView=" + imageView);
            return;
        }
        imageLoader.put(imageResId, imageView);
    }


    /**
     * Prepara y dibuja los FAB
     */
    private void setupFab(View rootView) {
        // The main button opens a radial menu of three small buttons, for editing attendance
        // types, the date filter and the attendance report screen; tapping the center view closes
        // it, and each button closes it before acting.
        final FloatingActionButton mainButton = (FloatingActionButton) rootView.findViewById(R.id.fabMain);
        FloatingActionButton fabEdit, filterButton, fabReporte;

        // 16 dp is kept if the dimension is missing. Otherwise the pixel size is divided by the
        // screen density: 48 px at density 2.0 gives 24 dp.
        int sizDp = 16;
        try {

            float sizPx = getResources().getDimension(R.dimen.fab_small_icon_size);
            float sizePixelDensity = sizPx / getResources().getDisplayMetrics().density;
            sizDp = (int) sizePixelDensity;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        mainButton.setImageDrawable(new IconBuilder(getActivity()).icon(GoogleMaterial.Icon.gmd_star).color(Color.WHITE).sizeDp(sizDp));

        View showcase = new FabCenterView.Builder(getActivity())
                .setTarget(mainButton)
                .setType(2)
                .build();

        fabEdit = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.fab_small, null);
        filterButton = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.fab_small, null);
        fabReporte = (FloatingActionButton) getActivity().getLayoutInflater().inflate(R.layout.fab_small, null);
        int diam = getResources().getDimensionPixelSize(R.dimen.diametro_icono_fab_size);
        // The items are laid out on the arc from -180 to -270 degrees at the given radius.
        fabMenu = new FabMenu.Builder(getActivity(), rootView)
                .addItem(fabEdit, diam, diam)
                .addItem(filterButton, diam, diam)
                .addItem(fabReporte, diam, diam)
                .setCenterView(showcase)
                .setStartAngle(-180)
                .setEndAngle(-270)
                .setRadius(getResources().getDimensionPixelSize(R.dimen.floatingactionsmenu_labels_margin_5))
                .build();

        fabEdit.setImageDrawable(new IconBuilder(getActivity()).icon(GoogleMaterial.Icon.gmd_mood).color(Color.WHITE).sizeDp(24));
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                showEditDialogView();
            }
        });

        filterButton.setImageDrawable(new IconBuilder(getActivity()).icon(CommunityMaterial.Icon.cmd_filter).color(Color.WHITE).sizeDp(24));
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(true);

                showDateFilterDialog();
            }
        });

        fabReporte.setImageDrawable(new IconBuilder(getActivity()).icon(GoogleMaterial.Icon.gmd_description).color(Color.WHITE).sizeDp(24));
        fabReporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(true);

                Intent intent = new Intent(getActivity(), ListaAsistenciaActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("TERMID", (int) getTermIdLong());
                bundle.putInt("GROUPID", (int) getGroupIdLong());
                intent.putExtras(bundle);
                // Opened through listLauncher, so a RESULT_OK return shows plan prices.
                listLauncher.launch(intent);

            }
        });

        showcase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
            }
        });

        // Opening snaps the star to 45 degrees and animates it back to 0; closing does the
        // reverse, so the two animations mirror each other.
        fabMenu.setStateListener(new FabMenu.StateListener() {
            @Override
            public void onOpen(FabMenu menu) {
                mainButton.setRotation(45.0f);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0f);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mainButton, pvhR);
                anim.start();
            }

            @Override
            public void onClose(FabMenu menu) {
                mainButton.setRotation(0);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45f);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(mainButton, pvhR);
                anim.start();
            }
        });

    }

    /**
     * Does nothing without a view. Each listener returns early when the chosen id equals the
     * current one, so an item that matches the current group or term starts no reload.
     */
    private void setupSpinners(View rootView) {

        if(rootView==null ) return;
        Spinner spinnerGroup  = (Spinner) rootView.findViewById(R.id.spinnerGroup);
        Spinner spinnerTerm = (Spinner) rootView.findViewById(R.id.spinnerTerm);


        spinnerTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                int id2 = ((SpinnerItem) parent.getAdapter().getItem(pos)).id;
                if (id2 == termId) return;

                // When block_change_group_term is set and the user is not premium, a change shows
                // the paywall and the grid keeps its group and term.
                if( AppSettings.getInstance().getBoolean("block_change_group_term") &&
                         !AppUtils.isPremium(requireContext())){
                    AppUtils.showPaywall(getActivity(), premiumListener);
                    return;
                }
                // Only the term changes; the current group is kept.
                setTermAndGroup(id2, groupId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                int id2 = ((SpinnerItem) parent.getAdapter().getItem(pos)).id;
                if (id2 == groupId) return;

                if( AppSettings.getInstance().getBoolean("block_change_group_term") &&
                        !AppUtils.isPremium(requireContext())){
                    AppUtils.showPaywall(getActivity(), premiumListener);
                    return;
                }

                setTermAndGroup(termId, id2);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SchoolSpinnerHelper ssh = new SchoolSpinnerHelper();
        ssh.fillGroupsSpinnerWithLayout(getActivity(), spinnerGroup, groupId, R.layout.spinner_group_item, false);

        //Spinner de fechas (periodos) Notas
        ssh.fillTermsSpinnerWithLayout(getActivity(), spinnerTerm, termId, R.layout.spinner_term_item);
    }


    /**
     * Turns the stored filter into filterStartDate and filterEndDate and shows them. A stored date
     * that parseDate does not turn into a Date falls back to now, so neither field is left null.
     * When the filter is on, types 1, 2 and 4 replace the dates with ranges ending now; type 3
     * keeps them, moving only the end to now when todayChecked is set.
     */
    private  void refreshFilterLabels(View rootView) {

        PreferencesStore ps = PreferencesStore.getInstance(getActivity());
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        String startCalendarStr = ps.getString("FILTRO_FECHA_INI", null);
        String endCalendarStr = ps.getString("FILTRO_FECHA_FIN", null);

        DateUtils u = new DateUtils();
        Date startTmpDate = u.parseDate(startCalendarStr);
        Date endTmpDate = u.parseDate(endCalendarStr);

        if (startTmpDate != null) {
            startCalendar.setTime(startTmpDate);
            filterStartDate = startCalendar;
        } else {
            filterStartDate = startCalendar;
        }
        if (endTmpDate != null) {
            endCalendar.setTime(endTmpDate);
            filterEndDate = endCalendar;
        } else {
            filterEndDate = endCalendar;
        }
        todayChecked = ps.getBoolean("TODAY_CHECKED", false);
        dateFilterType = ps.getInt("TIPO_FILTRO_FECHA", 4);
        dateFilterEnabled = ps.getBoolean("FILTRO_FECHA_ACTIVADO", false);

        if (dateFilterEnabled) {
            //actualiza las fechas segun el filtro
            if (dateFilterType == 3 && todayChecked) {
                filterEndDate = Calendar.getInstance();
            }
            if (dateFilterType == 1) {
                filterEndDate = Calendar.getInstance();
                filterStartDate = Calendar.getInstance();
                // Type 1 covers 30 days back from now, type 2 below covers 7.
                filterStartDate.add(Calendar.DATE, -30);
            } else if (dateFilterType == 2) {
                filterEndDate = Calendar.getInstance();
                filterStartDate = Calendar.getInstance();
                filterStartDate.add(Calendar.DATE, -7);
            } else if (dateFilterType == 4) {
                filterStartDate = Calendar.getInstance();
                // Type 4 starts on day 1 of the current month, keeping the current time of day: on
                // day 15 the range spans day 1 to day 15.
                filterStartDate.set(Calendar.DATE, 1);
                filterEndDate = Calendar.getInstance();
            }

        }
        TextView labelStartDate = (TextView) rootView.findViewById(R.id.textViewStartDateAs);
        TextView labelEndDate = (TextView) rootView.findViewById(R.id.textViewEndDateAs);

        labelStartDate.setText(u.formatLongDate(filterStartDate.getTime()));
        labelEndDate.setText(u.formatLongDate(filterEndDate.getTime()));
        // The filter bar is shown only while the filter is on; the labels are set either way.
        if (dateFilterEnabled) {

            rootView.findViewById(R.id.calificationFilterContainer).setVisibility(View.VISIBLE);
        } else {

            rootView.findViewById(R.id.calificationFilterContainer).setVisibility(View.GONE);
        }

    }
    /**
     * Rebuilds the grid with the current ids.
     */
    void reload() {
        setTermAndGroup(termId, groupId);
    }

    /**
     * Stores the ids first, since loadData and populateTable read the fields. A fresh LoadDataTask
     * is made on each call because an AsyncTask instance can be executed only once.
     */
    void setTermAndGroup(int term, int group) {
        termId = term;
        groupId = group;

        try {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LoadDataTask dataTask = new LoadDataTask();
        dataTask.execute();
    }

    /** Llena la tabla de asistencia
     * incluyendo las fechas en la primera fila(cabecera)
     * y las faltas
     */
    private void populateTable() {
        // Runs on the UI thread after the tables are cleared. One row per entry is queried,
        // ordered by date, and the student column comes from a separate DISTINCT query. Each
        // change of DATE text starts a new column and resets the student index, so entry k of a
        // date lands in row k; this matches students only when each date has one entry per listed
        // student in the same order, as saveAttendance inserts them.
        String orderBy, atListDateConv, termDateRangeCond, searchCondition;
        StudentCell cell;
        DateUtils dateUtils = new DateUtils();
        new SchoolSpinnerHelper().updateAttendance(getActivity(), DatabaseHelper.getInstance(getActivity()), groupId, termId);

        // With both dates the condition is BETWEEN, with one date a one-sided bound, otherwise
        // none. date() compares the day part only, so an entry at any time on the end date is
        // included.
        if (dateFilterEnabled) {
            if (filterStartDate != null && filterEndDate != null) {
                termDateRangeCond = " AND date(DATE) BETWEEN date('" + dateUtils.formatDate(filterStartDate.getTime()) + "') AND date ('" + dateUtils.formatDate(filterEndDate.getTime()) + "') ";

            } else if (filterStartDate != null && filterEndDate == null) {
                termDateRangeCond = " AND date(DATE) >= date('" + dateUtils.formatDate(filterStartDate.getTime()) + "')";
            } else if (filterStartDate == null && filterEndDate != null) {
                termDateRangeCond = " AND date(DATE) <= date('" + dateUtils.formatDate(filterEndDate.getTime()) + "')";
            } else {
                termDateRangeCond = "";
            }
        } else {
            termDateRangeCond = "";
        }

        searchCondition =  AppUtils.buildStudentFilter(filter);


        // datetime(DATE) leads the ordering, so all entries of one date are consecutive, which the
        // column detection below needs.
        atListDateConv = " datetime(DATE)";
        PreferencesStore ps = PreferencesStore.getInstance(getActivity());
        String ascCondition = " ASC ";

        // Toggled by the sort button in onCreateView; it flips the order of the dates.
        boolean asc = ps.getBoolean("ASISTENCIA_ORDEN_ASC", true);
        if (asc) {
            ascCondition = " ASC ";
        } else {
            ascCondition = " DESC ";
        }


        // The date ordering is handed to buildStudentOrder to form the full ORDER BY clause.
        orderBy = AppUtils.buildStudentOrder(ps, groupId, atListDateConv + " " + ascCondition + ", ", false);
        //Carga la columna desde los  nombres de los estudiantes (asistencia)
        String sql = "SELECT  S.ID  AS SID, NAME, SURNAME, PHOTO, ICON1, ICON2,HEIGHT, LOCK_HEIGHT, " +
                "AL.ID ALID, DATE AS FECHA, AL.COMENTARIO, TYPE " +
                "FROM STUDENT_GROUP SG, STUDENT S, ATTENDANCE_LIST AL " +
                "WHERE SG.GROUPID=" + groupId + " AND SG.TERMID=" + termId +
                " AND SG.STUDENTID=S.ID AND AL.GROUPID=SG.GROUPID AND AL.TERMID=SG.TERMID" +
                " AND SG.STUDENTID=AL.STUDENTID " +
                termDateRangeCond + searchCondition + orderBy + " ";

        Logger.debug("rellenaAsistencia SQL=" + sql);

        DatabaseHelper dbh = DatabaseHelper.getInstance(getActivity());
        Cursor c = dbh.query(sql);
        Logger.debug("rellenaAsistencia c.getCount()=" + c.getCount());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        TableRow dataRow;
        TableRow rowHeader;
        DateRecord dateRec = null;

        Logger.debug("Hay faltas=" + c.getCount());
        boolean hay_columnas = true;
        // No entries in range: list only the group's students, with FECHA as NULL, so the student
        // column still appears without date columns.
        if (c.getCount() == 0) {
            hay_columnas = false;
            c.close();

            orderBy = AppUtils.buildStudentOrderBy(PreferencesStore.getInstance(getActivity()), groupId);
            //Carga la columna desde los  nombres de los estudiantes
            sql = "SELECT S.ID  AS SID, NAME, SURNAME, PHOTO, ICON1, ICON2,HEIGHT, LOCK_HEIGHT, NULL AS FECHA " +
                    "FROM STUDENT_GROUP SG, STUDENT S " +
                    "WHERE SG.STUDENTID=S.ID AND SG.GROUPID=" + groupId +
                    " AND SG.TERMID=" + termId +
                    searchCondition +
                    orderBy;

            c = dbh.query(sql);

        }
        studentRowIndex = -1;
        dateColumnIndex = -1;
        Logger.debug("Despues de Hay faltas=" + c.getCount() + " hay_columnas=" + hay_columnas);
        String prev_sql_date = "", sql_date;

        // No students at all: the student and data tables stay empty and the date row gets no
        // spacer.
        if (!c.moveToFirst()) {
            c.close();
            if (!hay_columnas) dateColumnIndex = -1;
            return;
        }

        int idxFecha = c.getColumnIndex("FECHA");
        // Its result decides row shading in addAlternatingCell.
        boolean useColorRow = ps.getDefaultBoolean(getActivity(), 11);
        // With entries, the student rows come from a DISTINCT query with the same conditions, so
        // each student appears once even though the main cursor repeats students for every date.
        if (hay_columnas) {
            // lista cada alumno una sola vez para crear su fila
            sql = "SELECT  DISTINCT S.ID  AS SID, NAME, SURNAME, PHOTO, ICON1, ICON2,HEIGHT, LOCK_HEIGHT " +
                    "FROM STUDENT_GROUP SG, STUDENT S, ATTENDANCE_LIST AL " +
                    "WHERE SG.GROUPID=" + groupId + " AND SG.TERMID=" + termId +
                    " AND SG.STUDENTID=S.ID AND AL.GROUPID=SG.GROUPID AND AL.TERMID=SG.TERMID" +
                    " AND SG.STUDENTID=AL.STUDENTID " +
                    termDateRangeCond + searchCondition + orderBy + " ";
            Cursor studentCursor = dbh.query(sql);

            if (studentCursor.moveToFirst()) {
                int studentIndex = 0;
                do {
                    // HEIGHT is overwritten in the shared bundle just before this student's cell
                    // reads it.
                    savedSettings.putInt("HEIGHT", studentCursor.getInt(studentCursor.getColumnIndex("HEIGHT")));
                    StudentInfo sInfo = new StudentInfo();
                    fillStudent(sInfo, studentCursor);
                    cell = newStudentCell();
                    cell.populate(getActivity(), this, sInfo, studentIndex, savedSettings, mainWidth);

                    dataRow = (TableRow) inflater.inflate(R.layout.table_row_header_c, null);
                    registerForContextMenu(cell);

                    dataRow.addView(cell);
                    columnTable.addView(dataRow);

                    dataRow = newDataRow();
                    dataTable.addView(dataRow);

                    // The spacer is added first, so the attendance cells inserted before the last
                    // child end up to its left.
                    addAlternatingCell(dataRow, studentIndex, useColorRow);
                    studentIndex++;
                } while (studentCursor.moveToNext());
            }

            studentCursor.close();
        }

        // adds the first and last cells (each cell corresponds to a student)

        rowHeader = (TableRow) rowHeaderTable.getChildAt(0);
        // After the clear in loadData the row is empty, so every full load adds the spacer once.
        if (rowHeader.getChildCount() == 0)
            addHeaderSpacer(rowHeader);

        //Columna de estudantes
        boolean addingDateHeader;
        do {
            // In the student-only case addingDateHeader is true just for the first row, which
            // makes dateColumnIndex 0 and adds no header; it goes back to -1 at the end. With
            // entries, comparing DATE text means two entries on one day at different times give
            // two columns.
            sql_date = c.getString(idxFecha);
             /* nueva fila */
            //Si es diferente la fecha de la anterior entonces hay columna nueva.
            addingDateHeader = c.isFirst() ||
                    (hay_columnas && !sql_date.equalsIgnoreCase(prev_sql_date));

            if (addingDateHeader) {// es la primera linea de fecha?
                dateColumnIndex++;  //cambio de columna hacia la derecha

                studentRowIndex = -1;  //reset del indice de fila de estudiantes

                if (hay_columnas) {
                    dateRec = new DateRecord();
                    fillDateRecord(dateRec, c.getString(idxFecha), 0);
                    DateHeaderCell dateCell = newDateHeader();
                    dateCell.bind(this, dateRec);
                    int idx = rowHeader.getChildCount() - 1;

                    // A header is placed only when the row already has its spacer, which the step
                    // above ensures.
                    if (idx >= 0) rowHeader.addView(dateCell, idx);

                    //allows context menu
                    registerForContextMenu(dateCell);
                }
            }

            // Runs for every cursor row, so the index counts rows within the current date,
            // starting from 0.
            studentRowIndex++;   //cambio de fila hacia abajo (cuenta en 0)

            // Without entries each cursor row is one student, built the same way as in the
            // DISTINCT loop above.
            if(!hay_columnas) {
                savedSettings.putInt("HEIGHT", c.getInt(c.getColumnIndex("HEIGHT")));
                StudentInfo sInfo = new StudentInfo();
                fillStudent(sInfo, c);
                StudentCell sCell = newStudentCell();
                sCell.populate(getActivity(), this, sInfo, studentRowIndex, savedSettings, mainWidth);

                dataRow = (TableRow) inflater.inflate(R.layout.table_row_header_c, null);

                dataRow.addView(sCell);
                registerForContextMenu(sCell);
                columnTable.addView(dataRow);

                dataRow = newDataRow();
                dataTable.addView(dataRow);
                addAlternatingCell(dataRow, studentRowIndex, useColorRow);
            }
            // no hay columna fecha entonces el row header es el nombre del estudiante

            if (hay_columnas) {
                try {

                    AttendanceEntry assistRecord = new AttendanceEntry();
                    assistRecord.id = c.getInt(c.getColumnIndex("ALID"));
                    assistRecord.comment = c.getString(c.getColumnIndex("COMENTARIO"));
                    assistRecord.type = c.getInt(c.getColumnIndex("TYPE"));
                    // The student comes from the StudentCell already in row studentRowIndex, not
                    // from this cursor row.
                    assistRecord.student = ((StudentCell) ((TableRow) columnTable.getChildAt(studentRowIndex)).getChildAt(0)).getItemEstudiante();
                    assistRecord.dateRecord = dateRec;
                    AttendanceBodyCellView attCell = newAttendanceCell();
                    attCell.bind(this, assistRecord, studentRowIndex, dateColumnIndex);

                    TableRow dataRow2 = (TableRow) dataTable.getChildAt(studentRowIndex);
                    int idx = dataRow2.getChildCount() - 1;
                    if (idx >= 0) dataRow2.addView(attCell, idx);
                } catch (Exception e) {
                    // If that row does not exist the lookup throws; the entry is skipped and the
                    // walk goes on.
                    e.printStackTrace();
                }
            }

            prev_sql_date = sql_date;
        } while (c.moveToNext());
        c.close();
        // A student-only load leaves no date columns, so the index goes back to -1.
        if (!hay_columnas) dateColumnIndex = -1;
    }


    /**
     * Opens the dialog with the current filter state, so it starts from the values shown.
     */
    private void showDateFilterDialog() {

        DateFilterDialog.newInstance(getActivity(), this, dateFilterEnabled, filterStartDate, filterEndDate, dateFilterType, todayChecked).show();
    }

    /**
     * Guarded because the task can finish after the view is gone; showLoading below does the same.
     */
    void hideLoading() {
        try {
            if (getView() != null)
                getView().findViewById(R.id.loadFrameLayout).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showLoading() {
        try {
            if (getView() != null)
                getView().findViewById(R.id.loadFrameLayout).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first load starts here, after onCreateView has built the tables that loadData's rebuild
     * uses.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        reload();
    }

    /**
     * Fails with ClassCastException unless the host activity implements PremiumInterface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            premiumListener = (PremiumInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PremiumInterface");
        }
    }


    /**
     * Sends the item to the cell that opened the menu, using the tag in the menu info: 0 to a
     * DateHeaderCell, 1 to a StudentCell. Any other tag is ignored, and true is returned in every
     * case, marking the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        CellContextMenuInfo cellInfo = (CellContextMenuInfo) item.getMenuInfo();
        int tag = new FontScaleParser().parseInt(cellInfo.getTag());

        if (tag == 0) // Date
            ((DateHeaderCell) cellInfo.target).onMenuItemSelected(item);
        else if (tag == 1) // contextMenu for student cell
            ((StudentCell) cellInfo.target).onMenuItemSelected(item);
        return true;
    }



    /**
     * Ids come first from the arguments, then from a saved state if one exists, then from
     * preferences for any id still 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconItems = AppUtils.loadAttendanceIcons(getActivity());

        // Icon thumbnails are cached at a square size taken from this dimension.
        int sizePx = getResources().getDimensionPixelSize(R.dimen.icon_attendance_thumbnail_size);
        imageLoader = ImageCache.create(getResources(), sizePx, sizePx);
        imageWorker = ImageLoader.create(getActivity(), getFragmentManager());

        termId = 0;
        groupId = 0;

        Bundle args = this.getArguments();
        if(args!=null){
            termId = args.getInt("TERMID");
            groupId = args.getInt("GROUPID");
            filter = args.getString("FILTER", null);
        }

        if (savedInstanceState != null) {
            termId = savedInstanceState.getInt("TERMID");
            groupId = savedInstanceState.getInt("GROUPID");
            filter = savedInstanceState.getString("FILTER", null);
        }

        if (groupId == 0) {
            PreferencesStore ps = PreferencesStore.getInstance(getActivity());
            groupId = ps.getInt("GROUPID", 0);

        }
        if (termId == 0) {
            PreferencesStore ps = PreferencesStore.getInstance(getActivity());
            termId = ps.getInt("TERMID", 0);

        }
    }

    /**
     * The view's grandparent is the table that holds its row: tag 2, the date header table, gets
     * the column menu, and tag 3, the student column, gets the cell menu. The tag is turned into
     * text before it is parsed.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater menuInflater = getActivity().getMenuInflater();

        int tag = new FontScaleParser().parseInt("" + ((View) v.getParent().getParent()).getTag());
        if (tag == 2) { // Date
            Logger.debug("ABRIENDO CONTEXT MENU ASISTENCIA HEADER ROW TABLE B");
            menuInflater.inflate(R.menu.menu_asistencia_col, menu);

        } else if (tag == 3) {
            Logger.debug("ABRIENDO CONTEXT MENU ASISTENCIA HEADER COLUMN TABLE C");
            menuInflater.inflate(R.menu.menu_asistencia_cell, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_asistencia, container, false);

        setupTables(rootView);
        LinearLayout filterLayoutContainer = (LinearLayout) rootView.findViewById(R.id.calificationFilterContainer);

        filterLayoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateFilterDialog();
            }
        });
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabAdd);
        fab.setImageDrawable(new IconBuilder(getActivity()).icon(CommunityMaterial.Icon.cmd_plus).color(Color.WHITE).sizeDp(24));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each tap, so the limit follows the current count of stored dates.
                if (shouldShowPaywall()) {
                    AppUtils.showPaywallWithDate(getActivity(), premiumListener, getMaxColumns());

                } else {
                    showAttendanceDialog();
                }
            }
        });
        rootView.findViewById(R.id.calificationSortButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the date order preference and reloads; populateTable reads it to order the
                // date columns.
                PreferencesStore ps = PreferencesStore.getInstance(getActivity());
                boolean asc = !ps.getBoolean("ASISTENCIA_ORDEN_ASC", true);
                ps.edit()
                        .putBoolean("ASISTENCIA_ORDEN_ASC", asc)
                        .apply();
                reload();
            }
        });
        rootView.findViewById(R.id.imageButtonExportoAsist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current ids are passed as ints.
                ExportAttendanceDialog.newInstance(getString(R.string.title_export_dialog_view), (int) getGroupIdLong(), (int) getTermIdLong())
                     .showFromFragmentActivity(getActivity());
            }
        });

        setupFab(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The ids are kept only when both are above 0; otherwise onCreate falls back to preferences.
     * The filter is always saved, null included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (termId > 0 && groupId > 0) {
            outState.putInt("TERMID", termId);
            outState.putInt("GROUPID", groupId);

        }
        outState.putString("FILTER", filter);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads by column name, so the cursor must select SID, NAME, SURNAME, PHOTO, ICON1, ICON2,
     * HEIGHT and LOCK_HEIGHT, as the student queries in populateTable do.
     */
    private void fillStudent(StudentInfo sInfo, Cursor c){
        sInfo.id = c.getLong(c.getColumnIndex("SID"));
        sInfo.name = c.getString(c.getColumnIndex("NAME"));
        sInfo.surname = c.getString(c.getColumnIndex("SURNAME"));
        sInfo.photo = c.getString(c.getColumnIndex("PHOTO"));
        sInfo.icon1 = c.getString(c.getColumnIndex("ICON1"));
        sInfo.icon2 = c.getString(c.getColumnIndex("ICON2"));
        sInfo.height = c.getInt(c.getColumnIndex("HEIGHT"));
        sInfo.lockHeight = c.getInt(c.getColumnIndex("LOCK_HEIGHT")) > 0;
    }
    /**
     * Tries the with-time format first and falls back to date-only, recording which one parsed;
     * that choice decides formattedTime and so the format deleteAttendance later matches.
     */
    private void fillDateRecord(AttendanceFragment.DateRecord dr, String date, long attTime){
        java.util.Date parsedDate;
        boolean hasTime = true;

        DateUtils u = new DateUtils();
        parsedDate = u.parseDateInternal(date, true);
        if(parsedDate==null) {
            hasTime = false;
            parsedDate = u.parseDateInternal(date, false);
        }
        dr.setDate(parsedDate, hasTime, attTime);
    }

    /**
     * Shows the loading frame, runs loadData off the UI thread, then hides the frame and warns
     * when loading took 10 seconds or more.
     */
    class LoadDataTask extends AsyncTask<Void, Void, Void> {
        public boolean slowLoad = false;
        String errorMessage = null;

        LoadDataTask() {
            super();
            setErrorMessage(null);
        }


        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long t1 = Calendar.getInstance().getTimeInMillis();
            loadData();

            // Taken once loadData returns, which is after the settings query and after the rebuild
            // has been posted.
            long t2 = Calendar.getInstance().getTimeInMillis();

            // Whole seconds by integer division: 9999 ms gives 9 and no warning; 10000 ms gives 10
            // and a warning.
            if ((t2 - t1) / 1000 >= 10) { //si tarda mas de diez segundos entonces advierte al usuario
                slowLoad = true;
            }
            return null;
        }

        void setErrorMessage(String msg) {
            errorMessage = msg;
        }

        /**
         * Any exception here, such as one raised once the fragment has lost its activity, is
         * ignored.
         */
        @Override
        protected void onPostExecute(Void param) {
            try {
                hideLoading();
                if (errorMessage != null)
                    AppUtils.showToastShort(getActivity(), errorMessage);
                if (slowLoad) {

                    AppUtils.showAlert(getActivity(), getActivity().getString(R.string.warning_many_rows));
                }
            } catch (Exception e) {
            }
        }

    }
}
