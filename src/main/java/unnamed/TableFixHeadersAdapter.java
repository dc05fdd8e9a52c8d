/*
 * Supplies the data and views for a grade table with fixed headers: loadData fills three
 * index-aligned lists from the database, colCabecera with one ActivityDataObject per activity
 * column, alumnos with one ColumnInfo per student row and cellsByStudent with each student's
 * CellData in column order, and the get*View methods bind views to entries of those lists by
 * position. Views are recycled through LinkedList pools that the obtain methods pop and the
 * recycle methods push, so initLists has to run before either, which getInstance ensures. Adding
 * or deleting columns and adding students write to the database and update the lists at matching
 * indexes. Calculated activities are recomputed per student from a stored formula or from
 * CALCULATIONS rows, saved to CELL and posted to the table on the UI thread. getInstance shares
 * one adapter and builds a new one whenever it receives a different Context object.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TableRow;

import com.tordador.tablefixheaders.GradesFragment;
import com.tordador.tablefixheaders.TableFixHeaders;
import com.tordador.tablefixheaders.adapters.ActivityDataObject;
import com.dorsaren.mathparser.math.exception.MathParserException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the loaded table data in public fields that other classes read and write directly;
 * groupId, trimId and tabId keep the group, term and tab given to reset or the setters.
 */
public class TableFixHeadersAdapter {

    /**
     * Table the views are made for. The view getters, getParentFragment and CalcResultRunnable
     * tolerate it being null, and calculateActivity returns early when it is.
     */
    public TableFixHeaders table;
    public Context context;

    /**
     * Set by loadData from the preferences and passed to each student header's setStudentName;
     * false until the first load.
     */
    public boolean showHidden = false;

    /**
     * Only stores the arguments through reset. The list fields are still null afterwards, so
     * initLists has to run before any data or pool method, which getInstance does.
     */
    public TableFixHeadersAdapter(Context context, TableFixHeaders table, int trim_id, int group_id, int tab_id) {
        this.reset(context, table, trim_id, group_id, tab_id);
    }

    /**
     * Shared instance returned by getInstance; replaced whenever getInstance receives a Context
     * that is not the same object as the stored one.
     */
    public static TableFixHeadersAdapter instancia;

    /**
     * Single shared instance. The first call, and a call with another context (a new activity),
     * builds it and allocates the lists, so no view pooled for an old activity is reused; later
     * calls only rebind the table and ids and empty the data lists, so the view pools allocated
     * by initLists keep their object identity across calls.
     */
    public static synchronized TableFixHeadersAdapter getInstance(Context context, TableFixHeaders table, int trim_id, int group_id, int tab_id) {
        // Contexts are compared by reference, so a different Context object always gets a fresh
        // adapter with empty pools, while repeated calls with the same object keep the instance
        // and its pooled views.
        if(instancia == null || instancia.context != context) {
            instancia = new TableFixHeadersAdapter(context,table,trim_id,group_id,tab_id);
            instancia.initLists();
        }
        else
            instancia.reset(context,table,trim_id,group_id,tab_id);
        return instancia;
    }

    /**
     * Rebinds the adapter to a table, context and ids and empties the data lists without touching
     * the pools. The null checks matter because the constructor calls this before initLists has
     * allocated anything. groupName and room go back to null until the next loadData.
     */
    public final void reset(Context context, TableFixHeaders table, int trim_id, int group_id, int tab_id) {
        groupName = null;
        room = null;
        this.table = table;
        this.context = context;
        trimId = trim_id;
        groupId = group_id;
        tabId = tab_id;
        if(cellsByStudent!=null)
            cellsByStudent.clear();
        if(colCabecera!=null)
            colCabecera.clear();
        if(alumnos!=null)
            alumnos.clear();
    }

    /**
     * Allocates every list from scratch. The capacity hint is 15 rows and columns, or 20 when
     * AppUtils reports more than 32 * 1024 KB of maximum memory; for example a limit of 65536 KB
     * gives 20. The hints only size the backing arrays, and the lists still grow past them.
     */
    public final void initLists() {
        final int NUM = 15;
        final int NUM2 = 20;
        int numStudents = NUM;
        int numColumns = NUM;
        if(AppUtils.getMaxMemoryKb()>32*1024) {
            numStudents = NUM2;
            numColumns = NUM2;
        }
        // Nulls all seven lists first, so each branch below allocates a new object and no view
        // pooled for an earlier table or context survives.
        clearLists(true); // reset to null
        if(cellsByStudent==null)
            cellsByStudent = new ArrayList<ArrayList<CellData>>(numStudents);
        else
            cellsByStudent.clear();
        if(colCabecera==null)
            colCabecera = new ArrayList<ActivityDataObject>(numColumns);
        else
            colCabecera.clear();
        if(alumnos==null)
            alumnos = new ArrayList<ColumnInfo>(numStudents);
        else
            alumnos.clear();
        if(wl1Pool==null)
            wl1Pool = new LinkedList<CellWrapper>();
        else
            wl1Pool.clear();
        if(ul1Pool==null)
            ul1Pool = new LinkedList<HeaderColumnCellView>();
        else
            ul1Pool.clear();
        if(cqPool==null)
            cqPool = new LinkedList<BodyCellView>();
        else
            cqPool.clear();
        if(rowPool==null)
            rowPool = new LinkedList<TableRow>();
        else
            rowPool.clear();
    }

    // pools of recycled views
    public LinkedList<HeaderColumnCellView> ul1Pool = null;
    public LinkedList<CellWrapper> wl1Pool = null;
    public LinkedList<BodyCellView> cqPool = null;
    /**
     * Rows inflated by obtainRow from the celda_loading layout; recycleRow pushes them back.
     */
    public LinkedList<TableRow> rowPool = null;

    /**
     * Pops the most recently recycled student view, so pooling is last in, first out. The pools
     * are null until initLists runs, and calling any obtain method before then throws a
     * NullPointerException.
     */
    public final HeaderColumnCellView obtainStudentView() {
        // reuse a pooled view if one is available
        if(ul1Pool.isEmpty())
            return new HeaderColumnCellView(context);
        return ((HeaderColumnCellView) ul1Pool.pop());
    }

    public final BodyCellView obtainCellView() {
        // reuse a pooled view if one is available
        if(cqPool.isEmpty())
            return new BodyCellView(context);
        return ((BodyCellView) cqPool.pop());
    }

    /**
     * Inflates with a null parent, so the row comes back detached and the caller attaches it. A
     * reused row comes back exactly as recycleRow received it, since nothing resets it.
     */
    public TableRow obtainRow() {
        if(rowPool.isEmpty())
            return (TableRow)LayoutInflater.from(context).inflate(R.layout.celda_loading, null);
        else
            return ((TableRow)rowPool.pop());
    }

    public final CellWrapper obtainColumnView() {
        // reuse a pooled view if one is available
        if(wl1Pool.isEmpty())
            return new CellWrapper(context);
        return ((CellWrapper) wl1Pool.pop());
    }

    // BODY CELL
    public BodyCellView getCellView(int row, int column, Bundle extras) {
        return bindCellView(row, column, extras, true);
    }

    /**
     * With fillInformation false the view is returned without binding, whether it was pooled or
     * new; a pooled view then holds only what BodyCellView.close left in it.
     */
    public BodyCellView bindCellView(int row, int column, Bundle extras, boolean fillInformation) {
        BodyCellView w; // view
        w = obtainCellView();
        if(w!=null && fillInformation) {
            w.bindCell(context, this, cellsByStudent.get(row).get(column), extras);
        }
        return w;
    }

    /**
     * The row argument is used as the index into colCabecera, so it is the column position of the
     * header, not a student row.
     */
    public CellWrapper getColumnHeaderView(int row, int column, Bundle extras) {
        CellWrapper v = obtainColumnView();
        v.bindData(this.context, this.table, colCabecera.get(row), row, extras);
        // Registering with the parent fragment lets a long press on the header open that
        // fragment's context menu; with no table or no fragment the view is returned unregistered.
        if(table!=null && table.getParentFragment()!=null)
            table.getParentFragment().registerForContextMenu(v);
        return v;
    }

    // GROUP HEADER
    public GroupCellView getGroupHeaderView(Bundle extras) {
        GroupCellView v = new GroupCellView(context, table, groupName, room, extras);
        if(table!=null && table.getParentFragment()!=null)
            table.getParentFragment().registerForContextMenu(v);
        return v;
    }

    // STUDENT
    public HeaderColumnCellView getStudentView(int row, Bundle extras) {
        HeaderColumnCellView v = obtainStudentView(); // crear layout para nombre de alumno
        v.bind(context, table, alumnos.get(row), this, row, extras);
        v.setStudentName(getPreferences(),alumnos.get(row).name, alumnos.get(row).surname,showHidden);
        if(table!=null && table.getParentFragment()!=null)
            table.getParentFragment().registerForContextMenu(v);
        return v;
    }


    /**
     * Null-safe form of table.getParentFragment(); returns null when no table is bound.
     */
    public GradesFragment getParentFragment() {
        if(table!=null) {
            return table.getParentFragment();
        }
        return null;
    }

    public TableFixHeaders getTable() {
        return table;
    }

    /**
     * Counts come from the loaded lists, so they reflect the last loadData plus any addStudent or
     * addColumn2 calls. They throw a NullPointerException after clearLists(true) until initLists
     * runs again.
     */
    public int getStudentCount() {
        return alumnos.size();
    }

    public int getActivityCount() {
        return colCabecera.size();
    }

    /**
     * Empties every list but keeps the list objects, so the adapter stays usable; clearLists(true)
     * would also drop them.
     */
    public void clear() {
        clearLists(false);
    }

