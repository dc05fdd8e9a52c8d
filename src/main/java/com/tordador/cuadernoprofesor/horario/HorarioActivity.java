/*
 * Shows and edits a weekly timetable for the current course as a frozen title cell, a day header
 * row, an hour column and a grid of class cells, each held in its own TableLayout, with the header
 * and hour column paired to the grid's scroll views. onCreate reads the week-start preference,
 * builds the views and resolves which HORARIO_NOMBRE row (nameId) to show; populateGrid then loads
 * the enabled days and the distinct time slots from the database and fills one row per slot. The
 * fields days, timeSlots, nameId and selected_index are shared state. The names dialog changes
 * nameId and rebuilds the grid, and applyNotifications walks the same days and slots to schedule
 * or cancel alarms. Zoom actions write size preferences before asking the existing cells to
 * refresh, and several methods return to the caller by setting an OK result with an extra and
 * finishing.
 */
package com.tordador.cuadernoprofesor.horario;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.GradeReportExporter;
import unnamed.SchoolSpinnerHelper;
import unnamed.PreferencesStore;
import unnamed.Logger;
import unnamed.FileStorageHelper;
import unnamed.ContextWrapperFactory;
import unnamed.ListDividerDecoration;
import unnamed.FontScaleParser;
import unnamed.SyncHorizontalScrollView;
import unnamed.BodyHorizontalScrollView;
import unnamed.ExportResult;
import unnamed.AppUtils;
import unnamed.ClassCell;
import unnamed.HourCell;
import unnamed.IconBuilder;
import unnamed.DayHeaderCell;
import androidx.documentfile.provider.DocumentFile;
import unnamed.TitleCell;
import unnamed.DatabaseHelper;
import unnamed.StringUtils2;
import unnamed.SyncVerticalScrollView;
import unnamed.ScrollContainerLayout;
import unnamed.BodyVerticalScrollView;
import unnamed.PremiumInterface;
import unnamed.CellContextMenuInfo;