    /**
     * Rebuilds colCabecera, alumnos and cellsByStudent from one joined query whose rows run
     * student by student, each student's rows in activity position order. The first student's rows
     * give the column headers, and every student gives one ColumnInfo and one list of cells. When
     * the main query has no rows, fallback queries load only the students, or only the activities.
     * groupId and trimId are updated from the arguments; tab_id only goes into the SQL.
     */
    public void loadData(int trim_id, int group_id, int tab_id, String filter) {
        Cursor c = null;
        try {
            groupId = group_id;
            trimId = trim_id;
            // The lists are emptied before any query, so a failure leaves them empty or partly
            // filled rather than holding the previous group.
            colCabecera.clear();
            alumnos.clear();
            cellsByStudent.clear();
            showHidden = AppUtils.isShowHidden(getPreferences());
            PreferencesStore prefs = getPreferences();
            long grupo_id = group_id;
            // orderBy goes right before ", A.POSITION" in the default query and ends the
            // students-only query, so it has to be a complete ORDER BY clause.
            String orderBy = AppUtils.getOrderBy(prefs, grupo_id);
            // The filter text is appended straight after the last condition, so it must be empty
            // or start with its own connector such as AND.
            String where = AppUtils.buildStudentFilter(filter);
            // The grouping used for team ordering is stored per group, under a key such as
            // AGRUPACIONID_ORDEN7 for group 7. The value is -1 when none is stored, and the check
            // below treats that as no grouping.
            int agrupacionId = prefs.getInt("AGRUPACIONID_ORDEN" + group_id, -1);
            Logger.trace("agrupacionid_ordenar=" + agrupacionId + " tipo_orden=" + AppUtils.getSortType(prefs, grupo_id));
            String sql;
            // sort type 10: order students by the teams of the selected grouping
            if (AppUtils.getSortType(prefs, grupo_id) == 10 && agrupacionId > 0) {
                orderBy = " ORDER BY AE.ID, E.ID ";
                // Inner joins with the team tables keep only students who belong to a team of the
                // chosen grouping. Rows are ordered by team membership and team ids before
                // activity position, so students outside every team of that grouping are not
                // listed.
                sql = "SELECT S.ID AS SID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO AS SPHOTO,  A.TITLE, A.SUBTITLE, A.WIDTH, A.COLOR AS ACOLOR, A.ID AS AID, A.GRADETYPEID, A.SYMBOLGRADEID, A.HIDDEN, A.LOCKED, A.ICON1 AS AICON1, A.ICON2 AS AICON2, A.ICON1_COLOR AS AICON1_COLOR, A.ICON2_COLOR AS AICON2_COLOR, A.COLORGRADEID, A.RECUPERA_DE, A.OPTION, A.LINKED, A.LINKED_PARENT, A.SHOW_PERCENTAGE, A.MIN_CALC, A.MIN_CALC_DEFAULT, A.AGRUPACIONID, A.CONVERTIR_RANGOS, A.SAVE_ROUNDED, A.COMPUTE_AS_ZERO, C.GRADE, C.GRADETEXT, C.NOTES, C.ID AS CID,  C.ICON1 AS CICON1, C.ICON2 AS CICON2,  C.COLOR AS CCOLOR, C.ICON1_COLOR AS CICON1_COLOR, C.ICON2_COLOR AS CICON2_COLOR, C.ICON_COLOR AS CICON_COLOR, C.MIN_REQUIRED, C.FECHA_CREACION, C.FECHA_MODIFICACION,SG.ID AS STUDENT_GROUPID, SG.COLOR AS SCOLOR, SG.ICON1 AS SICON1, SG.ICON2 AS SICON2, SG.HEIGHT AS SHEIGHT, SG.LOCK_HEIGHT, SG.ICON1_COLOR AS SICON1_COLOR, SG.ICON2_COLOR AS SICON2_COLOR, A.NOTES AS ANOTES, SG.NOTES AS SNOTES, C.NOTES AS CNOTES, G.NAME AS GROUPNAME, G.AULA, GT.TYPE AS TYPE, GT.MAX,  GT.MIN_PASS, GT.MIN, A.DECIMALS, A.ROUND_TYPE, GT.TIPO_ASISTENCIA, GT.TIPO_ASISTENCIA_CALCULO, GT.COUNTER_VALUE FROM CELL C, ACTIVITY A, STUDENT_GROUP SG, STUDENT S,  GROUPS G, GRADE_TYPE GT, AGRUPACIONES AG, EQUIPOS E,ALUMNOS_EQUIPOS AE WHERE C.STUDENTID=S.ID AND C.ACTIVITYID=A.ID AND SG.GROUPID=A.GROUPID AND SG.STUDENTID=S.ID AND G.ID=SG.GROUPID  AND GT.ID=A.GRADETYPEID AND SG.TERMID=A.TERMID  AND AE.EQUIPOID=E.ID AND AE.STUDENTID=S.ID AND AG.GROUPID=A.GROUPID AND E.AGRUPACIONID=AG.ID AND AG.ID="
                        + agrupacionId + " AND A.TERMID=" + trim_id + " AND A.GROUPID=" + group_id + " AND A.TABID="
                        + tab_id + where + " ORDER BY AE.ID, E.ID , A.POSITION;";
            } else {
                // Inner joins CELL with ACTIVITY, STUDENT_GROUP, STUDENT, GROUPS and GRADE_TYPE
                // for the term, group and tab, so a student appears only through existing CELL
                // rows. The loop below assumes the ordering keeps each student's rows together.
                sql = "SELECT S.ID AS SID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO AS SPHOTO,  A.TITLE, A.SUBTITLE, A.WIDTH, A.COLOR AS ACOLOR, A.ID AS AID, A.GRADETYPEID, A.SYMBOLGRADEID, A.HIDDEN, A.LOCKED, A.ICON1 AS AICON1, A.ICON2 AS AICON2, A.ICON1_COLOR AS AICON1_COLOR, A.ICON2_COLOR AS AICON2_COLOR, A.COLORGRADEID, A.RECUPERA_DE, A.OPTION, A.LINKED, A.LINKED_PARENT, A.SHOW_PERCENTAGE, A.MIN_CALC, A.MIN_CALC_DEFAULT, A.AGRUPACIONID, A.CONVERTIR_RANGOS, A.SAVE_ROUNDED, A.COMPUTE_AS_ZERO, C.GRADE, C.GRADETEXT, C.NOTES, C.ID AS CID,  C.ICON1 AS CICON1, C.ICON2 AS CICON2,  C.COLOR AS CCOLOR, C.ICON1_COLOR AS CICON1_COLOR, C.ICON2_COLOR AS CICON2_COLOR, C.ICON_COLOR AS CICON_COLOR, C.MIN_REQUIRED, C.FECHA_CREACION, C.FECHA_MODIFICACION, SG.ID AS STUDENT_GROUPID, SG.COLOR AS SCOLOR, SG.ICON1 AS SICON1, SG.ICON2 AS SICON2, SG.HEIGHT AS SHEIGHT, SG.LOCK_HEIGHT, SG.ICON1_COLOR AS SICON1_COLOR, SG.ICON2_COLOR AS SICON2_COLOR, A.NOTES AS ANOTES, SG.NOTES AS SNOTES, C.NOTES AS CNOTES, G.NAME AS GROUPNAME, G.AULA, GT.TYPE AS TYPE, GT.MAX,  GT.MIN_PASS, GT.MIN, A.DECIMALS, A.ROUND_TYPE, GT.TIPO_ASISTENCIA, GT.TIPO_ASISTENCIA_CALCULO, GT.COUNTER_VALUE FROM CELL C, ACTIVITY A, STUDENT_GROUP SG, STUDENT S,  GROUPS G, GRADE_TYPE GT WHERE C.STUDENTID=S.ID AND C.ACTIVITYID=A.ID AND SG.GROUPID=A.GROUPID AND SG.STUDENTID=S.ID AND G.ID=SG.GROUPID AND GT.ID=A.GRADETYPEID AND SG.TERMID=A.TERMID  AND A.TERMID="
                        + trim_id + " AND A.GROUPID=" + group_id + " AND A.TABID=" + tab_id + where + orderBy
                        + ", A.POSITION;";
            }
            c = DatabaseHelper.getInstance(context).query(sql);
            // no cells yet: load only the students, and if there are none, only the activities
            if (!c.moveToFirst() && AppUtils.getSortType(prefs, grupo_id) != 10) {
                // Students-only query with the same column names as the main one. AID and CID are
                // constant 0, so the loop adds a ColumnInfo and an empty cell list per student,
                // and no headers or cells.
                sql = "SELECT S.ID AS SID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO AS SPHOTO,  NULL AS TITLE, NULL AS SUBTITLE, 0 AS WIDTH, 0 AS ACOLOR, 0 AS AID, 0 AS GRADETYPEID, 0  AS SYMBOLGRADEID, 0 AS HIDDEN, 0 AS LOCKED, NULL AS  AICON1, NULL AS AICON2, 0 AS AICON1_COLOR, 0 AS AICON2_COLOR, 0 AS COLORGRADEID, 0 AS RECUPERA_DE, 0 AS OPTION, 0 AS SHOW_PERCENTAGE, 0 AS MIN_CALC, 0 AS MIN_CALC_DEFAULT, 0 AS AGRUPACIONID, 0 AS CONVERTIR_RANGOS, 0 AS SAVE_ROUNDED, 1 AS COMPUTE_AS_ZERO, NULL AS GRADE, NULL AS GRADETEXT, NULL AS NOTES, 0 AS CID,  NULL AS CICON1, NULL AS CICON2,  NULL AS CCOLOR, 0 AS CICON1_COLOR, 0 AS CICON2_COLOR,  0 AS CICON_COLOR, 1 AS MIN_REQUIRED, NULL AS FECHA_CREACION, NULL AS FECHA_MODIFICACION, SG.ID AS STUDENT_GROUPID, SG.COLOR AS SCOLOR, SG.ICON1 AS SICON1, SG.ICON2 AS SICON2, SG.HEIGHT AS SHEIGHT, SG.LOCK_HEIGHT,  SG.ICON1_COLOR AS SICON1_COLOR, SG.ICON2_COLOR AS SICON2_COLOR, NULL AS ANOTES, SG.NOTES AS SNOTES, NULL AS CNOTES, G.NAME AS GROUPNAME, G.AULA,  NULL AS  TYPE, 0 AS MAX, 0 AS MIN,  0 AS MIN_PASS, 0 AS DECIMALS, 0 AS ROUND_TYPE, 0 AS TIPO_ASISTENCIA, 0 AS TIPO_ASISTENCIA_CALCULO, 0 AS COUNTER_VALUE FROM  STUDENT_GROUP SG, STUDENT S,  GROUPS G WHERE SG.STUDENTID=S.ID AND G.ID=SG.GROUPID AND SG.TERMID="
                        + trim_id + " AND SG.GROUPID=" + group_id + " " + where + orderBy + ";";
                // Each replaced cursor is closed before the reassignment, since the finally block
                // only closes the last one.
                c.close();
                c = DatabaseHelper.getInstance(context).query(sql);
                if (!c.moveToFirst()) {
                    // Activities-only query. SID is 0 on every row, so no student is added and
                    // studentIndex stays 0, which makes every row a header; CID 0 means no cells
                    // are created.
                    sql = "SELECT 0 AS SID, NULL AS NAME, NULL AS SURNAME, NULL AS SPHOTO,  A.TITLE, A.SUBTITLE, A.WIDTH, A.COLOR AS ACOLOR, A.ID AS AID, A.GRADETYPEID, A.SYMBOLGRADEID, A.HIDDEN, A.LOCKED, A.ICON1 AS AICON1, A.ICON2 AS AICON2, A.ICON1_COLOR AS AICON1_COLOR, A.ICON2_COLOR AS AICON2_COLOR, A.COLORGRADEID, A.RECUPERA_DE, A.OPTION, A.LINKED, A.LINKED_PARENT, A.SHOW_PERCENTAGE, A.MIN_CALC, A.MIN_CALC_DEFAULT, A.AGRUPACIONID, A.CONVERTIR_RANGOS, A.SAVE_ROUNDED, A.COMPUTE_AS_ZERO, NULL AS GRADE, NULL AS GRADETEXT, NULL AS NOTES, 0 AS CID,  NULL AS CICON1, NULL AS CICON2, NULL AS CCOLOR, 0 AS CICON1_COLOR, 0 AS CICON2_COLOR,  0 AS CICON_COLOR, 1 AS MIN_REQUIRED, NULL AS FECHA_CREACION, NULL AS FECHA_MODIFICACION, 0 AS STUDENT_GROUPID, 0 AS SCOLOR, NULL AS SICON1, NULL AS SICON2, 0 AS SHEIGHT, 0 AS LOCK_HEIGHT, 0 AS SICON1_COLOR, 0 AS SICON2_COLOR, A.NOTES AS ANOTES, NULL AS SNOTES, NULL AS CNOTES, G.NAME AS GROUPNAME, G.AULA,  GT.TYPE AS TYPE, GT.MAX, GT.MIN,  GT.MIN_PASS, A.DECIMALS, A.ROUND_TYPE, GT.TIPO_ASISTENCIA, GT.TIPO_ASISTENCIA_CALCULO, GT.COUNTER_VALUE FROM  ACTIVITY A,  GROUPS G, GRADE_TYPE GT WHERE G.ID=A.GROUPID AND GT.ID=A.GRADETYPEID   AND A.TERMID="
                            + trim_id + " AND A.GROUPID=" + group_id + " AND A.TABID=" + tab_id
                            + "  ORDER BY  A.POSITION;";
                    c.close();
                    c = DatabaseHelper.getInstance(context).query(sql);
                }
            }
            // All three queries put the group name and room on every row, so the first row is
            // enough.
            if (c.moveToFirst()) {
                groupName = c.getString(c.getColumnIndex("GROUPNAME"));
                room = c.getString(c.getColumnIndex("AULA"));
                // -1 is a sentinel, so the first row never counts as a change of student.
                long prev_alumno = -1;
                int studentIndex = 0;
                boolean newStudent = true;
                int colIndex = 0;
                // Walks the rows in order, advancing studentIndex and restarting colIndex whenever
                // SID changes. For SIDs 4,4,4,9,9,9 the rows get studentIndex 0,0,0,1,1,1 and
                // colIndex 0,1,2,0,1,2, and only the first three build headers.
                while (true) {
                    long alumno_id = c.getLong(c.getColumnIndex("SID"));
                    if (alumno_id != prev_alumno && prev_alumno != -1) {
                        studentIndex++;
                        newStudent = true;
                        colIndex = 0;
                    }
                    String name = c.getString(c.getColumnIndex("NAME"));
                    String surname = c.getString(c.getColumnIndex("SURNAME"));
                    String grade = c.getString(c.getColumnIndex("GRADE"));
                    // column headers are read from the rows of the first student
                    if (studentIndex == 0 && c.getLong(c.getColumnIndex("AID")) != 0) {
                        ActivityDataObject cd = new ActivityDataObject();
                        int width = c.getInt(c.getColumnIndex("WIDTH"));
                        cd.title = c.getString(c.getColumnIndex("TITLE"));
                        cd.subtitle = c.getString(c.getColumnIndex("SUBTITLE"));
                        cd.activityId = c.getLong(c.getColumnIndex("AID"));
                        cd.hidden = c.getInt(c.getColumnIndex("HIDDEN")) > 0;
                        cd.gradeTypeId = c.getInt(c.getColumnIndex("GRADETYPEID"));
                        cd.gradeType = c.getInt(c.getColumnIndex("TYPE"));
                        cd.symbolGradeId = c.getInt(c.getColumnIndex("SYMBOLGRADEID"));
                        cd.colorGradeId = c.getInt(c.getColumnIndex("COLORGRADEID"));
                        cd.color = c.getInt(c.getColumnIndex("ACOLOR"));
                        cd.decimals = c.getInt(c.getColumnIndex("DECIMALS"));
                        cd.roundType = c.getInt(c.getColumnIndex("ROUND_TYPE"));
                        cd.icon1 = c.getString(c.getColumnIndex("AICON1"));
                        cd.icon2 = c.getString(c.getColumnIndex("AICON2"));
                        cd.icon1Color = c.getInt(c.getColumnIndex("AICON1_COLOR"));
                        cd.icon2Color = c.getInt(c.getColumnIndex("AICON2_COLOR"));
                        cd.min = c.getDouble(c.getColumnIndex("MIN"));
                        cd.max = c.getDouble(c.getColumnIndex("MAX"));
                        cd.minPass = c.getFloat(c.getColumnIndex("MIN_PASS"));
                        cd.notes = c.getString(c.getColumnIndex("ANOTES"));
                        cd.groupId = grupo_id;
                        cd.termId = trim_id;
                        cd.tabId = tab_id;
                        cd.width = width;
                        cd.tipoAsistencia = c.getInt(c.getColumnIndex("TIPO_ASISTENCIA"));
                        cd.tipoAsistenciaCalculo = c.getInt(c.getColumnIndex("TIPO_ASISTENCIA_CALCULO"));
                        cd.counterValue = c.getDouble(c.getColumnIndex("COUNTER_VALUE"));
                        cd.recuperaDe = c.getLong(c.getColumnIndex("RECUPERA_DE"));
                        cd.option = c.getInt(c.getColumnIndex("OPTION"));
                        cd.showPercentage = c.getInt(c.getColumnIndex("SHOW_PERCENTAGE")) > 0;
                        cd.locked = c.getInt(c.getColumnIndex("LOCKED")) > 0;
                        cd.minCalc = c.getDouble(c.getColumnIndex("MIN_CALC"));
                        cd.minCalcDefault = c.getDouble(c.getColumnIndex("MIN_CALC_DEFAULT"));
                        cd.agrupacionId = c.getLong(c.getColumnIndex("AGRUPACIONID"));
                        cd.linked = c.getInt(c.getColumnIndex("LINKED")) > 0;
                        cd.linkedParent = c.getInt(c.getColumnIndex("LINKED_PARENT"));
                        cd.convertirRangos = c.getInt(c.getColumnIndex("CONVERTIR_RANGOS")) > 0;
                        cd.saveRounded = c.getInt(c.getColumnIndex("SAVE_ROUNDED")) > 0;
                        cd.computeAsZero = c.getInt(c.getColumnIndex("COMPUTE_AS_ZERO")) > 0;
                        // A color grade id above 0 costs one extra lookup per column through
                        // GradesDataSource; otherwise the color value type is 0.
                        if (cd.colorGradeId > 0)
                            cd.tipoValorColor = new GradesDataSource().getColorGradeType(context, cd.colorGradeId);
                        else
                            cd.tipoValorColor = 0;
                        colCabecera.add(cd);
                    }
                    // newStudent is true on the first row of each student. SID 0 rows from the
                    // activities-only query never add a student, which leaves alumnos empty.
                    if (newStudent && c.getLong(c.getColumnIndex("SID")) != 0) {
                        ColumnInfo student = new ColumnInfo();
                        student.name = name;
                        student.surname = surname;
                        student.id = c.getLong(c.getColumnIndex("SID"));
                        student.studentGroupId = c.getLong(c.getColumnIndex("STUDENT_GROUPID"));
                        student.color = c.getInt(c.getColumnIndex("SCOLOR"));
                        student.icon1 = c.getString(c.getColumnIndex("SICON1"));
                        student.icon2 = c.getString(c.getColumnIndex("SICON2"));
                        student.icon1Color = c.getInt(c.getColumnIndex("SICON1_COLOR"));
                        student.icon2Color = c.getInt(c.getColumnIndex("SICON2_COLOR"));
                        student.notes = c.getString(c.getColumnIndex("SNOTES"));
                        student.photo = c.getString(c.getColumnIndex("SPHOTO"));
                        student.height = c.getInt(c.getColumnIndex("SHEIGHT"));
                        student.lockHeight = c.getInt(c.getColumnIndex("LOCK_HEIGHT")) > 0;
                        alumnos.add(student);
                        // The cell list is appended together with the ColumnInfo, which keeps
                        // alumnos and cellsByStudent index-aligned.
                        ArrayList<CellData> lista = new ArrayList<CellData>();
                        cellsByStudent.add(lista);
                        newStudent = false;
                    }
                    // CID 0 marks a row with no CELL record, as in both fallback queries, so no
                    // CellData is made for it.
                    if (c.getLong(c.getColumnIndex("CID")) != 0) {
                        CellData cell = new CellData(context, grade);
                        cell.cellId = c.getLong(c.getColumnIndex("CID"));
                        cell.icon1 = c.getString(c.getColumnIndex("CICON1"));
                        cell.icon2 = c.getString(c.getColumnIndex("CICON2"));
                        cell.icon1Color = c.getInt(c.getColumnIndex("CICON1_COLOR"));
                        cell.icon2Color = c.getInt(c.getColumnIndex("CICON2_COLOR"));
                        cell.studentId = c.getLong(c.getColumnIndex("SID"));
                        // The cell takes the header at its row position for this student. If a
                        // student had more rows than the first one, get would throw
                        // IndexOutOfBoundsException, which the catch below passes on to the
                        // caller.
                        cell.column = colCabecera.get(colIndex);
                        cell.activityId = c.getLong(c.getColumnIndex("AID"));
                        cell.color = c.getInt(c.getColumnIndex("CCOLOR"));
                        cell.grade = c.getString(c.getColumnIndex("GRADE"));
                        cell.gradeText = c.getString(c.getColumnIndex("GRADETEXT"));
                        cell.iconColor = c.getInt(c.getColumnIndex("CICON_COLOR"));
                        cell.studentId = c.getLong(c.getColumnIndex("SID"));
                        cell.notes = c.getString(c.getColumnIndex("CNOTES"));
                        cell.minRequired = c.getInt(c.getColumnIndex("MIN_REQUIRED")) > 0;
                        cell.createdAt = c.getString(c.getColumnIndex("FECHA_CREACION"));
                        cell.modifiedAt = c.getString(c.getColumnIndex("FECHA_MODIFICACION"));
                        cell.student = alumnos.get(studentIndex);
                        cellsByStudent.get(studentIndex).add(cell);
                    }
                    colIndex++;
                    if (!c.moveToNext())
                        break;
                    // prev_alumno is updated only after a row was read and a next row exists, so
                    // the comparison at the top always sees the previous row's SID.
                    prev_alumno = alumno_id;
                }
            } else {
                // No rows at all: the group name and room come from getGroupInfo, with the name at
                // index 0 and the room at index 1.
                String[] groupInfo = new SchoolSpinnerHelper().getGroupInfo(context, groupId);
                groupName = groupInfo[0];
                room = groupInfo[1];
                getParentFragment();
            }
        } catch (IndexOutOfBoundsException e) {
            throw e;
        } catch (Exception e) {
            // Makes sure ACTIVITY has the OPTION column, which the main query and the
            // activities-only query select, then reports the error. The lists keep whatever was
            // parsed before the failure.
            DatabaseHelper.getInstance(context).addColumnIfMissing("ACTIVITY", "OPTION", "INTEGER DEFAULT 0");
            AppUtils.reportError(context, "ERROR en TablefixHeadersAdapter.loadData(). ", e);
        } finally {
            // Closes whichever cursor is current, including after an exception.
            if (c != null)
                c.close();
        }
    }

    /**
     * Same as getOrCreateCell with color 0 for a newly inserted cell; an existing cell keeps its
     * color.
     */
    public final long ensureCell(long actividad_id, long alumno_id) {
        return getOrCreateCell(actividad_id, alumno_id, 0);
    }

    /**
     * Returns the id of the cell for this student and activity, and inserts a new row with the
     * given color only if none exists.
     */
    public final long getOrCreateCell(long actividad_id, long alumno_id, int color) {
        DatabaseHelper dbh;
        Cursor c;
        long cellid = 0;
        dbh = DatabaseHelper.getInstance(context);
        // Looks the pair up first, and only an empty cursor leads to an insert with STUDENTID,
        // ACTIVITYID and COLOR. If several rows match, the first one's ID is returned.
        c = dbh.query("SELECT * FROM CELL WHERE STUDENTID= " + alumno_id + " AND ACTIVITYID= " + actividad_id);
        ContentValues cv = new ContentValues();
        if (!c.moveToFirst()) {
            cv.put("STUDENTID", alumno_id);
            cv.put("ACTIVITYID", actividad_id);
            cv.put("COLOR", color);
            // Returns whatever insertRow reports for the new row as the cell id.
            cellid = DatabaseHelper.getInstance(context).insertRow("CELL", cv);
        } else {
            cellid = c.getLong(c.getColumnIndex("ID"));
        }
        c.close();
        return cellid;
    }