public class HorarioActivity extends AppCompatActivity implements
        ExportDialog.ExportHandler, PremiumInterface {

    /**
     * buildLayout gives the four tables tags 1 to 4: title, day header, hour column and grid. The
     * context-menu code compares a table's tag against 3 and 4, so these numbers must stay in step
     * with it.
     */
    public TableLayout titleTable;
    public TableLayout dayHeaderTable;
    public TableLayout hourTable;
    public TableLayout gridTable;
    /**
     * Rows of the grid and of the hour column, rebuilt by loadTimeSlots on each populateGrid.
     * applyNotifications walks this list too, so it stays null until the grid has been built once.
     */
    public List<TimeSlot> timeSlots = null;
    /**
     * Shown weekday columns in ascending dayIndex order, rebuilt by loadDays; populateGrid,
     * addDayHeaders and applyNotifications all iterate it.
     */
    public List<DayColumn> days = null;
    /**
     * Set only when the names dialog is shown. loadNames returns null while it is unset, and the
     * dialog's adapter and listeners read it afterwards.
     */
    public RecyclerView namesView = null;

    /**
     * Reads every schedule name of the current course, sorted by NOMBRE, into ScheduleName
     * holders. The namesView check makes the method return null before the dialog list exists,
     * which is why showNameDialog assigns namesView first; NameAdapter treats a null list as zero
     * items. A course without names gives an empty list, not null.
     */
    public final ArrayList<ScheduleName> loadNames() {
        if (namesView == null) {
            return null;
        }
        long cursoId = new SchoolSpinnerHelper().getCurrentCourseId(this);
        Cursor c = DatabaseHelper.getInstance(this).query("SELECT ID, NOMBRE FROM HORARIO_NOMBRE WHERE CURSOID=" + cursoId + " ORDER BY NOMBRE");
        ArrayList<ScheduleName> arrayList = new ArrayList<>();
        // moveToFirst is false for an empty result, so the do-while body never runs for a course
        // without names.
        if (c.moveToFirst()) {
            do {
                ScheduleName schedule_name = new ScheduleName();
                schedule_name.name = c.getString(c.getColumnIndex("NOMBRE"));
                schedule_name.id = c.getLong(c.getColumnIndex("ID"));
                arrayList.add(schedule_name);
            } while (c.moveToNext());
        }
        c.close();
        return arrayList;
    }

    /** True if the week should start on Sunday (from preferences). */
    public boolean startsOnSunday = false;

    // ── Nested data holders ──────────────────────────────────────────────────

    /**
     * Represents one weekday column in the grid.
     * dayIndex (0–6) is matched against the DIA column.
     * The label is chosen based on startsOnSunday.
     */
    public class DayColumn {
        public int dayIndex;
        public String dayName; // display name

        /**
         * Both string arrays are indexed directly by dayIndex, so each needs at least seven
         * entries. startsOnSunday is read here at construction, so a column keeps the label it was
         * built with; loadDays builds fresh columns on every grid load.
         */
        public DayColumn(int dayIndex) {
            this.dayIndex = dayIndex;
            if (startsOnSunday) {
                dayName = getResources().getStringArray(R.array.days_sunday)[dayIndex];
            } else {
                dayName = getResources().getStringArray(R.array.dias_semana)[dayIndex];
            }
        }
    }

    /**
     * Represents a unique time slot (one row in the grid).
     * Spanning slots (SPAN > 0) use a single cell across all day columns.
     */
    public class TimeSlot {
        public String startTime;
        public String endTime;
        public boolean spanning;

        /**
         * Any positive SPAN marks the slot as spanning. When filling a spanning slot, populateGrid
         * and applyNotifications look for rows whose SPAN equals 1.
         */
        public TimeSlot(String startTime, String endTime, int span) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.spanning = span > 0;
        }
    }

    /**
     * Row ID of the HORARIO_NOMBRE entry whose timetable is shown; -1 means none has been resolved
     * yet. It is kept in step with the HORARIONOMBREID preference and the saved instance state,
     * and every HORARIO query here filters on it.
     */
    public long nameId = -1;

    /**
     * Adapter position of the name picked in the names dialog, or -1 for none. showNameDialog
     * resets it and NameAdapter item clicks set it.
     */
    public int selected_index = -1;



    public long getNameId() {
        return nameId;
    }



    /**
     * Assembles the scroll structure around the four tables and then decides which schedule name
     * row to show. It must run after setContentView, since it looks up titleRow, headerGrid and
     * fixedColumn. It must also run before populateGrid, which fills the tables and filters by
     * nameId.
     */
    public final void buildLayout(Bundle savedInstanceState) {
        // The resource's pixel size is passed to applyDimension as a dip value. The result is the
        // fading-edge length shared by all four scroll views.
        int reflection_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.getResources().getDimensionPixelSize(R.dimen.reflection_size), this.asActivity().getResources().getDisplayMetrics());
        titleTable = findViewById(R.id.titleRow);
        titleTable.setTag(1);

        //Scrollview Horizontal First Row (Header Row - días de la semana)
        ViewGroup.LayoutParams tableLayout4Params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dayHeaderTable = new TableLayout(this.asActivity());
        dayHeaderTable.setLayoutParams(tableLayout4Params);
        dayHeaderTable.setTag(2);
        LinearLayout headerGridLayout = findViewById(R.id.headerGrid);
        ViewGroup.LayoutParams scrollView0Params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SyncHorizontalScrollView scrollView0 = new SyncHorizontalScrollView(this.asActivity());
        scrollView0.setLayoutParams(scrollView0Params);
        scrollView0.setHorizontalFadingEdgeEnabled(true);
        scrollView0.setFadingEdgeLength(reflection_size);
        // The day header table sits alone in a horizontal scroller, apart from the title table.
        scrollView0.addView(dayHeaderTable);
        headerGridLayout.addView(scrollView0);

        //Scrollview Vertical First Column (Hour Column)
        ViewGroup.LayoutParams tableLayout3Params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hourTable = new TableLayout(this.asActivity());
        hourTable.setLayoutParams(tableLayout3Params);
        hourTable.setTag(3);
        LinearLayout fixedColumnLayout = findViewById(R.id.fixedColumn);
        ViewGroup.LayoutParams scrollViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        SyncVerticalScrollView verticalScrollView = new SyncVerticalScrollView(this.asActivity());
        verticalScrollView.setLayoutParams(scrollViewParams);
        verticalScrollView.setVerticalFadingEdgeEnabled(true);
        verticalScrollView.setFadingEdgeLength(reflection_size);
        // The hour column sits in a vertical scroller inside fixedColumn, next to the grid's
        // container added below.
        verticalScrollView.addView(hourTable);
        fixedColumnLayout.addView(verticalScrollView);

        //main vertical Scrollview
        ViewGroup.LayoutParams vertical_linear_layout_Params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This container holds the grid's vertical scroller, which in turn holds the horizontal
        // one, so the grid can move on both axes while the header and the hour column each move on
        // one.
        ScrollContainerLayout verticalScrollView2 = new ScrollContainerLayout(this.asActivity());
        verticalScrollView2.setLayoutParams(vertical_linear_layout_Params);
        fixedColumnLayout.addView(verticalScrollView2);

        //scrollview principal
        BodyVerticalScrollView mainScrollView = new BodyVerticalScrollView(this.asActivity());
        ViewGroup.LayoutParams scrollviewPrincipalParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainScrollView.setVerticalFadingEdgeEnabled(true);
        mainScrollView.setLayoutParams(scrollviewPrincipalParams);
        mainScrollView.setFadingEdgeLength(reflection_size);
        verticalScrollView2.addView(mainScrollView);

        //scrollview horizontal Paralelo al principal
        BodyHorizontalScrollView horizontalScrollView2 = new BodyHorizontalScrollView(this.asActivity());
        ViewGroup.LayoutParams scrollviewPrincipalParams2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horizontalScrollView2.setLayoutParams(scrollviewPrincipalParams2);
        horizontalScrollView2.setFadingEdgeLength(reflection_size);
        horizontalScrollView2.setHorizontalFadingEdgeEnabled(true);
        mainScrollView.addView(horizontalScrollView2);


        //tabla principal
        gridTable = new TableLayout(this.asActivity());
        ViewGroup.LayoutParams scrollViewCParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridTable.setLayoutParams(scrollViewCParams);
        // Stretching all columns lets the day columns fill the width when the grid is narrower
        // than its scroller.
        gridTable.setStretchAllColumns(true);
        gridTable.setTag(4);

        horizontalScrollView2.addView(gridTable);

        // Pairs each fixed strip with the grid scroller on the same axis: the day header with the
        // grid's horizontal scroller, and the hour column with the grid's vertical scroller in
        // both directions. The container also receives the header and hour-column scrollers.
        scrollView0.setScrollBrother(horizontalScrollView2);
        verticalScrollView.setScrollBrother(mainScrollView);
        mainScrollView.setScrollBrother(verticalScrollView);
        verticalScrollView2.setMyHorizontalScrollViewB(scrollView0);
        verticalScrollView2.setMyScrollViewC(verticalScrollView);

        // Upper-cased default title. populateGrid later replaces it through setTitle with the
        // resolved schedule name, and tapping the cell opens the names dialog.
        TitleCell cell = new TitleCell(this.asActivity(), getResources().getString(R.string.schedule_name).toUpperCase(Locale.getDefault()));

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v){
                showNameDialog();
            }
        });
        titleTable.addView(cell);

        mainScrollView.setBackgroundColor(Color.BLACK);
        verticalScrollView.setBackgroundColor(Color.BLACK);
        scrollView0.setBackgroundColor(Color.BLACK);
        horizontalScrollView2.setBackgroundColor(Color.BLACK);

        //Leemos el nombre del horario
        long cursoId = new SchoolSpinnerHelper().getCurrentCourseId(this);
        // Name resolution runs in four steps. On a fresh start, it first makes sure the course
        // owns at least one name row; on restore, it takes the saved ID instead. It then falls
        // back to the stored preference if that row still belongs to this course, and finally to
        // the course's first name row. A bundle holding 7 skips both fallbacks, while a fresh
        // start for a course that already has names leaves nameId at -1 here.
        if (savedInstanceState == null){
            String sel = "SELECT * FROM HORARIO_NOMBRE WHERE CURSOID="+cursoId;
            Cursor c = DatabaseHelper.getInstance(this).query(sel);
            // A course with no name rows gets one with the default schedule_name text. Its new ID
            // becomes both nameId and the stored preference, so the later fallbacks are skipped.
            if (!c.moveToFirst()){
                ContentValues cv = new ContentValues();
                cv.put("NOMBRE", this.getString(R.string.schedule_name));
                cv.put("CURSOID", cursoId);
                long rowId = DatabaseHelper.getInstance(this).insertRow("HORARIO_NOMBRE", cv);
                nameId = rowId;
                PreferencesStore.getInstance(this).edit().putLong("HORARIONOMBREID", rowId).commit();
            }
            c.close();
        } else {
            // Reads the key written by onSaveInstanceState; a missing key gives -1 and falls
            // through to the preference lookup.
            nameId = savedInstanceState.getLong("HORARIONOMBREID", -1);
        }
        if (nameId==-1){
            nameId = PreferencesStore.getInstance(this).getLong("HORARIONOMBREID", -1);
            if (nameId!=-1){
                // The stored ID is kept only if that row exists and belongs to the current course,
                // so a value left from another course is discarded.
                Cursor cn = DatabaseHelper.getInstance(this).getDatabase().rawQuery("SELECT ID FROM HORARIO_NOMBRE WHERE ID=? AND CURSOID=?", new String[]{String.valueOf(nameId), String.valueOf(cursoId)});
                if (!cn.moveToFirst()){
                    nameId = -1;
                }
                cn.close();
            }
        }
        // Takes the first row the query returns and stores it, so the next lookup finds a valid
        // preference. If the course still has no names, nameId stays -1.
        if (nameId==-1){
            String sel = "SELECT ID FROM HORARIO_NOMBRE WHERE CURSOID="+cursoId;
            Cursor c = DatabaseHelper.getInstance(this).query(sel);
            if (c.moveToFirst()){
                nameId = c.getLong(c.getColumnIndex("ID"));
                PreferencesStore.getInstance(this).edit().putLong("HORARIONOMBREID", nameId).commit();
            }
            c.close();
        }
    }

    /*---------------------- Data Loading Methods ----------------*/

    /**
     * Loads the days that will appear as columns in the grid,
     * from the stored set of enabled weekday indices (0–6).
     */
    public final List<DayColumn> loadDays() {
        // Rebuilds the visible day columns from the stored string set of day indices, emptying the
        // previous list before a new one replaces it. Scanning 0 to 6 and testing membership
        // yields ascending order whatever order the set has: {"4","0","2"} gives columns 0, 2 and
        // 4. An empty set gives an empty list, which makes populateGrid stop before adding
        // anything.
        if (days!=null) {
            days.clear();
        }
        Set<String> daysSet = PreferencesStore.getInstance(this).getDefaultStringSet(this, 4);
        days = new ArrayList<>();
        for (int i=0; i<=6;i++) {
            if (daysSet.contains(""+i)) {
                days.add(new DayColumn(i));
            }
        }
        return days;
    }

    /**
     * Loads the ordered list of unique time slots that will appear as rows.
     */
    public final List<TimeSlot> loadTimeSlots(long cursoId) {

        // Reads the distinct start/end/SPAN triples of the shown schedule, sorted by start and
        // then end through SQLite's time(). Because SPAN is part of DISTINCT, the same times with
        // two SPAN values produce two slots. The query uses the nameId field, so it must already
        // be resolved; the result replaces timeSlots and is returned.
        String sql_time_slots = "SELECT DISTINCT HORA_INICIO, HORA_FIN, SPAN FROM HORARIO WHERE CURSOID="+cursoId+" AND HORARIONOMBREID="+nameId+" ORDER BY time(HORA_INICIO) ASC, time(HORA_FIN) ASC";
        Cursor c = DatabaseHelper.getInstance(this).query(sql_time_slots);
        if (timeSlots!=null) {
            timeSlots.clear();
        }
        timeSlots = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                timeSlots.add(
                        new TimeSlot(
                                c.getString(c.getColumnIndex("HORA_INICIO")),
                                c.getString(c.getColumnIndex("HORA_FIN")),
                                c.getInt(c.getColumnIndex("SPAN"))
                        ));
            } while (c.moveToNext());
        }
        c.close();
        return timeSlots;
    }

    /*---------------------- Dialog Methods -----------*/

    public void showNameDialog() {
        // Resets the selection each time the dialog opens, since a position from an earlier dialog
        // would not refer to the freshly loaded list.
        selected_index = -1;
        LayoutInflater inflater = this.asActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.names_list, null);
        // On OK, switches the shown schedule to the selected name. The adapter's item ID becomes
        // nameId, is saved as the preference, and the grid is rebuilt. Nothing happens without a
        // selection or with an empty list, and exceptions are only printed.
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                    if (selected_index != -1) {
                        int names_count = namesView.getAdapter().getItemCount();
                        if (names_count != 0) {
                            try {
                                nameId = namesView.getAdapter().getItemId(selected_index);
                                PreferencesStore.getInstance(HorarioActivity.this.asActivity()).edit().putLong("HORARIONOMBREID", nameId).commit();
                                refreshGrid();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        // namesView must be assigned before loadNames runs at the end of this method, because
        // loadNames returns null while it is unset.
        namesView = dialogView.findViewById(android.R.id.list);
        namesView.setHasFixedSize(true);
        ListDividerDecoration mDivider = new ListDividerDecoration(this.asActivity(), DividerItemDecoration.VERTICAL);
        namesView.addItemDecoration(mDivider);
        namesView.setItemAnimator(new DefaultItemAnimator());
        final LinearLayout detailsLinearLayout = dialogView.findViewById(R.id.details_panel_layout);
        final View edit_button = dialogView.findViewById(R.id.edit_button);
        final Button delete_button = dialogView.findViewById(R.id.delete_button);
        final FloatingActionButton addButton = dialogView.findViewById(R.id.add_button);

        // Opens the edit panel for a new name and hides the add and delete buttons. The text
        // field's tag carries the mode for the save button.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsLinearLayout.setVisibility(android.view.View.VISIBLE);
                addButton.setVisibility(android.view.View.GONE);
                delete_button.setVisibility(android.view.View.GONE);
                final EditText nameEditText = dialogView.findViewById(R.id.text_edit);
                // Tag 0 tells the save handler to insert. A name picked in the list stores its row
                // ID here instead.
                nameEditText.setTag(0);

            }
        });
        // Saves the edit panel and closes it. With tag 0, a non-empty name is inserted for the
        // current course and appended to the adapter, and an empty name is ignored. Any other tag
        // is taken as the row ID to rename; the selected adapter item is then renamed in place and
        // redrawn.
        edit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsLinearLayout.setVisibility(android.view.View.GONE);
                addButton.setVisibility(android.view.View.VISIBLE);
                delete_button.setVisibility(android.view.View.GONE);
                final EditText nameEditText = dialogView.findViewById(R.id.text_edit);
                int tag = 0;
                try{
                    // An unset tag cannot be unboxed to int; the exception is caught, and the
                    // default 0 selects insert mode.
                    tag = (int)nameEditText.getTag();
                }catch(Exception e){
                    e.printStackTrace();
                }
                String newName = nameEditText.getText().toString();

                if (tag==0) {
                    if (!StringUtils2.isEmpty(newName)) {
                        ContentValues values = new ContentValues();
                        values.put("NOMBRE", newName);
                        values.put("CURSOID", new SchoolSpinnerHelper().getCurrentCourseId(HorarioActivity.this.asActivity()));
                        long idGrupoAula = DatabaseHelper.getInstance(HorarioActivity.this.asActivity()).insertRow("HORARIO_NOMBRE", values);
                        ScheduleName newItem = new ScheduleName();
                        newItem.id = idGrupoAula;
                        newItem.name = newName;
                        ((NameAdapter) namesView.getAdapter()).addName(newItem);
                    }
                }else {
                    ContentValues values = new ContentValues();
                    values.put("NOMBRE", newName);
                    // The rename path relies on selected_index still pointing at the item whose ID
                    // is in the tag, since the same list click set both.
                    DatabaseHelper.getInstance(HorarioActivity.this.asActivity()).updateRow("HORARIO_NOMBRE", values, "ID=" + tag);
                    ((NameAdapter) namesView.getAdapter()).getSelectedName().name = newName;
                    namesView.getAdapter().notifyItemChanged(selected_index);
                }
            }
        });

        // Deleting needs a selected name; without one, a toast is shown and nothing changes. After
        // confirmation, the row is removed from HORARIO_NOMBRE by the adapter's item ID, the item
        // leaves the list, and the grid is rebuilt.
        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected_index==-1){
                    AppUtils.showToastResId(HorarioActivity.this.asActivity(), R.string.schedule_not_name_selected);
                    return;
                }

                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        detailsLinearLayout.setVisibility(android.view.View.GONE);
                        addButton.setVisibility(android.view.View.VISIBLE);
                        delete_button.setVisibility(android.view.View.GONE);
                        // The ID is read from the adapter before removeName runs on the next line,
                        // because after removal that position refers to a different item.
                        DatabaseHelper.getInstance(HorarioActivity.this.asActivity()).executeWriteSql("DELETE FROM HORARIO_NOMBRE WHERE ID="+namesView.getAdapter().getItemId(selected_index));
                        ((NameAdapter)namesView.getAdapter()).removeName(selected_index);
                        refreshGrid();
                        dialog.dismiss();
                    }
                };
                AppUtils.showConfirm(HorarioActivity.this.asActivity(), String.format(getString(R.string.grupo_aula_delete), ((NameAdapter)namesView.getAdapter()).getSelectedName().name), positiveButtonListener);
            }
        });
        namesView.setLayoutManager(new LinearLayoutManager(this.asActivity()));
        // The adapter receives the dialog view so its item clicks can fill the edit panel and
        // toggle the buttons.
        namesView.setAdapter(new NameAdapter(loadNames(), dialogView));
        AppUtils.showDialogWithTitle(this.asActivity(), dialogView, positiveButtonListener, null);
    }

    /*---------------------- Grid Population -----------------------------------------------*/

    public void refreshGrid() {
        // Empties the header, hour and grid tables before populateGrid, which only adds rows;
        // without this, each refresh would stack another copy. The title table is kept, and
        // populateGrid retitles its cell.
        dayHeaderTable.removeAllViews();
        hourTable.removeAllViews();
        gridTable.removeAllViews();
        populateGrid();
    }


    /**
     * Main entry point for building the full grid.
     */
    public final void populateGrid() {
        // Builds the three tables for the current nameId: it loads days and slots, adds the hour
        // column and the day header, then one grid row per slot. For each cell, it rescans the
        // HORARIO cursor from the first row for a row with the same start and end and a matching
        // day, or SPAN 1 for a spanning slot. When it finds one, it copies the text, room, ID,
        // group and color. Any exception during the build is shown in an alert with its stack
        // trace.
        try {
            // ── 1. Load day columns and time slots ───────────────────────────────────
            loadDays();
            // With no day enabled, nothing is added, so the tables stay empty after refreshGrid
            // cleared them.
            if (days.size()==0){
                return;
            }
            long cursoId = new SchoolSpinnerHelper().getCurrentCourseId(this);
            // ── 2. Load unique time slots from DB ────────────────────────────────────
            loadTimeSlots(cursoId);

            //Creamos la 1ª columna (horas de inicio y horas fin)
            addHourRows();

            // ── 3. Build the day header row ──────────────────────────────────────────
            addDayHeaders();

            // ── 4. Query all HORARIO rows for this course ────────────────────────────
            String sql_horarios = "SELECT H.ID, DIA, HORA_INICIO, HORA_FIN, COLOR, TEXTO, SPAN, GROUPID, AULA, NOMBRE FROM HORARIO H, HORARIO_NOMBRE HN WHERE H.HORARIONOMBREID=HN.ID AND HN.CURSOID="+cursoId+" AND HORARIONOMBREID="+nameId+" ORDER BY " +
                    " time(HORA_INICIO) ASC, ORDEN ASC";
            // Joined with HORARIO_NOMBRE so the first row also carries the schedule name; ordered
            // by start time and then ORDEN.
            Cursor c_horario = DatabaseHelper.getInstance(HorarioActivity.this).query(sql_horarios);
            String schedule_name = null;
            // Title source: the NOMBRE of the first schedule row or, when the schedule has no rows
            // yet, AppUtils.getScheduleName by ID. A null from either falls back to the default
            // schedule_name string.
            if (c_horario.moveToFirst()){
                try{
                    schedule_name = c_horario.getString(c_horario.getColumnIndex("NOMBRE"));
                }catch(Exception e){
                    schedule_name =null;
                    e.printStackTrace();
                }
            } else {
                schedule_name = AppUtils.getScheduleName(this.asActivity(), nameId);
            }
            if (schedule_name==null) {
                schedule_name = getString(R.string.schedule_name);
            }
            try{
                // The title table holds only the TitleCell added in buildLayout, so child 0 is
                // that cell.
                TitleCell colum_title_cell = (TitleCell)titleTable.getChildAt(0);
                colum_title_cell.setTitle(schedule_name);
            }catch(Exception e){
                e.printStackTrace();
            }

            // ── 5. Fill each TableRow (one per time slot) ────────────────────────────
            LayoutInflater inflater = (LayoutInflater) this.asActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ClassCell cell = null;

            TableRow.LayoutParams params;
            // One inflated row per slot, in the same order addHourRows used, so grid row n lines
            // up with hour cell n.
            for (TimeSlot timeSlot : timeSlots) {
                TableRow row = (TableRow) inflater.inflate(R.layout.vtablehorario_grid_row, null);

                for (DayColumn dayCol : days) {
                    // Each cell starts empty with the slot's times, the column's day index, the
                    // spanning flag, the week-start flag and nameId. It is filled below only when
                    // a matching database row is found.
                    cell = new ClassCell(this.asActivity(), this, "", "", timeSlot.startTime, timeSlot.endTime, dayCol.dayIndex, 0, timeSlot.spanning, startsOnSunday, nameId);
                    row.addView(cell);
                    // moveToFirst is false when the schedule has no rows, leaving every cell
                    // empty; otherwise the scan restarts from the top for each cell.
                    if (c_horario.moveToFirst()) {
                        // A spanning slot gets one cell whose span covers all shown days, for
                        // example 5 columns when Monday to Friday are enabled. It looks for the
                        // slot's row with SPAN 1 regardless of DIA.
                        if (timeSlot.spanning) {
                            params = (TableRow.LayoutParams) cell.getLayoutParams();
                            params.span = days.size();
                            params.height = TableRow.LayoutParams.MATCH_PARENT;
                            params.width = TableRow.LayoutParams.MATCH_PARENT;
                            cell.setSpanCols(days.size());
                            cell.setLayoutParams(params);
                            while (
                                    !(
                                            c_horario.getString(c_horario.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(timeSlot.startTime) &&
                                                    c_horario.getString(c_horario.getColumnIndex("HORA_FIN")).equalsIgnoreCase(timeSlot.endTime) &&
                                                    c_horario.getInt(c_horario.getColumnIndex("SPAN")) == 1)
                            ){
                                c_horario.moveToNext();
                            }
                        } else {
                            // A normal cell looks for the row whose start, end and DIA all match,
                            // for example 08:00, 09:00 and 2 for the Wednesday cell in a
                            // Monday-based week.
                            while (
                                    !(
                                            c_horario.getString(c_horario.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(timeSlot.startTime) &&
                                                    c_horario.getString(c_horario.getColumnIndex("HORA_FIN")).equalsIgnoreCase(timeSlot.endTime) &&
                                                    c_horario.getInt(c_horario.getColumnIndex("DIA")) == dayCol.dayIndex)
                            ){
                                c_horario.moveToNext();
                            }
                        }
                        // Re-checks the row the cursor stopped at, accepting either a day match or
                        // SPAN 1, before copying its values into the cell.
                        if (
                                c_horario.getString(c_horario.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(timeSlot.startTime) &&
                                        c_horario.getString(c_horario.getColumnIndex("HORA_FIN")).equalsIgnoreCase(timeSlot.endTime) &&
                                        (c_horario.getInt(c_horario.getColumnIndex("DIA")) == dayCol.dayIndex || c_horario.getInt(c_horario.getColumnIndex("SPAN")) == 1)
                        ) {
                            String text     = c_horario.getString(c_horario.getColumnIndex("TEXTO"));
                            String aula     = c_horario.getString(c_horario.getColumnIndex("AULA"));
                            cell.setText(text);
                            cell.setAula(aula);
                            cell.setCellId(c_horario.getInt(c_horario.getColumnIndex("ID")));
                            cell.setGroupId(c_horario.getInt(c_horario.getColumnIndex("GROUPID")));
                            cell.setColor(c_horario.getInt(c_horario.getColumnIndex("COLOR")));
                        }
                    }
                    if (timeSlot.spanning) break;  // only one cell needed for an entire spanning slot
                }

                gridTable.addView(row);
            }
            c_horario.close();
        }catch(Exception e) {
            // Errors from any step, database queries included, are caught here and shown in an
            // alert instead of propagating.
            AppUtils.showAlert(this.asActivity(), "BD version="+131+" ERROR=" + AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Removes every stored size key, so applyZoom's next reads fall back to the dimension
     * resources. The reset button follows this with refreshGrid.
     */
    public void clearZoomPrefs(){
        PreferencesStore.getInstance(this).edit().remove("HORARIO_ZOOM").apply();
        PreferencesStore.getInstance(this).edit().remove("HORARIO_COL_W").apply();
        PreferencesStore.getInstance(this).edit().remove("HORARIO_ROW_H").apply();
        PreferencesStore.getInstance(this).edit().remove("HORARIO_ROW_W").apply();
        PreferencesStore.getInstance(this).edit().remove("HORARIO_COL_H").apply();
        PreferencesStore.getInstance(this).edit().remove("HORARIO_CELL_TITLE_SIZE").apply();
        PreferencesStore.getInstance(this).edit().remove("HORARIO_CELL_SUBTITLE_SIZE").apply();
    }


    /**
     * Shows the notification settings of the current schedule name and passes the choices to
     * applyNotifications on OK. The switch, the offset checkbox and the offset position are
     * preloaded from SEND_NOTIFICATIONS, USE_OFFSET and OFFSET_POS of the HORARIO_NOMBRE row. The
     * position field is made visible here only when the offset is in use, and later follows the
     * checkbox.
     */
    public final void showNotificationDialog() {
        View view = View.inflate(this.asActivity(), R.layout.schedule_notifications_properties_panel, null);
        // A one-element array, so the anonymous listeners can update the chosen position; -1 means
        // nothing has been chosen.
        final int[] index = {-1};
        final TextInputLayout txtInSelectNotificationPosition = view.findViewById(R.id.txtInSelectNotificationPosition);
        final AutoCompleteTextView notification_preposition = view.findViewById(R.id.notification_preposition);
        final SwitchCompat switchEnableNotifications = view.findViewById(R.id.switchEnableNotifications);
        final AppCompatCheckBox notifications_offset_checkbox = view.findViewById(R.id.notifications_offset_checkbox);

        String[] notifications_prepositions = getResources().getStringArray(R.array.notifications_prepositions);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, notifications_prepositions);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        notification_preposition.setAdapter(adapter);
        String sql_cad = "SELECT * FROM HORARIO_NOMBRE WHERE ID="+nameId;
        Cursor c = DatabaseHelper.getInstance(this.asActivity()).query(sql_cad);
        if (c.moveToFirst()){
            int enable_notifications = c.getInt(c.getColumnIndex("SEND_NOTIFICATIONS"));
            int usa_offset = c.getInt(c.getColumnIndex("USE_OFFSET"));
            int POS_OFFSET = c.getInt(c.getColumnIndex("OFFSET_POS"));
            if(enable_notifications==1){
                switchEnableNotifications.setChecked(true);
            } else {
                switchEnableNotifications.setChecked(false);
            }
            if(usa_offset==1){
                notifications_offset_checkbox.setChecked(true);
            } else {
                notifications_offset_checkbox.setChecked(false);
            }
            // OFFSET_POS is a zero-based adapter position. applyNotifications stores the one-based
            // value minus one, so a saved 2 selects the third entry again.
            if(usa_offset==1){
                txtInSelectNotificationPosition.setVisibility(View.VISIBLE);
                notification_preposition.setListSelection(POS_OFFSET);
                notification_preposition.setText((String)adapter.getItem(POS_OFFSET));
                index[0] = POS_OFFSET;
            }
        }
        c.close();

        notifications_offset_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txtInSelectNotificationPosition.setVisibility(View.VISIBLE);
                } else {
                    txtInSelectNotificationPosition.setVisibility(View.GONE);
                }
            }
        });
        notification_preposition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                index[0] = position;
            }
        });

        // With the offset box checked, a position must be chosen; otherwise a toast is shown and
        // nothing is applied. The position is sent one-based: index 0 becomes 1, and -1 (box
        // unchecked, nothing chosen) becomes 0.
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (notifications_offset_checkbox.isChecked() && index[0]==-1){
                    AppUtils.showToastShort(HorarioActivity.this.asActivity(), HorarioActivity.this.asActivity().getString(R.string.schedule_not_offset_position_selected));
                    return;
                }
                applyNotifications(switchEnableNotifications.isChecked(), notifications_offset_checkbox.isChecked(), index[0] + 1);
            }
        };

        AppUtils.showDialogWithTitle(this.asActivity(), view, positiveButtonListener, null);
    }

    @Override
    public void onShowPlanPrices(){
        // Returns to the caller with OK and SHOW_PRICE_PLAN set to true, closing this screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SHOW_PRICE_PLAN", true);
        setResult(android.app.Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Adds a time slot to every weekday of the shown schedule. After validation, it inserts seven
     * HORARIO rows with the same start and end and DIA and ORDEN from 0 to 6, then rebuilds the
     * grid. Rows are written for days that are not enabled too, so the grid finds them once such a
     * day is shown.
     */
    public final void showAddSlotDialog() {
        View view = View.inflate(this.asActivity(), R.layout.schedule_hours_picker, null);
        final TimePicker startPicker = (TimePicker) view.findViewById(R.id.tpStart);
        final TimePicker endPicker = (TimePicker) view.findViewById(R.id.tpEnd);
        startPicker.setIs24HourView(true);
        endPicker.setIs24HourView(true);

        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Rejects only a start later than the end. 10:30 to 10:15 fails on the minutes and
                // 11:00 to 10:45 on the hour, while 10:00 to 10:00 passes.
                if (startPicker.getCurrentHour() > endPicker.getCurrentHour() || startPicker.getCurrentHour() == endPicker.getCurrentHour() &&
                        startPicker.getCurrentMinute() > endPicker.getCurrentMinute()
                        ){
                    AppUtils.showToastResId(HorarioActivity.this.asActivity(), R.string.hour_pager_error_hour);
                    return;
                }
                long curso_id = new SchoolSpinnerHelper().getCurrentCourseId(HorarioActivity.this.asActivity());
                // Zero-padded HH:MM, so 8 and 5 become 08:05. This is the text the grid later
                // compares, ignoring case, against HORA_INICIO and HORA_FIN.
                String hora_inicio = String.format("%02d", startPicker.getCurrentHour())+":"+String.format("%02d", startPicker.getCurrentMinute());
                String hora_fin = String.format("%02d", endPicker.getCurrentHour())+":"+String.format("%02d", endPicker.getCurrentMinute());
                // A conflict reported for these times in this schedule aborts the insert with a
                // toast.
                boolean has_conflict = AppUtils.hasScheduleConflict(HorarioActivity.this.asActivity(), curso_id, hora_inicio, hora_fin, nameId);
                if (has_conflict){
                    AppUtils.showToastResId(HorarioActivity.this.asActivity(), R.string.exception_bd_conflict);
                    return;
                }
                ContentValues values = new ContentValues();
                for (int i = 0; i <= 6; i++) {
                    values.clear();
                    values.put("HORA_INICIO", hora_inicio);
                    values.put("HORA_FIN", hora_fin);
                    values.put("DIA", i);
                    values.put("ORDEN", i);
                    values.put("CURSOID", curso_id);
                    // HORARIONOMBREID is written only when a name has been resolved; with nameId
                    // at -1, the rows are inserted without it.
                    if (nameId>=0) {
                        values.put("HORARIONOMBREID", nameId);
                    }
                    DatabaseHelper.getInstance(HorarioActivity.this.asActivity()).insertRow("HORARIO", values);
                }

                refreshGrid();
            }
        };
        AppUtils.showDialogWithTitle(this.asActivity(), view, positiveButtonListener, null);
    }

    /** Builds the day header row: one cell per shown day, dated within the current week. */
    public final void addDayHeaders() {
        LayoutInflater inflater = (LayoutInflater) HorarioActivity.this.asActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TableRow row2 = (TableRow)inflater.inflate(R.layout.vtablehorariorow, null);

        Calendar calendar_week = Calendar.getInstance();
        // Today's position in the same numbering as DayColumn.dayIndex, so the offset below moves
        // from today to each column's day.
        int today_index = startsOnSunday
                ? toSundayBasedIndex(calendar_week.get(Calendar.DAY_OF_WEEK))
                : toMondayBasedIndex(calendar_week.get(Calendar.DAY_OF_WEEK));
        int DAY_TAG = 0;

        for (DayColumn dayCol : days) {
            Calendar date_calendar = Calendar.getInstance();
            // Moves today by the difference between the column's index and today's. On a Wednesday
            // in a Monday-based week (index 2), the Monday column gets -2 days and the Friday
            // column +2, so every date falls in the current week.
            date_calendar.add(Calendar.DAY_OF_WEEK, -today_index + dayCol.dayIndex);
            String date_str = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date_calendar.getTime());

            // DAY_TAG counts shown columns, not weekdays: with Monday, Wednesday and Friday shown,
            // the tags are 0, 1 and 2.
            DayHeaderCell cell = new DayHeaderCell(this.asActivity(), dayCol.dayName, date_str, DAY_TAG);
            row2.addView(cell);
            DAY_TAG++;
        }
        dayHeaderTable.addView(row2);
    }



    /**
     * Builds the fixed hour column with one row per time slot, in timeSlots order, so it lines up
     * with the grid rows. Each HourCell gets its row number and is registered for the context
     * menu, which onCreateContextMenu recognizes by the hour table's tag 3.
     */
    public final void addHourRows() {
        LayoutInflater inflater = (LayoutInflater) HorarioActivity.this.asActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int i_count = 0;
        for (TimeSlot timeSlot : timeSlots) {
            TableRow row = (TableRow) inflater.inflate(R.layout.vtablehorariorow, null);
            HourCell hourCell = new HourCell(this.asActivity(), HorarioActivity.this, timeSlot.startTime, timeSlot.endTime, i_count);

            registerForContextMenu(hourCell);
            row.addView(hourCell);
            hourTable.addView(row);
            i_count++;
        }
    }

    /**
     * Converts Calendar.DAY_OF_WEEK (1=Sun…7=Sat) to a Monday-based index (0=Mon…6=Sun).
     * Used when startsOnSunday == false.
     */
    public final int toMondayBasedIndex(int calendarDay) {
        switch (calendarDay) {
            case Calendar.MONDAY:    return 0;
            case Calendar.TUESDAY:   return 1;
            case Calendar.WEDNESDAY: return 2;
            case Calendar.THURSDAY:  return 3;
            case Calendar.FRIDAY:    return 4;
            case Calendar.SATURDAY:  return 5;
            case Calendar.SUNDAY:    return 6;
            // Values outside Calendar's 1..7 range map to 0, the first column; toSundayBasedIndex
            // below does the same.
            default:                 return 0;
        }
    }

    /**
     * Converts Calendar.DAY_OF_WEEK (1=Sun…7=Sat) to a Sunday-based index (0=Sun…6=Sat).
     * Used when startsOnSunday == true.
     */
    public final int toSundayBasedIndex(int calendarDay) {
        switch (calendarDay) {
            case Calendar.SUNDAY:    return 0;
            case Calendar.MONDAY:    return 1;
            case Calendar.TUESDAY:   return 2;
            case Calendar.WEDNESDAY: return 3;
            case Calendar.THURSDAY:  return 4;
            case Calendar.FRIDAY:    return 5;
            case Calendar.SATURDAY:  return 6;
            default:                 return 0;
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Applies the stored locale before the activity's resources are created; when no wrapped
        // context comes back, the original one is used.
        Context wrapped = AppUtils.applyStoredLocale(newBase, new ContextWrapperFactory());
        super.attachBaseContext(wrapped != null ? wrapped : newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated afterwards use it.
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horario);
        // Read before buildLayout and populateGrid, since the DayColumn labels and the header
        // dates depend on it.
        startsOnSunday = PreferencesStore.getInstance(this).getBoolean("key_preferences_horario_start_sunday", false);
        buildLayout(savedInstanceState);
        AppUtils.requestNotificationPermission(this, this);

        com.github.clans.fab.FloatingActionButton btnAdd =
                findViewById(R.id.fab_hours);
        btnAdd.setImageDrawable(new IconBuilder(this.asActivity()).icon(CommunityMaterial.Icon.cmd_plus).color(Color.WHITE).sizeDp(24));
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HorarioActivity.promptAddSlot(HorarioActivity.this);
            }
        });

        ImageView schedule_notifications_image = findViewById(R.id.add_notifications);
        schedule_notifications_image.setImageDrawable(new IconBuilder(this.asActivity()).icon(FontAwesome.Icon.faw_bell).color(Color.WHITE).sizeDp(24));
        schedule_notifications_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 12 (API S), the app may lack permission for exact alarms. In that
                // case the system settings screen for them opens, and the dialog is not shown on
                // that tap.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = androidx.core.content.ContextCompat.getSystemService(HorarioActivity.this.asActivity(), AlarmManager.class);
                    if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        HorarioActivity.this.asActivity().startActivity(intent);
                    } else {
                        HorarioActivity.promptNotifications(HorarioActivity.this);
                    }
                } else {
                    HorarioActivity.promptNotifications(HorarioActivity.this);

                }
            }
        });

        ImageView export_image = findViewById(R.id.exportar_horario_icono);
        export_image.setImageDrawable(new IconBuilder(this.asActivity()).icon(FontAwesome.Icon.faw_file_pdf_o).color(Color.WHITE).sizeDp(24));
        export_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportDialog exportDialog = new ExportDialog(HorarioActivity.this);
                exportDialog.show(getSupportFragmentManager(), "exportarHorarioDialog");
            }
        });

        ImageView zoom_in = findViewById(R.id.zoom_plus_cursoids);
        zoom_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Zoom steps of +1 and -1 go through applyZoom, which scales the sizes already
                // stored in preferences, so steps compound.
                HorarioActivity.changeZoom(HorarioActivity.this, 1);
            }
        });
        ImageView zoom_out = findViewById(R.id.zoom_minus_cursoids);
        zoom_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                HorarioActivity.changeZoom(HorarioActivity.this, -1);
            }
        });
        ImageView zoom_reset = findViewById(R.id.zoom_fit_cursoids);
        zoom_reset.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Reset clears the stored sizes first, then rebuilds the grid.
                HorarioActivity.this.clearZoomPrefs();
                HorarioActivity.this.refreshGrid();
            }
        });

        // Builds the grid only after buildLayout has created the tables and resolved nameId.
        populateGrid();
    }

    /**
     * Schedules or cancels the weekly alarm for each filled cell of the shown schedule, then saves
     * the choices on its HORARIO_NOMBRE row. It repeats populateGrid's row matching over the
     * timeSlots and days lists, so those must come from a grid build for the same nameId. Each
     * matched row's ID is the identifier passed to scheduleWeeklyAlarm and cancelScheduledAlarm.
     */
    public final void applyNotifications(boolean notificationEnabled, boolean offset_check_related, int formula_position) {
        String sql_horarios = "SELECT H.ID, DIA, HORA_INICIO, HORA_FIN, COLOR, TEXTO, SPAN, GROUPID, AULA, NOMBRE FROM HORARIO H, HORARIO_NOMBRE HN WHERE H.HORARIONOMBREID=HN.ID AND HN.CURSOID="+new SchoolSpinnerHelper().getCurrentCourseId(this.asActivity())+" AND HORARIONOMBREID="+nameId+" ORDER BY " +
                " time(HORA_INICIO) ASC, ORDEN ASC";
        Cursor c_horario = DatabaseHelper.getInstance(HorarioActivity.this).query(sql_horarios);
        String text = "";
        String room = "";
        String start = "";
        int dia = 0;
        int cell_id = 0;
        for (TimeSlot timeSlot : timeSlots) {
            for (DayColumn dayCol : days) {
                // As in populateGrid, the cursor is rewound for each cell and scanned forward to
                // the matching row.
                if (c_horario.moveToFirst()) {
                    if (timeSlot.spanning) {
                        while (
                                !(
                                        c_horario.getString(c_horario.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(timeSlot.startTime) &&
                                                c_horario.getString(c_horario.getColumnIndex("HORA_FIN")).equalsIgnoreCase(timeSlot.endTime) &&
                                                c_horario.getInt(c_horario.getColumnIndex("SPAN")) == 1)
                        ){
                            c_horario.moveToNext();
                        }
                    } else {
                        while (
                                !(
                                        c_horario.getString(c_horario.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(timeSlot.startTime) &&
                                                c_horario.getString(c_horario.getColumnIndex("HORA_FIN")).equalsIgnoreCase(timeSlot.endTime) &&
                                                c_horario.getInt(c_horario.getColumnIndex("DIA")) == dayCol.dayIndex)
                        ){
                            c_horario.moveToNext();
                        }
                    }
                    if (
                            c_horario.getString(c_horario.getColumnIndex("HORA_INICIO")).equalsIgnoreCase(timeSlot.startTime) &&
                                    c_horario.getString(c_horario.getColumnIndex("HORA_FIN")).equalsIgnoreCase(timeSlot.endTime) &&
                                    (c_horario.getInt(c_horario.getColumnIndex("DIA")) == dayCol.dayIndex || c_horario.getInt(c_horario.getColumnIndex("SPAN")) == 1)
                    ) {
                        text = c_horario.getString(c_horario.getColumnIndex("TEXTO"));
                        room = c_horario.getString(c_horario.getColumnIndex("AULA"));
                        start = c_horario.getString(c_horario.getColumnIndex("HORA_INICIO"));
                        dia = c_horario.getInt(c_horario.getColumnIndex("DIA"));
                        cell_id = c_horario.getInt(c_horario.getColumnIndex("ID"));
                        // Empty cells are skipped in both directions, so alarms are only scheduled
                        // or cancelled for cells with text.
                        if (text!=null && !text.isEmpty()){
                            // Disabling cancels the alarm of each filled cell. Enabling schedules
                            // one for the row's start time and DIA, with a message built from the
                            // text and room, and passes the week-start flag, the offset flag and
                            // the position along.
                            if (!notificationEnabled){
                                AppUtils.cancelScheduledAlarm(this.asActivity(), cell_id);
                            } else {
                                String notification_text = this.getString(R.string.notification_will_have_class_in, text, room);
                                AppUtils.scheduleWeeklyAlarm(this.asActivity(), start, cell_id, notification_text, dia, startsOnSunday, offset_check_related, formula_position);
                            }
                        }
                    }
                }
                if (timeSlot.spanning) break;  // only one cell needed for an entire spanning slot
            }
        }
        c_horario.close();
        try {
            ContentValues values = new ContentValues();
            values.put("SEND_NOTIFICATIONS", (notificationEnabled?1:0));
            values.put("USE_OFFSET", (offset_check_related?1:0));
            // Stored zero-based: position 3 is saved as 2, and 0 or less as 0, matching the index
            // showNotificationDialog restores.
            values.put("OFFSET_POS", (formula_position>0?formula_position-1:0));
            // A failed update is only printed; the alarms set above remain as they are.
            DatabaseHelper.getInstance(this.asActivity()).updateRow("HORARIO_NOMBRE", values, "ID="+nameId);
        }catch(Exception e){
            System.out.println(e.getMessage());
        }
    }



    public void returnDiaryDisplay(int type){
        // Reuses the launching intent, adds the DISPLAY_DIARIO value and returns it with OK before
        // closing. The two methods below do the same with their own keys.
        Intent returnIntent = this.getIntent();
        returnIntent.putExtra("DISPLAY_DIARIO", type);
        this.setResult(android.app.Activity.RESULT_OK, returnIntent);
        finish();
    }


    public void returnAttendanceDisplay(int type){
        Intent returnIntent = this.getIntent();
        returnIntent.putExtra("DISPLAY_ASISTENCIA", type);
        this.setResult(android.app.Activity.RESULT_OK, returnIntent);
        finish();
    }

    public void returnGradesDisplay(int type){
        Intent returnIntent = this.getIntent();
        returnIntent.putExtra("DISPLAY_NOTAS", type);
        this.setResult(android.app.Activity.RESULT_OK, returnIntent);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1111 is handled. An empty result or a denial shows a toast saying
        // notifications need the permission.
        switch (requestCode) {
            case 1111:
                if (grantResults.length <= 0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToastShort(this.asActivity(), getString(R.string.notifications_permission_required));
                    return;
                }
        }
    }

    /**
     * Scales the four stored grid dimensions by (i / 15 + 1) and shifts both stored text sizes by
     * a fixed step. It then asks every existing grid cell, header cell and hour cell, and the
     * title, to refresh. Each call multiplies the current stored values, so steps compound, and
     * the int casts drop fractions each time.
     */
    public final void applyZoom(float i) {
        int cc_col_width = PreferencesStore.getInstance(this).getInt("HORARIO_COL_W", (int)getResources().getDimension(R.dimen.col_default_width));
        int cc_row_height = PreferencesStore.getInstance(this).getInt("HORARIO_ROW_H", (int)getResources().getDimension(R.dimen.row_default_height));
        int cc_col_header_height = PreferencesStore.getInstance(this).getInt("HORARIO_COL_H", (int)getResources().getDimension(R.dimen.col_header_default_height));
        int cc_col_header_width = PreferencesStore.getInstance(this).getInt("HORARIO_ROW_W", (int)getResources().getDimension(R.dimen.row_header_default_width));
        // For i = 1 the factor is about 1.0667, so a 100 px column becomes 106; for i = -1 it is
        // about 0.9333, and 100 px becomes 93.
        float factor = (float)i/15 + (float)1.0;
        PreferencesStore.getInstance(this).edit().putInt("HORARIO_COL_W", (int)(cc_col_width*factor)).apply();
        PreferencesStore.getInstance(this).edit().putInt("HORARIO_ROW_H", (int)(cc_row_height*factor)).apply();
        PreferencesStore.getInstance(this).edit().putInt("HORARIO_COL_H", (int)(cc_col_header_height*factor)).apply();
        PreferencesStore.getInstance(this).edit().putInt("HORARIO_ROW_W", (int)(cc_col_header_width*factor)).apply();
        // Text grows by 1.8 per step and shrinks by 1.9, so one step in and one out gives 14, then
        // 15.8, then 13.9.
        float delta;
        if (i<0){
            delta = (float)-1.9;
        } else {
            delta = (float)1.8;
        }
        float title_textsize_px = getResources().getDimension(R.dimen.cell_title_size);
        float subtitle_textsize_px = getResources().getDimension(R.dimen.cell_subtitle_size);
        // The defaults are converted from pixels by dividing by scaledDensity; a previously stored
        // size, when present, replaces them.
        float title_textsize = title_textsize_px / this.getResources().getDisplayMetrics().scaledDensity;
        float subtitle_textsize = subtitle_textsize_px / this.getResources().getDisplayMetrics().scaledDensity;
        title_textsize = PreferencesStore.getInstance(this).getFloat("HORARIO_CELL_TITLE_SIZE", title_textsize);
        subtitle_textsize = PreferencesStore.getInstance(this).getFloat("HORARIO_CELL_SUBTITLE_SIZE", subtitle_textsize);
        title_textsize=title_textsize+delta;
        subtitle_textsize=subtitle_textsize+delta;
        Logger.debug("HorarioActivity despues de zoom title_textsize="+title_textsize+" subtitle_textsize="+subtitle_textsize);
        PreferencesStore.getInstance(this).edit().putFloat("HORARIO_CELL_TITLE_SIZE", title_textsize).apply();
        PreferencesStore.getInstance(this).edit().putFloat("HORARIO_CELL_SUBTITLE_SIZE", subtitle_textsize).apply();
        zoomCells(i);
        zoomDayHeaders(i);
        zoomHourColumn(i);
        zoomTitle(i);
    }

    /**
     * Walks every grid row and cell and calls refreshLayout. populateGrid adds only ClassCell
     * views to grid rows, so the cast holds.
     */
    public final void zoomCells(float i) {
        for (int index=0;index<gridTable.getChildCount();index++) {
            TableRow row = (TableRow)gridTable.getChildAt(index);
            for (int indexM=0;indexM<row.getChildCount();indexM++) {
                ClassCell cell = (ClassCell)row.getChildAt(indexM);
                cell.refreshLayout();
            }
        }
    }

    public final void zoomDayHeaders(float i) {
        // The day header table holds the single row added by addDayHeaders.
        TableRow row = (TableRow)dayHeaderTable.getChildAt(0);
        for (int index=0;index<row.getChildCount();index++) {
            DayHeaderCell cell = (DayHeaderCell)row.getChildAt(index);
            cell.refreshSize();
        }
    }
    public final void zoomTitle(float i) {
        TitleCell cell = (TitleCell)titleTable.getChildAt(0);
        cell.refreshSize();
    }

    public final void zoomHourColumn(float i) {
        for (int index=0;index<hourTable.getChildCount();index++) {
            TableRow row = (TableRow)hourTable.getChildAt(index);
            HourCell cell = (HourCell)row.getChildAt(0);
            cell.refreshSize();
        }
    }

    /**
     * Returns this activity; the class's code uses it wherever a Context or activity is needed.
     */
    public AppCompatActivity asActivity() {
        return this;
    }

    /**
     * Static pass-throughs to the instance's fields and methods, taking the activity as their
     * first argument. The click listeners in onCreate go through promptAddSlot,
     * promptNotifications and changeZoom.
     */
    public static boolean getStartsOnSunday(HorarioActivity f) {
        return f.startsOnSunday;
    }

    public static void promptAddSlot(HorarioActivity f) {
        f.showAddSlotDialog();
    }

    public static void promptNotifications(HorarioActivity f) {
        f.showNotificationDialog();
    }

    public static void applyNotifications(HorarioActivity f, boolean a, boolean b, int c) {
        f.applyNotifications(a, b, c);
    }

    public static void changeZoom(HorarioActivity f, float i) {
        f.applyZoom(i);
    }

    public static long getNameId(HorarioActivity h) {
        return h.nameId;
    }

    public static RecyclerView getNamesView(HorarioActivity f) {
        return f.namesView;
    }

    public static int getSelectedIndex(HorarioActivity f) {
        return f.selected_index;
    }

    public static void setNameId(HorarioActivity f, long nameId) {
        f.nameId = nameId;
    }

    public static void setSelectedIndex(HorarioActivity f, int i) {
        f.selected_index = i;
    }

    /**
     * Backs the names dialog list with ScheduleName items. The selection lives in the activity's
     * selected_index, not in the adapter. A click marks the item activated and loads its name and
     * ID into the dialog's edit panel.
     */
    public class NameAdapter extends RecyclerView.Adapter<NameAdapter.NameHolder>{
        public ArrayList<ScheduleName> names = null;
        public View detailView = null;
        public class NameHolder extends RecyclerView.ViewHolder {
            public TextView nameText;

            public NameHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.title);
            }
        }
        /**
         * Keeps the given list without copying it, so addName and removeName change the list
         * loadNames returned.
         */
        public NameAdapter(ArrayList names, View detailView)
        {
            this.names = names;
            this.detailView = detailView;
        }

        @Override
        public int getItemCount(){
            // A null list, which loadNames returns when namesView is unset, counts as empty.
            if (this.names==null) return 0;
            return this.names.size();
        }

        @Override
        public long getItemId(int position){
            // An out-of-range position yields 0 instead of throwing, because the exception is
            // caught.
            long value = 0;
            try {
                value = (long) names.get(position).id;
            }catch(Exception e){
                e.printStackTrace();
            }
            return value;
        }
        /**
         * Appends the item and redraws the whole list; the new item is not selected.
         */
        public void addName(ScheduleName item)
        {
            names.add(item);
            notifyDataSetChanged();
        }

        /**
         * Returns the item at the activity's selected_index, or null when nothing is selected.
         */
        public ScheduleName getSelectedName(){
            if (selected_index!=-1){
                return names.get(selected_index);
            }
            return null;
        }

        public void removeName(int position){
            try{
                names.remove(position);
                notifyItemRemoved(position);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        /**
         * Clears the activated look on a recycled holder unless it sits at the selected position,
         * so a reused view does not show a stale selection.
         */
        public void recycleHolder(NameHolder holder){
            super.onViewRecycled(holder);
            if (holder.getAdapterPosition()!= selected_index){
                holder.itemView.setActivated(false);
            }
        }

        @Override
        public void onViewRecycled(NameHolder holder) {
            recycleHolder(holder);
        }

        /**
         * Shows the name and marks the holder activated exactly when it sits at selected_index.
         */
        public void bindName(NameHolder holder, int position){
            holder.nameText.setText(names.get(position).name);

            if (selected_index == holder.getAdapterPosition()){
                holder.itemView.setActivated(true);
            } else {
                holder.itemView.setActivated(false);
            }
            holder.itemView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v){
                    // Unmarks the previously selected row only when its holder is on screen;
                    // off-screen holders are set correctly when bound again.
                    if (selected_index>=0 && namesView.findViewHolderForAdapterPosition(selected_index)!=null) {
                        namesView.findViewHolderForAdapterPosition(selected_index).itemView.setActivated(false);
                    }
                    selected_index = holder.getAdapterPosition();
                    holder.itemView.setActivated(true);
                    ScheduleName nameSelected = names.get(holder.getAdapterPosition());
                    detailView.findViewById(R.id.delete_button).setVisibility(android.view.View.VISIBLE);
                    detailView.findViewById(R.id.details_panel_layout).setVisibility(android.view.View.VISIBLE);
                    // The row ID is stored as the text field's tag, cast to int; the save handler
                    // treats any tag other than 0 as an update of that row.
                    detailView.findViewById(R.id.text_edit).setTag((int)nameSelected.id);
                    detailView.findViewById(R.id.add_button).setVisibility(android.view.View.GONE);
                    ((EditText)detailView.findViewById(R.id.text_edit)).setText(nameSelected.name);
                }
            });
        }

        @Override
        public NameHolder onCreateViewHolder(ViewGroup parent, int position) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.names_row, parent, false);
            return new NameHolder(itemView);
        }

        @Override
        public void onBindViewHolder(NameHolder holder, int position) {
            bindName(holder, position);
        }
    }
    /**
     * Plain holder for one HORARIO_NOMBRE row: its NOMBRE and ID.
     */
    public class ScheduleName{
        public String name;
        public long id;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The same key buildLayout reads on restore, so the shown schedule survives recreation.
        savedInstanceState.putLong("HORARIONOMBREID", nameId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.asActivity().getMenuInflater();
        FontScaleParser fontParser = new FontScaleParser();
        // Offers the change_color menu only for views whose grandparent carries tag 3, which is
        // hourTable, since each HourCell sits in a TableRow inside it. The tag is turned into text
        // and parsed before the comparison.
        if (fontParser.parseInt(((View) v.getParent().getParent()).getTag()+"")==3) {
            inflater.inflate(R.menu.change_color, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        CellContextMenuInfo info = (CellContextMenuInfo) item.getMenuInfo();
        FontScaleParser fontParser = new FontScaleParser();
        // Handles the choice only when the menu info reports table tag 4, then passes the item to
        // the HourCell from that info; true is returned either way.
        if (fontParser.parseInt(info.getTableTag())==4) {
            HourCell cell = (HourCell) info.hourCell;
            cell.handleMenuItem(item);
        }
        return true;
    }

    @Override
    public boolean exportToCloud(String folder, String filename, boolean export_notes_points, boolean export_notes_justification, boolean export_notes_moments, boolean export_calculated_note_1, boolean export_calculated_note_2, float horario_textsize) {
        // Cloud export: no target directory and the cloud flag set, with the other options passed
        // through.
        return exportPdf(null, folder, filename, export_notes_points, true, export_notes_justification, export_notes_moments, export_calculated_note_1, export_calculated_note_2, horario_textsize);
    }

    @Override
    public void exportLocal(DocumentFile directory, String folder, String filename, boolean export_notes_points, boolean export_notes_justification, boolean export_notes_moments, boolean export_calculated_note_1, boolean export_calculated_note_2, float horario_textsize) {
        // Local export into the chosen directory with the cloud flag cleared; the result is
        // dropped.
        exportPdf(directory, folder, filename, export_notes_points, false, export_notes_justification, export_notes_moments, export_calculated_note_1, export_calculated_note_2, horario_textsize);
    }

    /**
     * Generates the schedule PDF at folder/filename and reports the outcome with a toast. Cloud
     * exports stop after generation. For local exports when AppUtils.isEnabledByDefault() holds,
     * the file is copied into a new PDF document in the chosen directory, and success depends on
     * that copy; otherwise generation alone counts as success. Any exception gives an error toast
     * and false.
     */
    public final boolean exportPdf(DocumentFile directory, String folder, String filename, boolean export_notes_points, boolean cloud_documents, boolean export_notes_justification, boolean export_notes_moments, boolean export_calculated_note_1, boolean export_calculated_note_2, float horario_textsize) {

        try {
            GradeReportExporter exportPdf = new GradeReportExporter(this.asActivity());
            // Re-reads the schedule ID from the preference and overwrites nameId, so the export
            // follows the last saved choice.
            nameId = PreferencesStore.getInstance(this.asActivity()).getLong("HORARIONOMBREID", -1);
            // The export dialog hands over whether the page is portrait; the PDF asks for landscape
            boolean exported = exportPdf.exportSchedulePdf(folder, filename, nameId,  !export_notes_points, export_notes_justification, export_notes_moments, export_calculated_note_1, export_calculated_note_2, horario_textsize);
            if (exported) {
                if (cloud_documents) {
                    AppUtils.showToastResId(this.asActivity(), R.string.course_notes_log_pdf_created);
                    return true;
                }
                if (AppUtils.isEnabledByDefault()) {
                    FileStorageHelper fileUtils = new FileStorageHelper();
                    ExportResult storageResult = fileUtils.openUriOutputStream(this.asActivity(), directory.getUri(), filename, "application/pdf");
                    // Copies from folder joined with filename, the same place exportSchedulePdf
                    // was given.
                    boolean move = fileUtils.copyFileToStream(folder + File.separator + filename, storageResult.stream);
                    if (move) {
                        AppUtils.showToastResId(this.asActivity(), R.string.course_notes_log_pdf_created);
                        return true;
                    } else {
                        AppUtils.showToastResId(this.asActivity(), R.string.course_notes_log_error_pdf);
                        Logger.error("Error exportando PDF en folder=" + folder + "  filename=" + filename);
                    }
                } else {
                    AppUtils.showToastResId(this.asActivity(), R.string.course_notes_log_pdf_created);
                    return true;
                }
            } else {
                AppUtils.showToastResId(this.asActivity(), R.string.course_notes_log_error_pdf);
                Logger.debug("Error exportando PDF en folder=" + folder + "  filename=" + filename);
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            AppUtils.showToastResId(this.asActivity(), R.string.course_notes_log_error_pdf);
            return false;
        }
        // Reached only when the copy into the chosen directory fails.
        return false;
    }
}