    /**
     * Runs sql, which must select a STUDENTID column, and makes sure each returned student has a
     * CELL row for cd.activityId with cd.color. An error on one student is logged and the loop
     * goes on with the next.
     */
    public final void addCellsForQuery(String sql, ActivityDataObject cd) {
        long alumno_id;
        Cursor c,c2;
        c = DatabaseHelper.getInstance(context).query(sql);
        if(c.moveToFirst()) {
            do {
                try {
                    alumno_id = c.getLong(c.getColumnIndex("STUDENTID"));
                    String query_exists = "SELECT ID FROM CELL WHERE STUDENTID="+alumno_id+" AND ACTIVITYID="+cd.activityId;
                    c2 = DatabaseHelper.getInstance(context).query(query_exists);
                    if(!c2.moveToFirst())
                        getOrCreateCell(cd.activityId, alumno_id, cd.color);
                    c2.close();
                }
                catch (Exception e) {
                    AppUtils.logError(Log.ERROR,"TableFixHeadersAdapter addColumn() addCell",e);
                }
            } while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Appends a new column: the header goes at the end of colCabecera, and each loaded student
     * gets a CellData at the same new index, backed by an existing or newly inserted CELL row.
     * Students not in alumnos then get database cells only: those matched by the search filter,
     * when there is one, and every hidden member of the group and term.
     */
    public void addColumn2(ActivityDataObject cd, String filter) {
        colCabecera.add(cd);
        // cellsByStudent must have one list per entry of alumnos, as loadData and addStudent build
        // it, or get(i) fails.
        for (int i = 0; i < alumnos.size(); i++) {
            CellData w = new CellData(context);
            w.activityId = cd.activityId;
            w.studentId = alumnos.get(i).id;
            w.color = cd.color;
            w.column = cd;
            w.student = alumnos.get(i);
            w.cellId = getOrCreateCell(cd.activityId,w.studentId,w.color);
            cellsByStudent.get(i).add(w);
        }
        Logger.trace("addColumn filtro_busqueda="+filter);
        // Only with a non-empty search filter: the query is limited to visible members of the
        // group and term plus the condition built from the filter. Each matching student gets a
        // CELL row without being added to the in-memory lists.
        if(!StringUtils2.isEmpty(filter)) {
            String extra = AppUtils.buildSearchWhere(filter,true);
            String sql = "SELECT STUDENTID FROM STUDENT_GROUP SG, STUDENT S WHERE S.ID=SG.STUDENTID AND SG.HIDDEN=0 AND SG.GROUPID="+cd.groupId+" AND SG.TERMID="+cd.termId+extra;
            addCellsForQuery(sql,cd);
        }
        // agregar celdas para alumnos ocultos
        String sql = "SELECT STUDENTID FROM STUDENT_GROUP WHERE GROUPID="+cd.groupId+" AND TERMID="+cd.termId+" AND HIDDEN=1";
        // Runs whether or not a filter was given; these cells are only written to the database,
        // and the in-memory lists stay as they are.
        addCellsForQuery(sql, cd);
    }

    /**
     * Add a student when main array is not empty
     *
     * @param s: student object to add
     */
    public void addStudent(ColumnInfo s) {
        // Appends the student here and, below, a cell list with one CellData per current column in
        // column order, so the new row lines up with colCabecera.
        this.alumnos.add(s);
        ArrayList<CellData> lista = new ArrayList<CellData>();
        long actividad_id;
        // -1 sentinels. After the loop they hold the last column's ids, so they stay -1 only when
        // there are no columns.
        long trim_id = -1;
        long grupo_id = -1;
        long tab_id = -1;
        for(int i=0;i< colCabecera.size(); i++) {
            actividad_id = colCabecera.get(i).activityId;
            tab_id = colCabecera.get(i).tabId;
            trim_id = colCabecera.get(i).termId;
            grupo_id = colCabecera.get(i).groupId;
            CellData cd = new CellData(context);
            cd.activityId = actividad_id;
            cd.studentId = s.id;
            cd.column = colCabecera.get(i);
            cd.student = s;
            cd.color = colCabecera.get(i).color;
            // Reuses the existing CELL row when the pair already has one. A new row gets color 0,
            // while the in-memory color comes from the column.
            cd.cellId = ensureCell(actividad_id,s.id); // create cell
            lista.add(cd);
        }
        cellsByStudent.add(lista);
        // With no columns, the adapter's own groupId, trimId and tabId pick the activities;
        // otherwise the last column's ids do. Either way addStudentCells covers the group's
        // activities in the term that lie outside that tab.
        if (tab_id == -1 && grupo_id == -1 && trim_id == -1)
            addStudentCells(s, groupId, trimId, tabId);
        else
            addStudentCells(s, grupo_id, trim_id, tab_id);

    }

    /**
     * Makes sure the student has a CELL row for every activity of the group and term whose tab
     * differs from tab_id; for example, tab_id 2 gives TABID<>2. These cells are not added to the
     * in-memory lists.
     */
    public final void addStudentCells(ColumnInfo s, long grupo_id, long trim_id, long tab_id) {
        String sql = "SELECT ID FROM ACTIVITY WHERE TERMID="+trim_id+"  AND GROUPID=" + grupo_id+ " AND TABID<>" + tab_id;
        Cursor c;
        c = DatabaseHelper.getInstance(context).query(sql);
        if(c.moveToFirst()) {
            do {
                long actividad_id = c.getLong(c.getColumnIndex("ID"));
                // Debug log with an empty tag.
                Log.d("", "LOG addStudent activityid="+actividad_id+"  studentid="+s.id);
                ensureCell(actividad_id,s.id);
            } while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Deletes the activity and its cells from the database, then removes the column at the same
     * index from colCabecera and from every student's list, so the indexes stay aligned. Any
     * exception, including one from an out-of-range column, is printed and the remaining steps are
     * skipped.
     */
    public void deleteColumn(int column) {
        try {
            Long col_num = (long) column;
            // The activity id is read before the removal and passed second, where doInBackground
            // reads it. Called directly, the task skips onPreExecute and onPostExecute, so a
            // database error is only logged and the in-memory column is still removed.
            Long activityId = colCabecera.get(column).activityId;
            // runs synchronously on the calling thread
            new DeleteColsTask().doInBackground(col_num, activityId);
            colCabecera.remove(column);
            for (int index = 0; index < cellsByStudent.size(); index++) {
                cellsByStudent.get(index).remove(column);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the student from the group: the STUDENT_GROUP membership, their cells in the group's
     * activities and their ATTENDANCE_LIST rows. Each delete is limited to trimId when it is above
     * 0 and covers every term otherwise. The in-memory lists are not changed here; the parent
     * fragment's refreshAll is called afterwards and a toast with R.string.blank is shown.
     */
    public void removeStudent(int rowIndex, long groupId, long trimId) {
        try {
            // An invalid rowIndex throws here, before any delete, and the exception is only
            // printed.
            Long alumno_id = alumnos.get(rowIndex).id;
            String extraTrim = "";
            if (trimId > 0)
                extraTrim = " AND TERMID=" + trimId;

            String sql = "DELETE FROM STUDENT_GROUP WHERE STUDENTID=" + alumno_id + " AND GROUPID=" + groupId + extraTrim;
            // The statements run one by one; if one throws, the later statements, the refresh and
            // the toast are skipped.
            DatabaseHelper.getInstance(context).executeWriteSql(sql);
            // delete cells
            sql = "DELETE FROM CELL WHERE STUDENTID=" + alumno_id + " AND ACTIVITYID IN (SELECT ID FROM ACTIVITY WHERE GROUPID=" + groupId + extraTrim + " )";
            DatabaseHelper.getInstance(context).executeWriteSql(sql);
            // attendance list
            sql = "DELETE FROM ATTENDANCE_LIST WHERE STUDENTID=" + alumno_id + " AND GROUPID=" + groupId + extraTrim;
            DatabaseHelper.getInstance(context).executeWriteSql(sql);
            table.getParentFragment().refreshAll();
            AppUtils.showToastResId(context, R.string.blank);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the STUDENT row, then calls removeStudent with trimId 0, so membership, cells and
     * attendance in this group are removed for every term. Rows in other groups are not touched
     * here.
     */
    public void deleteStudent(int rowIndex, long groupId) {
        try {
            String sql = "DELETE FROM STUDENT WHERE ID=" + alumnos.get(rowIndex).id;
            DatabaseHelper.getInstance(context).executeWriteSql(sql);
            removeStudent(rowIndex, groupId, 0);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Empties each of the seven lists that exists; with andNulls true it also drops them, so
     * initLists allocates new ones. Any exception is swallowed.
     */
    public void clearLists(boolean andNulls) {
        try {
            if (wl1Pool != null)
                wl1Pool.clear();
            if (ul1Pool != null)
                ul1Pool.clear();
            if (cqPool != null)
                cqPool.clear();
            if(rowPool!=null)
                rowPool.clear();
            if(cellsByStudent!=null)
                cellsByStudent.clear();
            if(colCabecera!=null)
                colCabecera.clear();
            if(alumnos!=null)
                alumnos.clear();
            if(andNulls) {
                wl1Pool = null;
                ul1Pool = null;
                cqPool = null;
                rowPool = null;
                cellsByStudent = null;
                colCabecera = null;
                alumnos = null;
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Resets the view before pooling so that the next obtainStudentView gets it blank; null is
     * ignored.
     */
    public void recycleStudentView(HeaderColumnCellView v) {
        if(v!=null) {
            v.reset();
            ul1Pool.push(v);
        }
    }

    /**
     * close runs before the push, so a pooled view is released before obtainCellView hands it out
     * again; null is ignored.
     */
    public void recycleCell(BodyCellView celda) {
        if(celda!=null) {
            celda.close();
            cqPool.push(celda);
        }
    }

    /**
     * releaseViews runs before pooling; null is ignored.
     */
    public void recycleColumnView(CellWrapper cellwrapper) {
        if(cellwrapper!=null) {
            cellwrapper.releaseViews();
            wl1Pool.push(cellwrapper);
        }
    }

    /**
     * Pushes the row as it is, and obtainRow later returns it unchanged.
     */
    public void recycleRow(TableRow view) {
        rowPool.push(view);
    }

    /**
     * Sets the in-memory flag first and then calls updateFields(context, 4) on the same header
     * object, so that call sees the new value.
     */
    public void setColumnHidden(int colIndex, boolean hidden) {
        colCabecera.get(colIndex).hidden = hidden;
        colCabecera.get(colIndex).updateFields(context,4);
    }

    // CALC
    public class DoCalculationsTask extends AsyncTask<Void,Void,Void> {

        public String errorMessage = null;
        public Exception exc= null;
        public long actividad_id;
        public int col;

        public DoCalculationsTask(long actividad_id, int col) {
            this.actividad_id = actividad_id;
            this.col = col;

            errorMessage = null;
        }

        /**
         * Catches every Exception, so the task itself never fails; a non-null errorMessage tells
         * onPostExecute to report.
         */
        @Override
        public Void doInBackground(Void... p1) {
            try {
                calculateActivity(actividad_id,col);
            }
            catch (Exception ex) {
                errorMessage = "ERROR on TableFixHeadersAdapter.DoCalculationsTask()";
                exc = ex;
                AppUtils.logError(Log.ERROR,errorMessage,exc);
            }
            return null;
        }

        /**
         * Clears any error left from an earlier run of the same object.
         */
        @Override
        public void onPreExecute() {
            errorMessage = null;
            exc = null;
        }

        /**
         * A failure while reporting is swallowed, so onPostExecute never throws.
         */
        @Override
        public void onPostExecute(Void result) {
            try {
                if (errorMessage != null)
                    AppUtils.reportError(getContextOf(TableFixHeadersAdapter.this), errorMessage, exc);
            }
            catch (Exception e) {

            }
        }

    }

    /**
     * Deletes one activity row and its CELL rows. The activity id is read from the second
     * parameter, so callers pass at least two values. Errors are logged in doInBackground and
     * reported in onPostExecute only when the task runs through execute.
     */
    public class DeleteColsTask extends AsyncTask<Long,Void,Void> {

        public String errorMessage = null;
        public Exception exc= null;
        public DeleteColsTask() {

        }

        @Override
        public Void doInBackground(Long... params) {
            try {
            // DELETE ACTIVITY
            String sql = "DELETE FROM ACTIVITY WHERE ID=" + params[1];
            // The ACTIVITY row is deleted first and its cells second; if the first statement
            // throws, the cells are left in place.
            DatabaseHelper.getInstance(getContextOf(TableFixHeadersAdapter.this)).executeWriteSql(sql);
            // delete cells
            sql = "DELETE FROM CELL WHERE ACTIVITYID="+params[1];
            DatabaseHelper.getInstance(getContextOf(TableFixHeadersAdapter.this)).executeWriteSql(sql);
            }
            catch (Exception ex) {
                errorMessage = "ERROR TableFixHeadersAdapter.DeleteColsTask.doInBackground()";
                exc = ex;
                AppUtils.logError(Log.ERROR,errorMessage,exc);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            errorMessage = null;
            exc = null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if(errorMessage!=null)
                    AppUtils.reportError(getContextOf(TableFixHeadersAdapter.this), errorMessage, exc);
            }
            catch (Exception e) {

            }
        }

    }
    /**
     * Static accessors that the inner classes use to reach the outer instance's fields.
     */
    public static Context getContextOf(TableFixHeadersAdapter t) {
        return t.context;
    }

    public static TableFixHeaders getTableOf(TableFixHeadersAdapter t) {
        return t.table;
    }

    /**
     * AsyncTask.execute must be called on the UI thread; the work then runs in doInBackground on a
     * worker thread.
     */
    public void startCalculations(long actividad_id, int col) {
        new DoCalculationsTask(actividad_id,col).execute();
    }

    // FORMULA
    public void calculateCell(long task_id, int row,int column,long current_student_id, boolean computeAsZero) {
        // FUNCION: 0=percentage, 1=min, 2=max, 3=multiplication, 4=division
        boolean is_creator = getPreferences().getBoolean("calculations_is_creator_"+task_id,false);
        Logger.log("isCreator "+is_creator);
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        Cursor c;
        if(is_creator) {
            String sql2 = "SELECT FORMULA FROM FORMULA WHERE ACTIVITYID=" + task_id;
            c = dbh.query(sql2);
            // With no FORMULA row, the else branch clears the cell view on the UI thread and
            // nothing is saved.
            if (c.moveToFirst()) {
                String formula = c.getString(c.getColumnIndex("FORMULA"));
                List<FormulaItem> parsedItems = new ArrayList<>();
                StringBuilder pattern = new StringBuilder();
                // items are written as @[id$$key$$name]@
                for (int ixx = 0; ixx < formula.length(); ixx++) {
                    String charActual = String.valueOf(formula.charAt(ixx));
                    if (!charActual.equals("@")) continue;
                    StringBuilder buffer = new StringBuilder();
                    // Skips the opening '@' and collects characters up to the closing '@',
                    // dropping square brackets; for @[12$$A1$$Exam]@ the buffer ends as
                    // 12$$A1$$Exam.
                    ixx++;
                    for (; ixx < formula.length(); ixx++) {
                        char ch = formula.charAt(ixx);
                        if(ch=='@') {
                            ixx++;
                            break;
                        }
                        if(ch=='[' || ch==']') {
                            continue;
                        }
                        buffer.append(ch);
                    }

                    // Splits on the literal $$ and drops blank parts, so 12$$$$A1 gives 12 and A1.
                    String[] parts = buffer.toString().split("\\$\\$");
                    List<String> filteredParts = new ArrayList<>();
                    for (String part : parts) {
                        if (!part.trim().isEmpty()) {
                            filteredParts.add(part);
                        }
                    }

                    // A token with fewer than two parts is ignored and its id is not queried. The
                    // first part must parse as a long, or a NumberFormatException leaves
                    // calculateCell.
                    if (filteredParts.size() >= 2) {
                        long id = Long.parseLong(filteredParts.get(0));
                        String key = filteredParts.get(1);
                        String name = filteredParts.size() > 2 ? filteredParts.get(2) : "";
                        FormulaItem item = new FormulaItem(id, key, name, "");
                        if(pattern.length()>0) {
                            pattern.append(",");
                        }
                        // pattern becomes a comma list of ids, such as 12,15, for the IN clause
                        // below.
                        pattern.append(id);
                        parsedItems.add(item);
                    }
                }
                // One row per referenced activity that has a CELL for this student. The LEFT JOIN
                // puts into RECUPERA_DE the id of an activity whose RECUPERA_DE names this one, or
                // 0 when none does. An activity with no CELL row for the student returns nothing,
                // and its item keeps an empty value.
                String queryParent = "SELECT C.ID AS CID, A.ID AS AID, C.STUDENTID, C.GRADE, C.GRADETEXT, C.ACTIVITYID, GT.MIN, GT.MAX, GT.TYPE, GT.COUNTER_VALUE, IFNULL(AR.ID,0) AS RECUPERA_DE, C.MIN_REQUIRED, A.MIN_CALC  FROM (CELL C, ACTIVITY A, GRADE_TYPE GT) LEFT JOIN ACTIVITY AR  ON A.ID=AR.RECUPERA_DE  WHERE C.ACTIVITYID IN (" + pattern + ") AND C.STUDENTID=" + current_student_id + " AND A.ID=C.ACTIVITYID AND A.GRADETYPEID=GT.ID ";
                Cursor cur = dbh.query(queryParent);
                String minCalcDefaultQuery = "SELECT MIN_CALC_DEFAULT FROM ACTIVITY WHERE ID=" + task_id;
                Cursor minCalcDefaultCur = dbh.query(minCalcDefaultQuery);
                // Stays 0 when the activity row is missing, which turns off the minimum-required
                // cap below.
                double min_calc_default = 0;
                if (minCalcDefaultCur.moveToFirst())
                    min_calc_default = minCalcDefaultCur.getDouble(minCalcDefaultCur.getColumnIndex("MIN_CALC_DEFAULT"));
                minCalcDefaultCur.close();
                ActivityDataObject activityData = ActivityDataObject.load(context, task_id);
                Preferences parser = Preferences.getInstance();
                FontScaleParser fs = new FontScaleParser();

                if (cur.moveToFirst()) {
                    long recupera_de;
                    double dconvertido;
                    boolean minRequiredStatusFlag = false;
                    // allEmpty stays true only while every referenced grade is empty; it decides
                    // whether an empty string is saved instead of the result.
                    boolean allEmpty = true;
                    while (true) {
                        recupera_de = cur.getLong(cur.getColumnIndex("RECUPERA_DE"));
                        boolean minRequired = Boolean.valueOf((cur.getInt(cur.getColumnIndex("MIN_REQUIRED")) > 0) ? true : false);
                        double minCalc = cur.getDouble(cur.getColumnIndex("MIN_CALC"));
                        String strGrade = cur.getString(cur.getColumnIndex("GRADE"));
                        String counterValue = cur.getString(cur.getColumnIndex("COUNTER_VALUE"));
                        int tipo = cur.getInt(cur.getColumnIndex("TYPE"));
                        // A recovery activity with a grade always replaces this grade, its type
                        // and its counter value; this path has no OPTION check, unlike the
                        // CALCULATIONS path.
                        if (recupera_de > 0) {
                            Bundle savethis = new Bundle();
                            loadCellGrade(context, recupera_de, current_student_id, savethis);
                            if (!StringUtils2.isEmpty(savethis.getString("GRADE", null))) {
                                strGrade = savethis.getString("GRADE");
                                tipo = savethis.getInt("TYPE");
                                counterValue = savethis.getString("COUNTER_VALUE", null);
                            }
                        }

                        boolean emptyGrade = false;
                        // For type 2 the counter value decides emptiness; for other types the
                        // grade string does.
                        if ((tipo != 2 && StringUtils2.isEmpty(strGrade))
                                || (tipo == 2 && StringUtils2.isEmpty(counterValue)) ) {
                            emptyGrade = true;
                        } else
                            allEmpty = false;

                        // Type 2 multiplies the counter value by the grade: counter 0.5 and grade
                        // 4 give 2.0.
                        if (tipo == 2) {
                            dconvertido = fs.toDouble(counterValue) * fs.toDouble(strGrade);
                        } else
                            dconvertido = fs.toDouble(strGrade);
                        // convertir notas si esta marcada la conversion de notas
                        if (activityData.convertirRangos)
                            dconvertido = fs.convertRange(dconvertido, cur.getDouble(cur.getColumnIndex("MIN")), cur.getDouble(cur.getColumnIndex("MAX")), activityData.min, activityData.max);
                        // Empty grades enter the formula as 0 after any range conversion, whatever
                        // computeAsZero says; here computeAsZero only affects the minimum-required
                        // check.
                        if (emptyGrade)
                            dconvertido = 0.0d;

                        // FORMULA - SHOW VALUES ON UI
                        Long nn = cur.getLong(cur.getColumnIndex("AID"));
                        // Stores the value, as the text of the double, in the first parsed item
                        // with this activity id; the FormulaItem is rebuilt with the value rather
                        // than changed in place.
                        int idx = -1;
                        for (int i = 0; i < parsedItems.size(); i++) {
                            if (parsedItems.get(i).getId() == nn) {
                                idx = i;
                                break;
                            }
                        }
                        if(idx!=-1) {
                            FormulaItem al = parsedItems.get(idx);
                            parsedItems.set(idx, new FormulaItem(al.getId(), al.getKey(), al.getName(), String.valueOf(dconvertido)));
                        }

                        // Flags the result for capping when a required component is at least 0 but
                        // below its positive MIN_CALC, and its grade was present or empties count
                        // as zero. With MIN_CALC 5 and a value of 3.2 the flag is set.
                        if (minRequired && dconvertido<minCalc && dconvertido>=0 && minCalc>0.0d && (!emptyGrade || computeAsZero) )
                            minRequiredStatusFlag = true;

                        if (!cur.moveToNext())
                            break; // there is no more items
                    }
                    // Second pass: every @[...]@ token is replaced by the value of the item whose
                    // id is its first part. Items with no CELL row keep an empty value, so their
                    // token leaves nothing in the text.
                    String regex = "@\\[[^\\]]*\\]@";
                    Pattern patt = Pattern.compile(regex);
                    Matcher expresion = patt.matcher(formula);
                    StringBuffer result = new StringBuffer();

                    while (expresion.find()) {
                        // Removes @, [ and ] before splitting, which gives the same id as the
                        // first pass.
                        final String currentExpression = expresion.group().replaceAll("[@\\[\\]]", "");
                        String[] currentParts = currentExpression.split("\\$\\$");
                        List<String> filteredCurrentParts = new ArrayList<>();
                        for (String part : currentParts) {
                            if (!part.trim().isEmpty()) {
                                filteredCurrentParts.add(part);
                            }
                        }
                        long id = Long.parseLong(filteredCurrentParts.get(0));
                        int elIdx = -1;
                        for (int ii = 0; ii < parsedItems.size(); ii++) {
                            if (parsedItems.get(ii).getId() == id) {
                                elIdx = ii;
                                break;
                            }
                        }
                        expresion.appendReplacement(result, parsedItems.get(elIdx).getValue());
                    }
                    // Example: (@[12$$A$$Exam]@+@[15$$B$$Quiz]@)/2 with values 7.0 and 5.0 becomes
                    // (7.0+5.0)/2 and evaluates to 6.0.
                    expresion.appendTail(result);
                    formula = result.toString();
                    double resultado = 0;
                    try {
                        resultado = parser.evaluate(formula);
                    } catch (MathParserException e) {
                        // A formula that can't be worked out saves nothing, as below when no
                        // cell is referenced.
                        e.printStackTrace();
                        cur.close();
                        c.close();
                        return;
                    }
                    // With saveRounded, the result goes through roundNumber with index 1 of the
                    // rounding settings as integers and index 0 as decimals, and is then parsed
                    // back to a double.
                    if(activityData.saveRounded) {
                        final int[] preferences = fs.getRoundingSettings(context,task_id);
                        final int integers = preferences[1];
                        final int decimals = preferences[0];
                        resultado = fs.toDouble(AppUtils.roundNumber(resultado + "", integers, decimals));
                    }
                    // Clamped to the activity's range: with max 10 a result of 11.2 becomes 10,
                    // and with min 0 a result of -1 becomes 0.
                    ActivityDataObject task = ActivityDataObject.load(context, task_id);
                    // check max limit
                    if (resultado > task.max)
                        resultado = task.max;
                    else if (resultado < task.min)
                        resultado = task.min;
                    // The cap applies only with a positive MIN_CALC_DEFAULT: a flagged result of
                    // 7.5 with a default of 4.9 is saved as 4.9, while 3.0 stays 3.0.
                    if(minRequiredStatusFlag) {
                        if(resultado>min_calc_default && min_calc_default>0)
                            resultado = min_calc_default;
                    }
                    // save new value in database
                    ContentValues cv = new ContentValues();
                    // When every component is empty, an empty GRADE is saved and "-" is shown, not
                    // 0.
                    if(allEmpty)
                        cv.put("GRADE", "");
                    else
                        cv.put("GRADE", resultado);
                    // Updates the existing CELL row for this student and activity; no row is
                    // inserted if none exists.
                    dbh.updateRow("CELL", cv, " STUDENTID=" + current_student_id + "  AND ACTIVITYID=" + task_id);
                    // A negative column skips the view update. The cast requires context to be an
                    // Activity, and the Runnable applies the value on the UI thread.
                    if (column >= 0) { // we have column
                        Bundle extras = new Bundle();
                        extras.putLong("currentstudentid", current_student_id);
                        extras.putInt("col", column);
                        if(allEmpty)
                            extras.putString("calculo", "-");
                        else
                            extras.putString("calculo", resultado + "");
                        CalcResultRunnable r = new CalcResultRunnable(extras);
                        ((Activity) context).runOnUiThread(r);
                    }
                }
                else {
                    // no referenced cells: evaluate the formula as it is
                    try {
                        // No min-required cap or emptiness check applies here, since nothing was
                        // read from other cells.
                        double resultado = parser.evaluate(formula);
                        if(activityData.saveRounded) {
                            final int[] preferences = fs.getRoundingSettings(context,task_id);
                            final int integers = preferences[1];
                            final int decimals = preferences[0];
                            resultado = fs.toDouble(AppUtils.roundNumber(resultado + "", integers, decimals));
                        }
                        ActivityDataObject task = ActivityDataObject.load(context, task_id);
                        if (resultado > task.max)
                            resultado = task.max;
                        else if (resultado < task.min)
                            resultado = task.min;
                        ContentValues cv = new ContentValues();
                        cv.put("GRADE", resultado);
                        dbh.updateRow("CELL", cv, " STUDENTID=" + current_student_id + "  AND ACTIVITYID=" + task_id);
                        if (column >= 0) { // we have column
                            Bundle extras = new Bundle();
                            extras.putLong("currentstudentid", current_student_id);
                            extras.putInt("col", column);
                            extras.putString("calculo", resultado + "");
                            CalcResultRunnable r = new CalcResultRunnable(extras);
                            ((Activity) context).runOnUiThread(r);
                        }
                    } catch (MathParserException e) {
                        e.printStackTrace();
                    }
                }
                cur.close();
            }
            else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getTableOf(TableFixHeadersAdapter.this) == null)
                                return;
                            BodyCellView v = getTableOf(TableFixHeadersAdapter.this).getCell(row, column);
                            if (v != null) {
                                v.setGradeText(null, 3);
                                v.getData().grade = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            c.close();
        }
        // CALCULO FUNCION - AVERAGE, MIN OR MAX - including RECOVERY
        else {
            // One row per component in CALCULATIONS for this main activity that has a CELL for the
            // student, carrying its weight in PERCENTAGE and its function code. As in the formula
            // path, RECUPERA_DE holds the id of an activity that recovers the component, and
            // AR.OPTION is that activity's option.
            String sql2 = "SELECT C.ID AS CID, C.STUDENTID, C.GRADE, C.GRADETEXT, CA.PERCENTAGE, C.ACTIVITYID, GT.MIN, GT.MAX, GT.TYPE, GT.COUNTER_VALUE, IFNULL(AR.ID, 0) AS RECUPERA_DE, C.ID AS CID, CA.FUNCION, C.MIN_REQUIRED, A.MIN_CALC, AR.OPTION FROM (CALCULATIONS CA, CELL C, ACTIVITY A, GRADE_TYPE GT) LEFT JOIN ACTIVITY AR ON A.ID = AR.RECUPERA_DE WHERE C.ACTIVITYID = CA.ACTIVITYID AND CA.MAINACTIVITYID = "+ task_id + " AND C.STUDENTID = " + current_student_id + " AND A.ID = C.ACTIVITYID AND A.GRADETYPEID = GT.ID";

            c = dbh.query(sql2);
            String minCalcDefaultQuery = "SELECT MIN_CALC_DEFAULT FROM ACTIVITY WHERE ID=" + task_id;
            Cursor minCalcDefaultCur = dbh.query(minCalcDefaultQuery);
            double min_calc_default = 0;
            if (minCalcDefaultCur.moveToFirst())
                min_calc_default = minCalcDefaultCur.getDouble(minCalcDefaultCur.getColumnIndex("MIN_CALC_DEFAULT"));
            minCalcDefaultCur.close();

            if (c.moveToFirst()) {
                FontScaleParser fs = new FontScaleParser();
                Bundle extras = new Bundle();
                double resultadoactividad = 0;
                double dconvertido;
                double prev_pondera;
                // Sentinels, so the first counted value becomes both the maximum and the minimum.
                double maximo = -Double.MAX_VALUE;
                double minimo = Double.MAX_VALUE;
                int funcion_actividad;
                boolean anyEmpty = false;
                boolean minRequiredStatusFlag = false;
                boolean allEmpty = true;
                // porcentaje_total sums the absolute weights of counted grades whose weight is
                // below 100 in size; bonificacion_total sums weight * value / 100 for weights of
                // 100 or more.
                double porcentaje_total = 0.0d, bonificacion_total = 0.0d;
                // Stays true only while every row uses function 0; any other function switches the
                // result to product, quotient, maximum or minimum.
                boolean funcion_porcentaje = true;

                // A product must start at 1, so function 3 on the first row seeds it; grades 2, 3
                // and 4 then give 24.
                if (c.getInt(c.getColumnIndex("FUNCION")) == 3)
                    resultadoactividad = 1;

                ActivityDataObject activityData = ActivityDataObject.load(context, task_id);
                while (true) {
                    long recupera_de = c.getLong(c.getColumnIndex("RECUPERA_DE"));
                    int option = c.getInt(c.getColumnIndex("OPTION"));
                    boolean minRequired = Boolean.valueOf((c.getInt(c.getColumnIndex("MIN_REQUIRED")) > 0) ? true : false);
                    double minCalc = c.getDouble(c.getColumnIndex("MIN_CALC"));
                    String strGrade = c.getString(c.getColumnIndex("GRADE"));
                    String counterValue = c.getString(c.getColumnIndex("COUNTER_VALUE"));
                    int tipo = c.getInt(c.getColumnIndex("TYPE"));

                    Logger.debug("GRADE" + strGrade);
                    if (recupera_de > 0) {
                        Bundle savethis = new Bundle();
                        // With option 1 a graded recovery always replaces the component. Otherwise
                        // it replaces it only when higher, so an original 4 with a recovery of 6.5
                        // uses 6.5, and with a recovery of 3 keeps 4.
                        loadCellGrade(context, recupera_de, current_student_id, savethis);
                        if (!StringUtils2.isEmpty(savethis.getString("GRADE", null))) {
                            if(option == 1) { // REEMPLAZA LA ACTIVIDAD
                                strGrade = savethis.getString("GRADE");
                                tipo = savethis.getInt("TYPE");
                                counterValue = savethis.getString("COUNTER_VALUE", null);
                            }
                            // REEMPLAZA LA ACTIVIDAD SOLO SI LA RECUPERACION ES MAYOR
                            else if (fs.toDouble(strGrade) < fs.toDouble(savethis.getString("GRADE"))) {
                                strGrade = savethis.getString("GRADE");
                                tipo = savethis.getInt("TYPE");
                                counterValue = savethis.getString("COUNTER_VALUE", null);
                            }
                        }
                    }
                    // minRequiredTemp marks an empty grade for this row, and anyEmpty remembers
                    // that at least one grade was empty.
                    boolean minRequiredTemp = false;
                    if ((tipo != 2 && StringUtils2.isEmpty(strGrade))
                            || (tipo == 2 && StringUtils2.isEmpty(counterValue)) ) {
                        minRequiredTemp = true;
                        anyEmpty = true;
                    } else
                        allEmpty = false;

                    if (tipo == 2) {
                        dconvertido = fs.toDouble(counterValue) * fs.toDouble(strGrade);
                    } else
                        dconvertido = fs.toDouble(strGrade);

                    prev_pondera = c.getDouble(c.getColumnIndex("PERCENTAGE"));

                    // Range conversion maps the value from the component's MIN and MAX to this
                    // activity's min and max, and runs only for weights below 100, so bonus rows
                    // are used unconverted.
                    if(activityData.convertirRangos && prev_pondera<100)
                        dconvertido = fs.convertRange(dconvertido, c.getDouble(c.getColumnIndex("MIN")), c.getDouble(c.getColumnIndex("MAX")), activityData.min, activityData.max);

                    // Function 4 divides: the first row's value is the dividend and each later
                    // nonzero value divides it, so 20, 4 and 0 give 5.
                    if (c.getInt(c.getColumnIndex("FUNCION")) == 4) {
                        if (c.isFirst())
                            resultadoactividad = dconvertido;
                    }
                    int funcion_columna = c.getInt(c.getColumnIndex("FUNCION"));
                    // Weighted mean. With computeAsZero, each row adds weight * value / 100, and
                    // empty grades count as 0. Otherwise empty grades are left out, weights of 100
                    // or more in size become bonus, and the other rows add weight * value to the
                    // sum and the weight to porcentaje_total for the division below.
                    if (funcion_columna == 0) {
                        if(computeAsZero)
                            resultadoactividad += prev_pondera * dconvertido / 100.0;
                        else {
                            // ignore if grade is empty
                            if (minRequiredTemp)
                                ;
                            else if (Math.abs(prev_pondera) >= 100)
                                bonificacion_total += prev_pondera * dconvertido / 100.0;
                            else {
                                resultadoactividad += prev_pondera * dconvertido;
                                porcentaje_total += Math.abs(prev_pondera);
                            }
                        }
                    } else {
                        if (funcion_columna == 3)
                            resultadoactividad *= dconvertido;
                        else if (funcion_columna == 4 && !c.isFirst()) {
                            if (dconvertido != 0)
                                resultadoactividad /= dconvertido;
                        }
                        // ignore if grade is empty
                        else if (!minRequiredTemp || computeAsZero) {
                            if (dconvertido > maximo)
                                maximo = dconvertido;
                            if (dconvertido < minimo)
                                minimo = dconvertido;
                        }
                        funcion_porcentaje = false; // dont use percentage
                    }

                    // min required
                    if (minRequired && dconvertido < minCalc && dconvertido >= 0 && minCalc > 0.0d && (!minRequiredTemp || computeAsZero))
                        minRequiredStatusFlag = true;

                    // Keeps the last row's function, which chooses between maximum and minimum
                    // below.
                    funcion_actividad = c.getInt(c.getColumnIndex("FUNCION"));

                    if (!c.moveToNext())
                        break; // last row
                }
                Logger.debug("CALCULO ANTES=" + resultadoactividad + " porcentaje_total=" + porcentaje_total + "  funcion_porcentaje=" + funcion_porcentaje + " compute_as_zero="+computeAsZero);
                // Example with computeAsZero off and weights 40 and 60: grades 8 and 6 give (320 +
                // 360) / 100 = 6.8, while grades 8 and empty give 320 / 40 = 8.0, since the
                // divisor becomes the counted weight. With computeAsZero on, the sum was already
                // divided by 100 and is kept as it is.
                if (funcion_porcentaje) {
                    if (!computeAsZero) {
                        // percentages add up to 100 unless some grades are empty
                        double divisor = 100.0;
                        if (anyEmpty)
                            divisor = porcentaje_total;
                        // A zero divisor, which happens when every weighted grade is empty, leaves
                        // only the bonus.
                        resultadoactividad = (divisor != 0 ? resultadoactividad / divisor : 0) + bonificacion_total;
                    }
                }
                // check for max or min column
                else if (funcion_actividad == 2)
                    resultadoactividad = maximo;
                else if (funcion_actividad == 1)
                    resultadoactividad = minimo;

                // save new value in database
                ContentValues cv = new ContentValues();
                // Rounding happens before the clamp and the minimum-required cap, in the same
                // order as in the formula path.
                if(activityData.saveRounded) {
                    final int[] preferences = fs.getRoundingSettings(context,task_id);
                    final int integers = preferences[1];
                    final int decimals = preferences[0];
                    resultadoactividad = fs.toDouble(AppUtils.roundNumber(resultadoactividad + "", integers, decimals));
                }
                // Clamps to the activity's range, as in the formula path.
                ActivityDataObject task = ActivityDataObject.load(context, task_id);
                if (resultadoactividad > task.max)
                    resultadoactividad = task.max;
                else if (resultadoactividad < task.min)
                    resultadoactividad = task.min;
                if(minRequiredStatusFlag) {
                    if(resultadoactividad>min_calc_default && min_calc_default>0)
                        resultadoactividad = min_calc_default;
                }
                if(allEmpty)
                    cv.put("GRADE","");
                else
                    cv.put("GRADE", resultadoactividad);
                // Same update as in the formula path: only an existing CELL row is changed.
                dbh.updateRow("CELL", cv, " STUDENTID=" + current_student_id + "  AND ACTIVITYID=" + task_id);
                if (column >= 0) { // we have column
                    extras.putLong("currentstudentid", current_student_id);
                    extras.putInt("col", column);
                    if(allEmpty)
                        extras.putString("calculo", "-");
                    else
                        extras.putString("calculo", resultadoactividad + "");
                    CalcResultRunnable r = new CalcResultRunnable(extras);
                    ((Activity) context).runOnUiThread(r);
                }
            }
            else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getTableOf(TableFixHeadersAdapter.this) == null)
                                return;
                            BodyCellView v = getTableOf(TableFixHeadersAdapter.this).getCell(row, column);
                            if (v != null) {
                                v.setGradeText(null, 3);
                                v.getData().grade = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            c.close();
        }
    }

    // normal calculation
    public void calculateActivity(long activity_id, int column) {
        // Returns at once when there is no column, no table or no context, before any database
        // access.
        if(column<0 || table==null || context == null) return;
        // Starts from the default preference and takes the activity's own COMPUTE_AS_ZERO flag
        // when the activity loads; if loading throws, the default stays.
        boolean computeAsZero = PreferencesStore.getInstance(context).getDefaultBoolean(context,13); // default with empty grades
        try {
            ActivityDataObject co = ActivityDataObject.load(context, activity_id);
            computeAsZero = co.computeAsZero;
        }
        catch (Exception e) {
            Logger.debug(e.getMessage());
        }

        // CHECK LOCK
        if(AppUtils.isLocked(context,activity_id))
            return; // do nothing if locked

        // loop for all students
        for(int student_index=0; student_index< getStudentCount(); student_index++) {
            // The student id is read from the table's cell view for this row, so rows for which
            // getCell returns null are not recomputed.
            BodyCellView current_cell = table.getCell(student_index,column);
            if(current_cell==null) continue;
            long current_student_id = current_cell.getData().studentId;
            // A fresh list for each student, passed to updateCalculationsRecursive.
            ArrayList parsedActivities = new ArrayList<>(15);
            calculateCell(activity_id,student_index,column,current_student_id, computeAsZero);
            // update children recursively
            AppUtils.updateCalculationsRecursive(context, this,student_index,activity_id,current_student_id,parsedActivities);
        }
    }

    /**
     * Carries one computed value to the UI thread. The Bundle is read in the constructor on the
     * calling thread, and run hands the student id, column and text to setGradeByCellId. A missing
     * table is ignored, and any exception is printed.
     */
    public class CalcResultRunnable implements Runnable {
        public long currentstudentid;
        public int col;
        public String calculo;
        public CalcResultRunnable(Bundle extras) {
            this.currentstudentid = extras.getLong("currentstudentid");
            this.col = extras.getInt("col");
            this.calculo = extras.getString("calculo");
        }
        @Override
        public void run() {
            try {
                if (getTableOf(TableFixHeadersAdapter.this) == null) return;
                getTableOf(TableFixHeadersAdapter.this).setGradeByCellId(currentstudentid, col, calculo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the header at list position i; throws for an index outside colCabecera.
     */
    public ActivityDataObject getActivity(int i) {
        return colCabecera.get(i);
    }

    /**
     * The setters only change the ids; nothing is reloaded.
     */
    public void setGroupId(int value) {
        groupId = value;
    }

    public void setTermId(int value) {
        trimId = value;
    }

    public void setTabId(int value) {
        tabId = value;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getTermId() {
        return trimId;
    }

    public int getTabId() {
        return tabId;
    }

    /**
     * Looks the activity up by id and returns its header's defaultIndex, not its list position;
     * returns -1 when no loaded column has that id.
     */
    public int getActivityPosition(long activityId) {
        for(int i=0;i<this.colCabecera.size();i++) {
            if(colCabecera.get(i).activityId == activityId)
                return colCabecera.get(i).defaultIndex;
        }
        return -1;
    }

    public final PreferencesStore getPreferences() {
        return PreferencesStore.getInstance(context);
    }

    /**
     * Returns the live alumnos list, not a copy, so changes made through it change the adapter's
     * data.
     */
    public ArrayList getStudents() {
        return alumnos;
    }
    /**
     * Puts GRADE, COUNTER_VALUE and TYPE of the student's cell in the given activity into s. With
     * no matching row, s is left as it was, so callers reading GRADE with a null default see null.
     * The context parameter is used for the query instead of the field.
     */
    public final void loadCellGrade(Context context, long wactivityid, long wstudentid, Bundle s) {
        String query = "SELECT C.STUDENTID, C.GRADE, C.ACTIVITYID, GT.TYPE, GT.COUNTER_VALUE  FROM CELL C, ACTIVITY A, GRADE_TYPE GT  WHERE C.ACTIVITYID=A.ID AND A.ID=" + wactivityid + " AND C.STUDENTID=" + wstudentid + " AND A.GRADETYPEID=GT.ID ";
        Cursor c;
        c= DatabaseHelper.getInstance(context).query(query);
        if(s==null)
            s = new Bundle();
        if(c.moveToFirst()) {
            s.putString("GRADE", c.getString(c.getColumnIndex("GRADE")));
            s.putString("COUNTER_VALUE",c.getString(c.getColumnIndex("COUNTER_VALUE")));
            s.putInt("TYPE",c.getInt(c.getColumnIndex("TYPE")));
        }
        c.close();
    }

    /**
     * Builds display names in alumnos order with 1-based positions, so the third student gets
     * position 3.
     */
    public ArrayList<GradesFragment.StudentEntry> getStudentNames() {
        ArrayList<GradesFragment.StudentEntry> studentNames = new ArrayList<>();
        for (int i = 0; i < alumnos.size(); i++) {
            String fullName = AppUtils.formatFullName(PreferencesStore.getInstance(context), alumnos.get(i).name,alumnos.get(i).surname);
            GradesFragment.StudentEntry tempStudent = new GradesFragment.StudentEntry(fullName, i + 1);
            studentNames.add(tempStudent);
        }
        return studentNames;
    }

    /**
     * Method for select a random student from the list of students
     *
     * @param rand Number generator instance
     * @param students List of students
     * @return String with the number and the student name
     */
    public String pickRandomStudent(Random rand, ArrayList<GradesFragment.StudentEntry> students) {
        String randomStudent = "";
        if(students == null) {
            return randomStudent;
        }
        if(students.size() > 0) {
            int index = rand.nextInt(students.size());
            randomStudent = students.get(index).position + ". " + students.get(index).name;
            students.remove(index);
        }
        return randomStudent;
    }

    // Variables
    public String groupName;
    public String room;
    /**
     * Ids given to reset or the setters; loadData also updates groupId and trimId.
     */
    public int groupId;
    public int trimId;
    public int tabId;
    /**
     * cellsByStudent.get(r).get(c) is the cell of alumnos.get(r) in the column colCabecera.get(c),
     * as loadData builds the lists and addColumn2, addStudent and deleteColumn keep them.
     */
    public ArrayList<ArrayList<CellData>> cellsByStudent = null;
    public ArrayList<ActivityDataObject> colCabecera = null;
    public ArrayList<ColumnInfo> alumnos = null;

}
