/*
 * Fills Android Spinners from SQL over courses, terms, groups, tabs, activities, grade types and
 * comments, looks up single values by id, and copies courses, groups and rubrics into new rows.
 * Each filler queries the DatabaseHelper singleton, builds item objects, sets a new ArrayAdapter,
 * and most then select a positive id through selectSpinnerById. Copying chains downward:
 * copyCourse and copyTerm create the group with copyGroup and tabs with insertTab, then call
 * copyGroupContent per tab and term, which uses insertActivity, copyRubricaScores and finally
 * copyActivityCalculations with the old-to-new activity id map. The class has no fields; shared
 * state lives in the database and PreferencesStore.
 */
package unnamed;

import com.tordador.cuadernoprofesor.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.util.SparseIntArray;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.tordador.cuadernoprofesor.asistencia.BorrarDuplicadosAsistenciaWorker;
import com.tordador.tablefixheaders.adapters.ActivityDataObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

/**
 * Holds no fields, so each method works from its arguments plus the DatabaseHelper singleton
 * reached through the Context and PreferencesStore; any two instances behave alike.
 */
public class SchoolSpinnerHelper {

    /**
     * Returns the unordered terms query; the same SQL with order=true is what
     * fillTermsSpinnerInternal and fillTermsSpinnerWithHint run. The ID column is repeated as _id,
     * the column name Android's CursorAdapter requires, so callers can bind the result to such an
     * adapter.
     */
    public String getTermsQuery() {
        return buildTermsQuery(false);
    }

    /**
     * Returns the unordered query for groups of the active course; fillGroupsSpinnerWithLayout
     * runs the ordered form of the same SQL.
     */
    public String getGroupsQuery() {
        return buildGroupsQueryActive(false);
    }

    /**
     * Joins GROUPS to CURSO and keeps only groups whose course row has ACTIVO=1. With order=true
     * the string gains " ORDER BY G.NAME"; otherwise rows come back in whatever order the database
     * returns.
     */
    public String buildGroupsQueryActive(boolean order) {
        String query = "SELECT G.ID, G.NAME, G.ID AS _id, COLOR, AULA  FROM GROUPS G, CURSO C WHERE C.ID=G.CURSOID AND ACTIVO=1";
        if (order) {
            query +=" ORDER BY G.NAME";
        }
        return query;
    }

    /**
     * Unlike the active-course variant, filters on the course id alone, so groups of inactive
     * courses are included. The id is concatenated into the SQL text: courseId 3 yields "... AND
     * C.ID=3".
     */
    public String buildGroupsQueryForCourse(int courseId, boolean order) {
        String query = "SELECT G.ID, G.NAME, G.ID AS _id, COLOR, AULA  FROM GROUPS G, CURSO C WHERE C.ID=G.CURSOID AND C.ID=" + courseId;
        if (order) {
            query += " ORDER BY G.NAME";
        }
        return query;
    }

    /**
     * Uses courseId 0, which makes fillTermsSpinnerInternal list terms of the active course rather
     * than of a specific one.
     */
    public void fillTermsSpinnerDefault(Context ctx, Spinner spin, long termSelected) {
        int layoutItem = android.R.layout.simple_spinner_dropdown_item;
        int courseId = 0;
        fillTermsSpinnerInternal(ctx, spin, termSelected, layoutItem, courseId);
    }

    /**
     * Shared body of the term fillers. It picks the query by courseId, reads every row into
     * SpinnerItem(_id, NAME), closes the cursor, replaces the spinner's adapter and, for a
     * positive termSelected, moves the selection onto that term. An empty result still installs an
     * adapter, leaving the spinner with no items.
     */
    public void fillTermsSpinnerInternal(Context ctx, Spinner spin, long termSelected, int layoutItem, int courseId) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();

        String query;

        // Any positive courseId scopes the list to that course whatever its ACTIVO flag; zero or a
        // negative value falls back to the active course.
        if (courseId > 0) {
            query = buildTermsQueryForCourse(courseId, true);
        } else {
            query = buildTermsQuery(true);
        }

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("NAME")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();


        // The previous adapter is detached before the new one is set, so the spinner never shows a
        // mix of old and new items.
        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        // The collapsed view uses layoutItem while the drop-down always uses the platform dropdown
        // item, so only the collapsed look varies between callers.
        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, layoutItem, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        // A termSelected of 0 or below keeps the adapter's default position; a positive id not
        // present in the list also leaves that default, since selectSpinnerById then changes
        // nothing.
        if (termSelected > 0) {
            selectSpinnerById(spin, termSelected);
        }
    }

    /**
     * Same as the default filler but with a caller-chosen layout for the collapsed view; the list
     * is always terms of the active course.
     */
    public void fillTermsSpinnerWithLayout(Context ctx, Spinner spin, long termSelected, int layoutItem) {
        int courseId = 0;
        fillTermsSpinnerInternal(ctx, spin, termSelected, layoutItem, courseId);
    }

    /**
     * Lists terms of the given course; passing 0 gives the active course's terms, same as
     * fillTermsSpinnerDefault.
     */
    public void fillTermsSpinnerByCourse(Context ctx, Spinner spin, long termSelected, int courseId) {
        int layoutItem = android.R.layout.simple_spinner_dropdown_item;
        fillTermsSpinnerInternal(ctx, spin, termSelected, layoutItem, courseId);
    }

    /**
     * Active-course term query: T.ID is selected twice, once as ID and once as _id, and the
     * fillers read the _id copy. Ordering is by term name, not by id.
     */
    public String buildTermsQuery(boolean order) {
        String query = "SELECT T.ID, T.NAME,  T.ID AS _id FROM TERM  T, CURSO C WHERE C.ID=T.CURSOID AND ACTIVO=1";
        if (order) {
            query = query + " ORDER BY T.NAME";
        }

        return query;
    }

    /**
     * Course-scoped term query; copyGroupTabs builds an equivalent string inline, aliasing only
     * ID. Example: courseId 5 with order=true ends in "C.ID=5 ORDER BY T.NAME".
     */
    public String buildTermsQueryForCourse(int courseId, boolean order) {
        String query = "SELECT T.ID, T.NAME,  T.ID AS _id FROM TERM  T, CURSO C WHERE C.ID=T.CURSOID AND C.ID=" + courseId;
        if (order) {
            query = query + " ORDER BY T.NAME";
        }

        return query;
    }

    /**
     * Groups of the active course in the default dropdown layout, without classroom suffixes;
     * returns the name of the selected group, or of the first group when groupSelected is not
     * found.
     */
    public String fillGroupsSpinnerSelected(Context ctx, Spinner spin, long groupSelected) {
        int layout = android.R.layout.simple_spinner_dropdown_item;
        boolean showClassRoom = false;
        return fillGroupsSpinnerWithLayout(ctx, spin, groupSelected, layout, showClassRoom);
    }

    /**
     * Passes groupSelected 0, so no selection is made and the returned name is that of the first
     * group by name, or null if the active course has no groups.
     */
    public String fillGroupsSpinnerNoSelection(Context ctx, Spinner spin) {
        return fillGroupsSpinnerWithLayout(ctx, spin, 0, android.R.layout.simple_spinner_dropdown_item, false);
    }

    /**
     * Lets the caller turn on the classroom suffix; when showRoom is true the returned name is the
     * suffixed label if groupSelected matches.
     */
    public String fillGroupsSpinnerShowRoom(Context ctx, Spinner spin, long groupSelected, boolean showRoom) {
        return fillGroupsSpinnerWithLayout(ctx, spin, groupSelected, android.R.layout.simple_spinner_dropdown_item, showRoom);
    }

    /**
     * Builds the group list, installs a PairSpinnerAdapter and returns a display name. The name
     * starts as the NAME of the first row (alphabetical because of the ordered query) and is
     * replaced by the selected item's label when groupSelected matches; with no rows it stays
     * null.
     */
    public String fillGroupsSpinnerWithLayout(Context ctx, Spinner spin, long groupSelected, int layout, boolean showClassRoom){
        LinkedList<SpinnerItem> lista = new LinkedList<>();

        // The query is always the active-course one, so groups of other courses never appear here.
        Cursor c = DatabaseHelper.getInstance(ctx).query(buildGroupsQueryActive(true));
        String groupNameSelected = null;
        if (c.moveToFirst()) {
            groupNameSelected=c.getString(c.getColumnIndex("NAME"));
            do {
                String classroom = c.getString(c.getColumnIndex("AULA"));

                String text;
                // The suffix is added only if requested and the AULA value is non-empty: NAME "2B"
                // with AULA "Lab 1" becomes "2B (Lab 1)", while an empty AULA leaves "2B".
                if (showClassRoom && !StringUtils2.isEmpty(classroom)){
                    text = c.getString(c.getColumnIndex("NAME")) + " ("+classroom+")";
                } else {
                    text = c.getString(c.getColumnIndex("NAME"));
                }

                // The item keeps the raw AULA and COLOR besides the display text, so the classroom
                // stays available even when it is not shown in the label.
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("ID")),
                        text,
                        c.getString(c.getColumnIndex("AULA")),
                        c.getInt(c.getColumnIndex("COLOR")));

                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();



        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        // Unlike the other fillers, no drop-down resource is set here; the item layout passed to
        // PairSpinnerAdapter is all that is configured.
        ArrayAdapter dataAdapter = new PairSpinnerAdapter(ctx, layout, android.R.id.text1, lista);
        spin.setAdapter(dataAdapter);

        if (groupSelected > 0) {
            // The returned position indexes the same adapter, so reading the item back gives its
            // label including any classroom suffix; -1 means no match and keeps the first group's
            // name.
            int position = selectSpinnerById(spin, groupSelected);
            if (position>=0) {
                groupNameSelected = ((SpinnerItem) dataAdapter.getItem(position)).label;
            }
        }

        return groupNameSelected;
    }

    /**
     * Lists every grade type, ordered by TYPE then NAME, as AppUtils.LabeledValue items rather
     * than SpinnerItem; selectSpinnerItemById casts to that type and is the selector that matches
     * this list. A null spinner or context returns without touching the database.
     */
    public void fillGradeTypeSpinner(Context ctx, Spinner spin) {
        if (spin==null || ctx==null){
            return;
        }

        String query = "SELECT ID AS _id, NAME, TYPE FROM GRADE_TYPE ORDER BY TYPE, NAME";

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        List lista = new ArrayList();
        if (c.moveToFirst()) {
            // TYPE is used directly as an index into the array_tipo_nota string array, so every
            // stored TYPE must lie between 0 and the array length minus one, or the lookup throws
            // ArrayIndexOutOfBoundsException.
            String[] grade_types = ctx.getResources().getStringArray(R.array.array_tipo_nota);
            do {
                AppUtils.LabeledValue item = new AppUtils.LabeledValue();
                item.id = c.getInt(c.getColumnIndex("_id"));
                item.order =  c.getInt(c.getColumnIndex("TYPE"));
                item.note = grade_types[c.getInt(c.getColumnIndex("TYPE"))];
                // Label example: NAME "Exam" whose TYPE indexes the array text "T" shows as "Exam
                // (T)", with two spaces before the parenthesis; order keeps the raw TYPE for
                // sorting-related use by the item.
                item.label =  c.getString(c.getColumnIndex("NAME")) + "  (" + item.note +")";
                lista.add(item);
            } while (c.moveToNext());

        }

        // The collapsed view uses simple_spinner_item, while most fillers default to the dropdown
        // item for both states. The cursor is closed only after the adapter is set.
        ArrayAdapter<AppUtils.LabeledValue> dataAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
        c.close();
    }

    /**
     * Fills from a cursor the caller supplies, which must expose ID and NAME columns; the method
     * closes that cursor once read, so the caller must not use it afterwards. If spin, ctx or c is
     * null it returns early and leaves c open.
     */
    public void fillSpinnerFromCursor(Context ctx, Spinner spin, Cursor c, long idElemToSelect) {
        if (spin==null || ctx==null || c==null){
            return;
        }

        LinkedList<SpinnerItem> lista = new LinkedList<>();

        if (c.moveToFirst()) {
            do {
                String itemName = c.getString(c.getColumnIndex("NAME"));

                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("ID")),
                        itemName);
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();


        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        if (idElemToSelect > 0) {
            selectSpinnerById(spin, idElemToSelect);
        }
    }

    /**
     * Like fillSpinnerFromCursor but puts a title row first and can append a value from a named
     * extra column. The cursor needs ID and NAME, plus the column nombreCampoInfo when that
     * argument is non-empty, and is closed here.
     */
    public void fillSpinnerFromCursorWithSuffix(Context ctx, Spinner spin, Cursor cur, String titulo, long idElemToSelect, int layoutItem, String nombreCampoInfo) {
        if (spin==null || ctx==null || cur==null){
            return;
        }
        LinkedList<SpinnerItem> lista = new LinkedList<>();
        // The title row carries id 0; because selection happens only for positive ids, it is never
        // picked by id, and getSelectedId returns 0 while it is selected.
        lista.add(new SpinnerItem(0, titulo));

        if (cur.moveToFirst()) {
            do {
                String txt = cur.getString(cur.getColumnIndex("NAME"));
                // Both the column name and that row's value must be non-empty: NAME "Ana" with
                // info "3B" becomes "Ana (3B)", and a row whose info is empty keeps plain "Ana".
                if (!StringUtils2.isEmpty(nombreCampoInfo) && !StringUtils2.isEmpty(cur.getString(cur.getColumnIndex(nombreCampoInfo)))) {
                    txt += " (" + cur.getString(cur.getColumnIndex(nombreCampoInfo)) + ")";
                }
                SpinnerItem item = new SpinnerItem(cur.getInt(cur.getColumnIndex("ID")), txt);
                lista.add(item);

            } while (cur.moveToNext());

        }
        cur.close();


        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, layoutItem, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        if (idElemToSelect > 0) {
            selectSpinnerById(spin, idElemToSelect);
        }
    }

    /**
     * Builds a title of two dashes around the localized students string and passes no info column,
     * so labels are NAME alone.
     */
    public void fillSpinnerWithDashes(Context ctx, Spinner spin, Cursor c, long studentToSelect) {
        String titulo = "--"+ctx.getResources().getString(R.string.students)+"--";
        String txtInfo = null;

        fillSpinnerWithTitle(ctx, spin, c, titulo, studentToSelect, txtInfo);
    }

    /**
     * Fixes the collapsed layout to the dropdown item; otherwise identical to
     * fillSpinnerFromCursorWithSuffix, including closing the cursor.
     */
    public void fillSpinnerWithTitle(Context ctx, Spinner spin, Cursor cur, String titulo, long idElemToSelect, String txtInfo) {
        int layoutItem = android.R.layout.simple_spinner_dropdown_item;
        fillSpinnerFromCursorWithSuffix(ctx, spin, cur, titulo, idElemToSelect, layoutItem, txtInfo);
    }

    /**
     * Default-layout form of fillCoursesSpinnerWithLayout.
     */
    public void fillCoursesSpinner(Context ctx, Spinner spin, long idCourseSelected) {
        int layout = android.R.layout.simple_spinner_dropdown_item;
        fillCoursesSpinnerWithLayout(ctx, spin, idCourseSelected, layout);
    }

    /**
     * Lists every course, active or not, in database order with no ORDER BY; the ACTIVO column is
     * read as a string and stored as the item's third value.
     */
    public void fillCoursesSpinnerWithLayout(Context ctx, Spinner spin, long idCourseSelected, int layout) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();

        Cursor c = DatabaseHelper.getInstance(ctx).query("SELECT ID, NAME, ACTIVO FROM CURSO");
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("ID")),
                        c.getString(c.getColumnIndex("NAME")),
                        c.getString(c.getColumnIndex("ACTIVO")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();


        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, layout, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        if (idCourseSelected > 0) {
            selectSpinnerById(spin, idCourseSelected);
        }
    }

    /**
     * Default-layout form of fillTabsSpinnerForGroup.
     */
    public void fillTabsSpinner(Context ctx, Spinner spin,  long tabSelected, long idGroup) {
            int layoutItem = android.R.layout.simple_spinner_dropdown_item;
            fillTabsSpinnerForGroup(ctx, spin, tabSelected, layoutItem, idGroup);
    }

    /**
     * Lists tabs linked to the group through TABS_GROUPS, sorted by name ignoring case; tabs
     * without a link row for this group are absent, unlike getTabsForGroup which falls back to all
     * tabs.
     */
    public void fillTabsSpinnerForGroup(Context ctx, Spinner spin, long tabSelected, int layoutItem, long idGroup) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();

        String query = "SELECT T.ID as _id, T.NAME, T.DELETABLE, T.TYPE " +
                " FROM TABS T, TABS_GROUPS TG " +
                "WHERE T.ID=TG.TABID " +
                "AND TG.GROUPID="+idGroup+" " +
                "ORDER BY T.NAME COLLATE NOCASE";

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("NAME")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();


        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, layoutItem, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);

        if (tabSelected > 0) {
            selectSpinnerById(spin, tabSelected);
        }
    }

    /**
     * Lists the group's PLANO rows labelled by their NOMBRE text; the caller picks the collapsed
     * layout, and a positive floorPlanSelected is selected afterwards.
     */
    public void fillFloorPlanSpinner(Context ctx, Spinner spin, long floorPlanSelected, long groupId, int layoutItem) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();

        String query = "SELECT ID AS _id, NOMBRE, TIPO, NUM_COLS, ZOOM FROM PLANO WHERE GROUPID=" + groupId;
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("NOMBRE")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();


        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, layoutItem, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
        if (floorPlanSelected > 0) {
            selectSpinnerById(spin, floorPlanSelected);
        }
    }

    /**
     * Restricts the list to GRADE_TYPE rows whose TYPE equals 7, with no ORDER BY, then selects
     * gradeTypeSelected if positive.
     */
    public void fillGradeTypeSpinnerType7(Context ctx, Spinner spin, long gradeTypeSelected) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();

        String query = "SELECT ID AS _id, NAME, TYPE FROM GRADE_TYPE WHERE TYPE=7";
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("NAME")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();


        if (spin.getAdapter() != null) {
            spin.setAdapter(null);
        }

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
        if (gradeTypeSelected > 0) {
            selectSpinnerById(spin, gradeTypeSelected);
        }

    }

    /**
     * Offers the distinct non-empty texts of TYPE=1 rows in COMMENTS for the current course,
     * newest FECHA first, after a localized prompt row.
     */
    public void fillCommentsSpinnerType1(Context ctx, Spinner spin) {
        int index = 0;
        LinkedList<SpinnerItem> lista = new LinkedList<>();
        // Ids here are list positions, not database ids: the prompt takes 0 and each kept text the
        // next number. Empty texts are skipped before index grows, so three rows where the second
        // is empty give ids 0, 1, 2 for prompt, first and third.
        lista.add(new SpinnerItem(index++, ctx.getString(R.string.select_comment), null));

        // getCurrentCourseId supplies the course and returns 1 when no course is active, so course
        // 1's comments are shown in that case.
        String query = "SELECT DISTINCT TEXTO AS NOTES FROM COMMENTS WHERE TYPE=1 AND CURSOID="+getCurrentCourseId(ctx)+" ORDER BY FECHA DESC";
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                String aux = c.getString(c.getColumnIndex("NOTES"));
                if (!StringUtils2.isEmpty(aux)) {
                    SpinnerItem item = new SpinnerItem(index++, aux, null);
                    lista.add(item);
                }
            } while (c.moveToNext());

        }
        c.close();


        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
    }

    /**
     * Same as the TYPE=1 list but for TYPE=7 and without ordering, so texts arrive in database
     * order.
     */
    public void fillCommentsSpinnerType7(Context ctx, Spinner spin) {
        int index = 0;
        LinkedList<SpinnerItem> lista = new LinkedList<>();
        lista.add(new SpinnerItem(index++, ctx.getString(R.string.select_comment), null));

        String query = "SELECT DISTINCT TEXTO AS NOTES FROM COMMENTS WHERE TYPE=7 AND CURSOID="+getCurrentCourseId(ctx);
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                String aux = c.getString(c.getColumnIndex("NOTES"));
                if (!StringUtils2.isEmpty(aux)) {
                    SpinnerItem item = new SpinnerItem(index++, aux, null);
                    lista.add(item);
                }
            } while (c.moveToNext());

        }
        c.close();


        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
    }

    /**
     * TYPE=3 variant of the comment list, also unordered; ids are positions as in
     * fillCommentsSpinnerType1.
     */
    public void fillCommentsSpinnerType3(Context ctx, Spinner spin) {
        int index = 0;
        LinkedList<SpinnerItem> lista = new LinkedList<>();
        lista.add(new SpinnerItem(index++, ctx.getString(R.string.select_comment), null));

        String query = "SELECT DISTINCT TEXTO AS NOTES FROM COMMENTS WHERE TYPE=3 AND CURSOID="+getCurrentCourseId(ctx);
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                String notaTxt = c.getString(c.getColumnIndex("NOTES"));
                if (!StringUtils2.isEmpty(notaTxt)) {
                    SpinnerItem item = new SpinnerItem(index++, notaTxt, null);
                    lista.add(item);
                }
            } while (c.moveToNext());

        }
        c.close();


        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
    }

    /**
     * Lists unlinked activities of one group, term and tab by title after a prompt row. Any
     * exception, such as a missing LINKED column, is caught and the LINKED and LINKED_PARENT
     * columns are added to ACTIVITY and CELL; the spinner is not filled in that call.
     */
    public void fillActivitySpinner(Context ctx, Spinner spin, long termId, long tabId, int groupId) {
        try {
            LinkedList<SpinnerItem> lista = new LinkedList<>();
            // The prompt row uses id -1, so getSelectedId returns -1 while it is selected,
            // distinct from any real activity id.
            int index = -1;
            lista.add(new SpinnerItem(index, ctx.getString(R.string.select_activity), null));

            // LINKED=0 excludes linked activities; the catch block creates that column with
            // default 0 when it is absent.
            String query = "SELECT ID, TITLE AS NAME FROM ACTIVITY WHERE GROUPID="+groupId+" AND TERMID="+termId+" AND TABID=" + tabId + " AND LINKED=0 ORDER BY TITLE";
            Cursor c = DatabaseHelper.getInstance(ctx).query(query);
            if (c.moveToFirst()) {
                do {
                    SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("ID")),
                            c.getString(c.getColumnIndex("NAME")),
                            null);
                    lista.add(item);
                } while (c.moveToNext());

            }
            c.close();


            ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(dataAdapter);
        } catch (Exception e) {
            DatabaseHelper.getInstance(ctx).addColumnIfMissing("ACTIVITY", "LINKED", "INTEGER DEFAULT 0");
            DatabaseHelper.getInstance(ctx).addColumnIfMissing("ACTIVITY", "LINKED_PARENT", "INTEGER DEFAULT -1");
            DatabaseHelper.getInstance(ctx).addColumnIfMissing("CELL", "LINKED", "INTEGER DEFAULT 0");
            DatabaseHelper.getInstance(ctx).addColumnIfMissing("CELL", "LINKED_PARENT", "INTEGER DEFAULT -1");
        }
    }

    /**
     * For each pair of original and new main activity ids, copies every CALCULATIONS row of the
     * original, rewriting ACTIVITYID through idsOrigNewAux and MAINACTIVITYID to the new id. It
     * must run after all activities of the copy are inserted so the map is complete.
     */
    public void copyActivityCalculations(Context ctx, ArrayList<Pair<Integer, Integer>> IdsOrigIds, SparseIntArray idsOrigNewAux) {
        for (Pair<Integer, Integer> par : IdsOrigIds) {
            ContentValues values;
            String query2 = "SELECT * FROM CALCULATIONS WHERE MAINACTIVITYID=" + par.first;
            Cursor c2 = DatabaseHelper.getInstance(ctx).query(query2);
            if (c2.moveToFirst()) {
                values = new ContentValues();
                do {
                    int idActivityOrig = c2.getInt(c2.getColumnIndex("ACTIVITYID"));
                    double porcentaje = c2.getDouble(c2.getColumnIndex("PERCENTAGE"));
                    int fun = c2.getInt(c2.getColumnIndex("FUNCION"));

                    // values is reused across rows and cleared each time, so no column from one
                    // row carries into the next insert.
                    values.clear();
                    values.put("FUNCION", Integer.valueOf(fun));
                    values.put("PERCENTAGE", Double.valueOf(porcentaje));
                    // SparseIntArray.get returns 0 for a missing key, so a component activity not
                    // copied in the same call is stored with ACTIVITYID 0. Example: pair (10, 55)
                    // and map {10→55, 11→56}; a row with ACTIVITYID 11 becomes ACTIVITYID 56,
                    // MAINACTIVITYID 55.
                    values.put("ACTIVITYID", idsOrigNewAux.get(idActivityOrig));
                    values.put("MAINACTIVITYID", (Integer)par.second);
                    DatabaseHelper.getInstance(ctx).insertRow("CALCULATIONS", values);

                } while (c2.moveToNext());
            }
            c2.close();
        }
    }

    /**
     * Copies rubric scores between two students for the same activity, since activityIdTgt 0 makes
     * copyRubricaScores reuse activityIdSrc.
     */
    public void copyStudentScore(Context ctx, long activityIdSrc, long studentIdSrc, long studentIdTgt) {
        copyRubricaScores(ctx, activityIdSrc, studentIdSrc, studentIdTgt, 0);
    }

    /**
     * Copies the RUBRICA_PUNTUACION_ALUMNO rows of one student and activity to a target student
     * and activity. If the target has no rows yet, every source row is inserted with the target
     * ids; otherwise only ACTIVO is updated on target rows with the same criterion and score ids.
     * Exceptions are printed and swallowed.
     */
    public void copyRubricaScores(Context ctx, long activityIdSrc, long studentIdSrc, long studentIdTgt, long activityIdTgt) {
        try {
            String query = "SELECT * FROM RUBRICA_PUNTUACION_ALUMNO WHERE STUDENTID=" + studentIdSrc + " AND ACTIVITYID=" + activityIdSrc;
            Cursor c = DatabaseHelper.getInstance(ctx).query(query);

            // Zero means the target activity is the source activity.
            if (activityIdTgt == 0){
                activityIdTgt = activityIdSrc;
            }

            if (c.moveToFirst()) {
                //Comprobar si se ha calificado el alumno, si se ha calificado modificar, si no insertar uno nuevo
                String query2 = "SELECT * FROM RUBRICA_PUNTUACION_ALUMNO WHERE STUDENTID="+studentIdTgt+" AND ACTIVITYID="+activityIdTgt;
                Cursor c2 = DatabaseHelper.getInstance(ctx).query(query2);
                // The insert-or-update choice is made once, before the loop, from whether the
                // target already has any rows; it is not rechecked per criterion.
                boolean insertarNuevoRegValoracionAlumno = c2.getCount()==0 ?true : false;
                c2.close();

                ContentValues values = new ContentValues();
                do {
                    values.clear();
                    if (insertarNuevoRegValoracionAlumno) {
                        values.put("RUBRICA_CRITERIOS_ID", c.getLong(c.getColumnIndex("RUBRICA_CRITERIOS_ID")));
                        values.put("RUBRICA_PUNTUACIONES_ID", c.getLong(c.getColumnIndex("RUBRICA_PUNTUACIONES_ID")));
                        values.put("STUDENTID", studentIdTgt);
                        values.put("ACTIVITYID", activityIdTgt);
                        values.put("ACTIVO", c.getInt(c.getColumnIndex("ACTIVO")));
                        DatabaseHelper.getInstance(ctx).insertRow("RUBRICA_PUNTUACION_ALUMNO", values);
                    } else {
                        // Update path: a source row whose criterion and score pair has no
                        // counterpart for the target updates nothing and is not inserted.
                        values.put("ACTIVO", c.getInt(c.getColumnIndex("ACTIVO")));

                        DatabaseHelper.getInstance(ctx).updateRow("RUBRICA_PUNTUACION_ALUMNO", values, "RUBRICA_CRITERIOS_ID="+c.getLong(c.getColumnIndex("RUBRICA_CRITERIOS_ID"))+" AND RUBRICA_PUNTUACIONES_ID="+c.getLong(c.getColumnIndex("RUBRICA_PUNTUACIONES_ID")) +" AND STUDENTID="+studentIdTgt+" AND ACTIVITYID="+activityIdTgt);
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects by id in an adapter holding AppUtils.LabeledValue items, the type
     * fillGradeTypeSpinner builds. Ids of 0 or below, a null spinner or a missing adapter return
     * with no change; the first item whose id matches is selected.
     */
    public void selectSpinnerItemById(Spinner spinner, long id) {
        if (spinner==null || id<=0){
            return;
        }

        Adapter adapter = spinner.getAdapter();

        if (adapter==null){
            return;
        }

        for (int n=0; n < adapter.getCount(); n++) {
            AppUtils.LabeledValue labeledValue = (AppUtils.LabeledValue )adapter.getItem(n);
            if (id == labeledValue.id) {
                spinner.setSelection(n);
                return;
            }
        }
    }

    /**
     * Selects the first SpinnerItem whose id equals idToSearch and returns its position, or -1
     * when the id is not positive, the spinner is null, or nothing matches. The spinner must
     * already hold an ArrayAdapter of SpinnerItem, as each filler here installs before calling it.
     */
    public int selectSpinnerById(Spinner spin, long idToSearch) {
        int item =-1;

        if (idToSearch<= 0){
            return item;
        }

        if (spin==null){
            return item;
        }

        ArrayAdapter<SpinnerItem> adapter = (ArrayAdapter<SpinnerItem>) spin.getAdapter();

        for (int n=0; n < adapter.getCount(); n++) {
            SpinnerItem sp = adapter.getItem(n);
            if (idToSearch == sp.id) {
                spin.setSelection(n, true);
                item = n;
                break;
            }
        }

        return item;
    }

    /**
     * Resets the spinner to position 0 first, then selects the first item whose label and the
     * given name give equal results from FontScaleParser.parse compared with ==, returning that
     * position or -1. An empty name leaves position 0 selected and returns -1.
     */
    public int selectSpinnerByName(Spinner spin, String name) {
        int item = -1;

        if (spin==null){
            return item;
        }

        spin.setSelection(0);

        if (StringUtils2.isEmpty(name)) {
            return item;
        }

        FontScaleParser parser = new FontScaleParser();

        SpinnerItem sp;
        ArrayAdapter<SpinnerItem> adapter = (ArrayAdapter<SpinnerItem>) spin.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            sp = adapter.getItem(i);
            if (parser.parse(sp.label) == parser.parse(name)) {
                item = i;
                spin.setSelection(i, true);
                break;
            }
        }

        return item;
    }


    /**
     * Reads the SpinnerItem at the current position and returns its id; any failure, including no
     * selection (position -1) or items of another type, prints the trace and returns 0. Prompt
     * rows give 0 or -1 depending on the filler that built them.
     */
    public long getSelectedId(Spinner spinner) {
        long id;
        try {
            SpinnerItem item = (SpinnerItem) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
            id = item.id;
        } catch (Exception e) {
            e.printStackTrace();
            id = 0;
        }

        return id;
    }

    /**
     * Suited to item-selection callbacks, where the position arrives as i; returns the SpinnerItem
     * id at that position, or 0 after logging if the lookup or cast fails.
     */
    public long getSelectedSpinnerItemId(AdapterView parent, int i) {
        long aux=0;

        try {
           SpinnerItem item = (SpinnerItem) parent.getAdapter().getItem(i);
           aux = (long) item.id;
        } catch (Exception e) {
           Logger.logError("Utils.getSelectedSpinnerId()", e);
        }

        return aux;
    }

    /**
     * Has no error handling: items of another type or a bad position throw to the caller.
     */
    public String getItemText(AdapterView parent, int i) {
           SpinnerItem item = (SpinnerItem) parent.getAdapter().getItem(i);
           return item.label;
    }

    /**
     * Returns NAME for the student id, or null when no row matches.
     */
    public String getStudentName(Context ctx, long studentId) {
        String name = null;
        Cursor c;

        String query = "SELECT NAME FROM STUDENT WHERE ID=" + studentId;

        c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("NAME"));
        }
        c.close();

        return name;
    }

    /**
     * Returns SURNAME, or null when no row matches.
     */
    public String getStudentSurname(Context ctx, long studentId) {
        String surname = null;
        Cursor c;

        String query = "SELECT SURNAME FROM STUDENT WHERE ID=" + studentId;

        c = DatabaseHelper.getInstance(ctx).query(query);

        if (c.moveToFirst()) {
            surname =  c.getString(c.getColumnIndex("SURNAME"));
        }
        c.close();

        return surname;
    }

    /**
     * Joins NAME and SURNAME with one space; null when the student is missing. A NULL column is
     * concatenated as the text "null" by Java string concatenation.
     */
    public String getStudentFullName(Context ctx, long studentId) {
        String fullname = null;
        Cursor c;

        String query = "SELECT NAME, SURNAME FROM STUDENT WHERE ID=" + studentId;

        c = DatabaseHelper.getInstance(ctx).query(query);

        if (c.moveToFirst()) {
            fullname =  c.getString(c.getColumnIndex("NAME")) + " " + c.getString(c.getColumnIndex("SURNAME"));
        }
        c.close();

        return fullname;
    }

    /**
     * Unlike the student lookups, returns an empty string, not null, when the term id has no row.
     */
    public String getTermName(Context ctx, long termId) {
        String name = "";

        String query = "SELECT NAME FROM TERM WHERE ID=" + termId;

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("NAME"));
        }
        c.close();

        return name;
    }

    /**
     * Returns a three-element array: NAME, AULA and COLOR as a decimal string, all three empty
     * strings when the group is missing. copyGroup reads the first two entries.
     */
    public String[] getGroupInfo(Context ctx, long groupId) {
        String[] aux = {"", "", ""};

        String query = "SELECT NAME, AULA, COLOR FROM GROUPS WHERE ID=" + groupId;

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            aux[0] = c.getString(c.getColumnIndex("NAME"));
            aux[1] = c.getString(c.getColumnIndex("AULA"));
            // getInt yields the stored colour as an int and appending "" makes it text, so a
            // stored 255 becomes "255".
            aux[2] = c.getInt(c.getColumnIndex("COLOR")) + "";
        }
        c.close();

        return aux;
    }

    /**
     * Returns the NAME of the active course, or "" when none is active or a query fails. A null
     * DatabaseHelper yields the generated default name instead. An SQLiteException triggers
     * DatabaseHelper.updateCursoTables, and this call still returns "".
     */
    public String getCurrentCourseName(Context ctx) {
        String ret="";
        try {
            if (DatabaseHelper.getInstance(ctx) == null) {
                return getDefaultCourseName(ctx);
            }
            Cursor c = DatabaseHelper.getInstance(ctx).query("SELECT NAME FROM CURSO WHERE ACTIVO=1");
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex("NAME"));
            }
            c.close();
        } catch (SQLiteException sqlExc) {
            try {
                DatabaseHelper.updateCursoTables(ctx, DatabaseHelper.getInstance(ctx).getDatabase());
            } catch (Exception e) {
                AppUtils.reportError(ctx, "ERROR getCursoActual() crearTablaCursoActualizar()", e);
            }
        } catch (Exception e) {
            AppUtils.reportError(ctx, "ERROR getCursoActual()", e);
        }

        return ret;
    }

    /**
     * Returns the ID of a course with ACTIVO=1, taking the first row if several match, and 1 when
     * none does; the comment lists therefore fall back to course 1.
     */
    public int getCurrentCourseId(Context ctx) {
        int ret = 1;
        Cursor c = DatabaseHelper.getInstance(ctx).query("SELECT ID FROM CURSO WHERE ACTIVO=1");
        if (c.moveToFirst()) {
            ret = c.getInt(c.getColumnIndex("ID"));
        }

        c.close();
        return ret;
    }

    /**
     * Returns the grade type's NAME, or null when the id has no row.
     */
    public String getGradeTypeName(Context context, long idGradeType) {
        String name=null;
        String query = "SELECT NAME FROM GRADE_TYPE WHERE ID=" + idGradeType;
        Cursor c = DatabaseHelper.getInstance(context).query(query);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("NAME"));
        }
        c.close();
        return name;
    }

    /**
     * Reads TIPO_VALOR of a COLOR_GRADE row, returning 0 for a null context, a missing row or any
     * error. On SQLiteException it reports the error with the database version, posts a
     * notification and tries to add the TIPO_VALOR column with default 0; the value for this call
     * remains 0.
     */
    public int getColorGradeValueType(Context ctx, long idColorGrade) {
        int ret = 0;
        if (ctx==null){
            return ret;
        }
        try {
            String query = "SELECT " +
                    " TIPO_VALOR" +
                    " FROM COLOR_GRADE " +
                    "WHERE ID=" + idColorGrade;

            Cursor c = DatabaseHelper.getInstance(ctx).query(query);
            if (c.moveToFirst()) {
                ret = c.getInt(c.getColumnIndex("TIPO_VALOR"));
            }

            c.close();
        } catch (SQLiteException sqlExc) {
            sqlExc.printStackTrace();
            AppUtils.reportError(ctx, "Error getTipoValorColor. Send me a report to fix it. BD version=" + DatabaseHelper.getInstance(ctx).getDatabase().getVersion(), sqlExc);
            AppUtils.insertNotification(ctx, "BD version=" + DatabaseHelper.getInstance(ctx).getDatabase().getVersion() + ". " + sqlExc.getMessage() + " " + sqlExc.toString());
            try {
                DatabaseHelper.getInstance(ctx).executeWriteSql("ALTER TABLE COLOR_GRADE ADD COLUMN TIPO_VALOR INTEGER DEFAULT 0");
            } catch (SQLiteException s) {
                s.printStackTrace();
                AppUtils.reportError(ctx, "Error getTipoValorColor ALTER TABLE. BD version=" + DatabaseHelper.getInstance(ctx).getDatabase().getVersion(), s);
                AppUtils.insertNotification(ctx, "BD version=" + DatabaseHelper.getInstance(ctx).getDatabase().getVersion() + ". " + s.getMessage() + " " + s.toString());
            }
        } catch (Exception e) {
            AppUtils.reportError(ctx, "Error getTipoValorColor(). BD version=" + DatabaseHelper.getInstance(ctx).getDatabase().getVersion(), e);
        }

        return ret;
    }

    /**
     * Brings attendance for one group and term into line so students share the same dates, then
     * counts calls and schedules BorrarDuplicadosAsistenciaWorker every fifth one. Nothing happens
     * unless both ids are positive. Students with no attendance rows at all get every existing
     * date; if there are no such students, a one-time pass fills gaps for students with fewer rows
     * than distinct dates.
     */
    public void updateAttendance(Context ctx, DatabaseHelper db, int groupId, int termId) {

        if (termId>0 && groupId>0) {
            //Obtener los alumnos a los que habria que incluir una fecha por la existencia de una fecha en otros alumnos
            String query2 = "SELECT DISTINCT SG.STUDENTID, SG.ITACA_GRUPOID FROM STUDENT_GROUP SG " +
                    "WHERE SG.TERMID=" + termId +
                    " AND SG.GROUPID=" + groupId +
                    " AND SG.STUDENTID NOT IN (SELECT DISTINCT AL.STUDENTID FROM ATTENDANCE_LIST AL " +
                    " WHERE AL.TERMID=" + termId +
                    " AND AL.GROUPID=" + groupId + " " +
                    ")";
            // c2 holds students of the group and term that have no ATTENDANCE_LIST row for them;
            // whether it has rows decides which branch runs.
            Cursor c2 = db.query(query2);

            Logger.log("updateAttendance Encontrado " + c2.getCount() + " alumnos nuevos");
            if (c2.moveToFirst()) {
                //Obtener todas las fechas ya cargadas en la tabla
                String query3 = "SELECT DISTINCT DATE, TERMID, GROUPID FROM ATTENDANCE_LIST WHERE TERMID="+termId+" AND GROUPID="+groupId;

                // v is not cleared inside the loops because every insert puts the same six keys,
                // overwriting the previous values.
                ContentValues v = new ContentValues();

                v.clear();

                // c3 lists the distinct dates already present for this group and term and is
                // rewound with moveToFirst for each new student.
                Cursor c3 = db.query(query3);

                // Example: dates D1 and D2 exist and students S1 and S2 have no rows, so four rows
                // are inserted: (S1,D1), (S1,D2), (S2,D1), (S2,D2), each with TYPE 1.
                do {
                    long alumnoFirstId = c2.getLong(c2.getColumnIndex("STUDENTID"));
                    long itcgroupidFirst = c2.getLong(c2.getColumnIndex("ITACA_GRUPOID"));

                    //Por cada alumno añadir todas las fechas
                    if (c3.moveToFirst()) {
                        do {
                            v.put("GROUPID", groupId);
                            v.put("TERMID", termId);
                            v.put("DATE", c3.getString(c3.getColumnIndex("DATE")));
                            v.put("STUDENTID", alumnoFirstId);
                            v.put("ITACA_GRUPOID", itcgroupidFirst);
                            v.put("TYPE", 1);
                            db.insertRow("ATTENDANCE_LIST", v);
                        } while (c3.moveToNext());
                    }
                } while (c2.moveToNext());

                c3.close();
                // Clearing the "UA" flag for this group and term lets the gap-filling branch run
                // again on a later call, since new students were just added.
                PreferencesStore.getInstance(ctx).edit().putBoolean("UA"+groupId+termId, false).apply();
            } else {
                //Todos los estudiantes tienen alguna fecha..
                if (!PreferencesStore.getInstance(ctx).getBoolean("UA"+groupId+termId, false)){
                    // Reached only while the flag is false, so once this pass completes it is
                    // skipped until the other branch clears the flag again.
                    Logger.log("TODOS LOS ESTUDIANTES TIENEN ALGUNA FECHA");
                    //CONTAR NUMERO TOTAL DE FECHAS
                    String q5="SELECT DISTINCT DATE FROM ATTENDANCE_LIST WHERE TERMID="+termId+" AND GROUPID="+groupId;
                    Cursor c5 = db.query(q5);
                    // numFechas is the count of distinct dates for the group and term; a student
                    // with fewer rows than that is treated as missing some dates.
                    int numFechas = c5.getCount();
                    c5.close();
                    Logger.log("En total hay fechas="+numFechas);

                    // COUNT(DATE) counts rows per student, so NUM is compared against numFechas.
                    // Example: numFechas 3 and a student with NUM 2 enters the per-date check.
                    String q6="SELECT DISTINCT STUDENTID, COUNT(DATE) AS NUM FROM ATTENDANCE_LIST WHERE TERMID="+termId+" AND GROUPID="+groupId+" GROUP BY STUDENTID";
                    Cursor c6 = db.query(q6);

                    if (c6.moveToFirst()) {
                        ContentValues v6 = new ContentValues();
                        do {
                            if (c6.getInt(c6.getColumnIndex("NUM"))<numFechas){
                                String q7="SELECT DISTINCT DATE FROM ATTENDANCE_LIST WHERE TERMID="+termId+" AND GROUPID="+groupId;
                                Cursor c7 = db.query(q7);
                                if (c7.moveToFirst()) {
                                    do {
                                        // For each distinct date, q8 looks for that student's row
                                        // on that date; only when none exists is a row inserted,
                                        // so dates the student already has are not duplicated.
                                        String q8="SELECT DISTINCT DATE, STUDENTID FROM ATTENDANCE_LIST WHERE "+
                                                "TERMID="+termId+
                                                " AND GROUPID="+groupId+
                                                " AND STUDENTID="+c6.getInt(c6.getColumnIndex("STUDENTID"))+
                                                " AND DATE='"+c7.getString(c7.getColumnIndex("DATE"))+"'";
                                        Cursor c8 = db.query(q8);
                                        if (c8.getCount()==0){
                                            v6.clear();
                                            // Rows added here set five columns and leave
                                            // ITACA_GRUPOID out, unlike the new-student branch.
                                            v6.put("GROUPID", groupId);
                                            v6.put("TERMID", termId);
                                            v6.put("DATE", c7.getString(c7.getColumnIndex("DATE")));
                                            v6.put("STUDENTID", c6.getLong(c6.getColumnIndex("STUDENTID")));
                                            v6.put("TYPE", 1);
                                            db.insertRow("ATTENDANCE_LIST", v6);
                                        }
                                        c8.close();
                                    } while (c7.moveToNext());
                                }
                                c7.close();
                            }

                        } while (c6.moveToNext());
                    }
                    c6.close();
                    // Setting the flag true marks the gap-filling pass done for this group and
                    // term.
                    PreferencesStore.getInstance(ctx).edit().putBoolean("UA"+groupId+termId, true).apply();
                }
            }

            c2.close();

            // The run counter is one value for all groups and terms, read with default 0,
            // incremented and written back on each call with positive ids.
            long numRuns = PreferencesStore.getInstance(ctx).getLong("NUM_RUNS_DELETE_DUPLICATE_ATTENDANCE", 0);
            numRuns++;

            // Cada 5 ejecuciones se lanza el worker que borra duplicados de asistencia
            if ((numRuns) % 5 == 0) {
                // Example: a stored value of 9 becomes 10 and 10 % 5 == 0, so the worker is
                // enqueued with this call's TERMID and GROUPID; 11 through 14 enqueue nothing.
                Logger.logInfo("Ejecutar Worker termid="+termId+" groupid="+groupId);
                androidx.work.Data data = new androidx.work.Data.Builder()
                        .putInt("TERMID", termId)
                        .putInt("GROUPID", groupId)
                        .build();

                OneTimeWorkRequest w = ((OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(BorrarDuplicadosAsistenciaWorker.class).setInputData(data)).build();

                WorkManager.getInstance(ctx).enqueue(w);
            }
            PreferencesStore.getInstance(ctx).edit().putLong("NUM_RUNS_DELETE_DUPLICATE_ATTENDANCE", numRuns).apply();
        }
    }

    /**
     * Picks the COMENTARIO of the row with the highest ID for this student-group row; "" when
     * there is none.
     */
    public String getLastComment(Context ctx, long studentGroupId) {
        String comments="";
        Cursor c2;

        // Último comentario del estudiante
        String query2 = "SELECT COMENTARIO FROM COMENTARIOS_ALUMNOS WHERE STUDENT_GROUP_ID=" + studentGroupId + " ORDER BY ID DESC";
        c2 = DatabaseHelper.getInstance(ctx).query(query2);
        if (c2.moveToFirst()) {
            comments = c2.getString(c2.getColumnIndex("COMENTARIO"));
        }
        c2.close();

        return comments;
    }

    /**
     * True when at least one COMENTARIOS_ALUMNOS row references the student-group id.
     */
    public boolean hasComments(Context ctx, long studentGroupId) {
        boolean hasComments = false;
        Cursor c2;

        String query2 = "SELECT ID FROM COMENTARIOS_ALUMNOS WHERE STUDENT_GROUP_ID=" + studentGroupId;
        c2 = DatabaseHelper.getInstance(ctx).query(query2);
        if (c2.moveToFirst()) {
            hasComments = true;
        }
        c2.close();

        return hasComments;
    }

    /**
     * Builds a course label from the current calendar year: year Y gives "Y/Y+1" computed as
     * numbers, prefixed by the localized course string and a space when ctx is not null.
     */
    public String getDefaultCourseName(Context ctx) {
        String courseName;
        int mYear = Calendar.getInstance().get(Calendar.YEAR);
        courseName = mYear + "/" + (mYear + 1);
        if (ctx!=null) {
            courseName = ctx.getString(R.string.course) + " " + courseName;
        }
        return courseName;
    }

    /**
     * Same fallbacks as getCurrentCourseName for a given id: default name when DatabaseHelper is
     * null, "" when the row is missing, and updateCursoTables after an SQLiteException.
     */
    public String getCourseName(Context ctx, long courseId) {
        String name="";
        Cursor cursor;

        String query = "SELECT NAME FROM CURSO WHERE ID="+courseId;

        try {
            if (DatabaseHelper.getInstance(ctx) == null) {
                return getDefaultCourseName(ctx);
            }

            cursor = DatabaseHelper.getInstance(ctx).query(query);
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("NAME"));
            }
            cursor.close();
        } catch (SQLiteException sqlExc) {
            try {
                DatabaseHelper.updateCursoTables(ctx, DatabaseHelper.getInstance(ctx).getDatabase());
            } catch (Exception e) {
                AppUtils.reportError(ctx, "ERROR getCursoActual() crearTablaCursoActualizar()", e);
            }
        } catch (Exception e) {
            AppUtils.reportError(ctx, "ERROR getCursoActual()", e);
        }

        return name;
    }

    /**
     * Returns the group's CURSOID, or 1 when the group id has no row.
     */
    public int getCourseIdForGroup(Context ctx, long mGroupId) {
        int idToSearch = 1;
        String query = "SELECT CURSOID FROM GROUPS WHERE ID=" + mGroupId;
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            idToSearch = c.getInt(c.getColumnIndex("CURSOID"));
        }
        c.close();

        return idToSearch;
    }

    /**
     * Adds a non-folder RUBRICA_TREEVIEW node for the copied grade type, named name and placed
     * under the same parent as the first node found for the original. With no original node,
     * elemSelectedTree stays -1, the second query finds nothing and PARENTID is stored as -1.
     */
    public final void copyRubricaTreeNode(Context ctx, long idRubricaOrig, long idRubricaDest, String name) {
        ContentValues values = new ContentValues();
        int parentId = -1;

        String query = "SELECT ID FROM RUBRICA_TREEVIEW WHERE GRADETYPEID=" + idRubricaOrig;
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        int elemSelectedTree=-1;
        if (c.moveToFirst()) {
            elemSelectedTree=c.getInt(c.getColumnIndex("ID"));
        }
        c.close();

        query = "SELECT PARENTID FROM RUBRICA_TREEVIEW WHERE ID=" + elemSelectedTree;
        c = DatabaseHelper.getInstance(ctx).query(query);
        // moveToNext on a fresh cursor moves from before the first row to the first, so it acts
        // like moveToFirst here.
        if (c.moveToNext()) {
            parentId = c.getInt(c.getColumnIndex("PARENTID"));
        }
        c.close();

        Logger.logInfo("copiarNodoTreeNodeRubrica name="+ name+" parentid="+parentId);
        values.put("NAME", name);
        values.put("PARENTID", parentId);
        values.put("ISFOLDER", 0);
        values.put("GRADETYPEID", idRubricaDest);
        DatabaseHelper.getInstance(ctx).insertRow("RUBRICA_TREEVIEW", values);

    }

    /**
     * Inserts a new GROUPS row in course idCourseDest with the source NAME plus the localized copy
     * word in parentheses and the same AULA, returning the inserted row's id. Students, activities
     * and existing tabs are not copied here; copyTerm and copyCourse pass copiarTabs=false and
     * copy tabs themselves.
     */
    public final long copyGroup(Context ctx, long mGroupId, int idCourseDest, boolean copiarTabs) {

        ContentValues v = new ContentValues();
        String[] info = getGroupInfo(ctx, mGroupId);
        // Example: source "3A" with copy text "copy" becomes "3A (copy)".
        String groupNamelnew = info[0]+" ("+ctx.getString(R.string.copy)+")";
        String groupClassRoom = info[1];
        v.put("NAME", groupNamelnew);
        v.put("AULA", groupClassRoom);
        v.put("CURSOID", idCourseDest);
        long aux = DatabaseHelper.getInstance(ctx).insertRow("GROUPS", v);

        // With copiarTabs, a single fresh tab named from first_tab_name, TYPE 0 and DELETABLE 0 is
        // created and linked to the new group.
        if (copiarTabs) {
            v.clear();
            v.put("NAME", ctx.getString(R.string.first_tab_name));
            v.put("TYPE", 0);
            v.put("DELETABLE", 0);
            long idNewTab = DatabaseHelper.getInstance(ctx).insertRow("TABS", v);

            v.clear();
            v.put("GROUPID", aux);
            v.put("TABID", idNewTab);
            DatabaseHelper.getInstance(ctx).insertRow("TABS_GROUPS", v);
        }

        return aux;
    }

    /**
     * Inserts a TABS row, then a TABS_GROUPS row linking it to groupId with the same TYPE, and
     * returns the tab id; the link must follow the tab insert because it needs that id.
     */
    public final long insertTab(Context ctx, long groupId, String name, int deletable, int type) {
        ContentValues v = new ContentValues();
        v.put("NAME", name);
        v.put("DELETABLE", deletable);
        v.put("TYPE", type);
        long idTab = DatabaseHelper.getInstance(ctx).insertRow("TABS", v);

        v.clear();
        v.put("TABID", idTab);
        v.put("TYPE", type);
        v.put("GROUPID", groupId);
        DatabaseHelper.getInstance(ctx).insertRow("TABS_GROUPS", v);

        return idTab;
    }

    /**
     * Copies activity actId into the given group, term and tab by loading it through
     * ActivityDataObject and inserting a new ACTIVITY row with its fields; returns the new id cast
     * to int.
     */
    public int insertActivity(Context ctx, long actId, long groupId, long termId, long tabId) {

        int aux =-1;
        ActivityDataObject data = ActivityDataObject.load(ctx, actId);

        ContentValues v = new ContentValues();
        v.put("GROUPID", groupId);
        v.put("TERMID", termId);
        v.put("TABID", tabId);
        v.put("GRADETYPEID", data.gradeTypeId);
        v.put("TITLE", data.title);
        v.put("SUBTITLE", data.subtitle);
        // SYMBOLGRADEID and COLORGRADEID are written only when non-zero; a zero value is left out
        // of the row entirely.
        if (data.symbolGradeId != 0) {
            v.put("SYMBOLGRADEID", data.symbolGradeId);
        }
        if (data.colorGradeId != 0) {
            v.put("COLORGRADEID", data.colorGradeId);
        }
        v.put("WIDTH", data.width);
        v.put("HIDDEN", data.hidden);
        v.put("COLOR", data.color);
        v.put("ICON1", data.icon1);
        v.put("ICON2", data.icon2);
        v.put("ICON1_COLOR", data.icon1Color);
        v.put("ICON2_COLOR", data.icon2Color);
        v.put("NOTES", data.notes);
        v.put("SHOW_PERCENTAGE", data.showPercentage);
        v.put("LOCKED", data.locked);
        v.put("MIN_CALC", data.minCalc);
        v.put("MIN_CALC_DEFAULT", data.minCalcDefault);
        v.put("POSITION", data.position);
        v.put("DECIMALS", data.decimals);
        v.put("ROUND_TYPE", data.roundType);

        aux = (int) DatabaseHelper.getInstance(ctx).insertRow("ACTIVITY", v);

        return aux;
    }

    /**
     * Lists the group's tabs after a literal "Select a tab" prompt with id -1; nothing is selected
     * and the previous adapter is replaced without being detached first.
     */
    public void fillTabsSpinnerWithHint(Context ctx, Spinner spin,  long idGroup) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();
        lista.add(new SpinnerItem(-1, "Select a tab", null));

        String query = "SELECT T.ID as _id, T.NAME, T.DELETABLE, T.TYPE " +
                " FROM TABS T, TABS_GROUPS TG " +
                "WHERE T.ID=TG.TABID " +
                "AND TG.GROUPID="+idGroup+" " +
                "ORDER BY T.NAME COLLATE NOCASE";

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("NAME")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
    }

    /**
     * Lists active-course terms by name after a "Select a term" prompt with id -1, the same query
     * fillTermsSpinnerInternal uses for courseId 0.
     */
    public void fillTermsSpinnerWithHint(Context ctx, Spinner spin) {
        LinkedList<SpinnerItem> lista = new LinkedList<>();
        lista.add(new SpinnerItem(-1, "Select a term", null));

        String query = buildTermsQuery(true);

        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        if (c.moveToFirst()) {
            do {
                SpinnerItem item = new SpinnerItem(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("NAME")));
                lista.add(item);
            } while (c.moveToNext());

        }
        c.close();

        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(ctx, android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, lista);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(dataAdapter);
    }

    // Duplica el grupo en su mismo curso junto con sus pestañas y contenido
    public boolean copyTerm(Context ctx, long groupIdCopy, boolean copiarNotas, boolean copiarNotasAlumnos, boolean copiarColores, boolean copiarIconos, boolean copiarAlumnos) {
        // copyGroup is evaluated before copyGroupTabs starts, creating the new group in the
        // source's own course with copiarTabs=false, so copyGroupTabs alone creates the tabs; the
        // result is copyGroupTabs' success flag.
        return copyGroupTabs(ctx, groupIdCopy, copyGroup(ctx, groupIdCopy, getCourseIdForGroup(ctx, groupIdCopy), false), copiarNotas, copiarNotasAlumnos, copiarColores, copiarIconos, copiarAlumnos);
    }

    /**
     * For each tab of the source group (or every tab when it has none linked), inserts a matching
     * tab on the new group and calls copyGroupContent for each term of the source course. Returns
     * true only when every copyGroupContent call did; a failure does not stop later tabs or terms.
     */
    public boolean copyGroupTabs(Context ctx, long groupIdSrcCopy, long newGroupId, boolean copiarNotas, boolean copiarNotasAlumnos, boolean copiarColores, boolean copiarIconos, boolean copiarAlumnos) {
        boolean end = true;

        Cursor cTabs = getTabsForGroup(ctx, groupIdSrcCopy);
        if (cTabs.moveToFirst()) {
            long idCourseSrc = getCourseIdForGroup(ctx, groupIdSrcCopy);
            long idTabSrcCopy, idTabDstCopy;

            boolean status;
            do {
                idTabSrcCopy = cTabs.getLong(cTabs.getColumnIndex("ID"));
                idTabDstCopy = insertTab(ctx, newGroupId, cTabs.getString(cTabs.getColumnIndex("NAME")), cTabs.getInt(cTabs.getColumnIndex("DELETABLE")), cTabs.getInt(cTabs.getColumnIndex("TYPE")));

                // Terms are those of the source group's course whatever its ACTIVO flag; because
                // the copy stays in that course, source and destination term ids are the same.
                String query = "SELECT T.ID AS ID, T.NAME FROM TERM  T, CURSO C WHERE C.ID=T.CURSOID AND C.ID=" + idCourseSrc;
                Cursor c = DatabaseHelper.getInstance(ctx).query(query);
                if (c.moveToFirst()) {
                    do {
                        long idTermSrcCopy, idTermDstCopy;
                        idTermSrcCopy = idTermDstCopy = c.getLong(c.getColumnIndex("ID"));

                        Logger.log("copiarGrupo duplicatetab=" + cTabs.getString(cTabs.getColumnIndex("NAME")));
                        status = copyGroupContent(ctx, groupIdSrcCopy, newGroupId, idTermSrcCopy, idTermDstCopy, idTabSrcCopy, idTabDstCopy, copiarNotas, copiarNotasAlumnos, copiarColores, copiarIconos, copiarAlumnos);

                        // end is a running AND: statuses true, false, true leave it false.
                        if (end && status) {
                            end = true;
                        } else {
                            end = false;
                        }
                    } while (c.moveToNext());
                }

                c.close();
            } while (cTabs.moveToNext());
        }
        cTabs.close();

        return end;
    }

    /**
     * Returns an open cursor, which the caller must close, over the group's tabs sorted
     * case-insensitively by name. If the group has no linked tab, the first cursor is closed and a
     * cursor over every row of TABS is returned instead, in database order.
     */
    public final Cursor getTabsForGroup(Context ctx, long idGroup) {
        String query2 = "SELECT T.ID as ID, T.NAME, T.DELETABLE, T.TYPE " +
            " FROM TABS T, TABS_GROUPS TG " +
            "WHERE T.ID=TG.TABID " +
            "AND TG.GROUPID="+idGroup+" " +
            "ORDER BY T.NAME COLLATE NOCASE";

        Cursor cTabs = DatabaseHelper.getInstance(ctx).query(query2);

        //Si el grupo no tiene pestañas asociadas, devolver todas
        if (!cTabs.moveToFirst()) {
            cTabs.close();
            String query = "SELECT ID, NAME, DELETABLE, TYPE FROM TABS";
            cTabs = DatabaseHelper.getInstance(ctx).query(query);
        }
        return cTabs;
    }

    /**
     * Copies one group's content for one term and one tab. Students are copied only if the
     * destination group has no STUDENT_GROUP rows for the destination term, so when this runs once
     * per tab the first call copies them and later calls reuse them. Then activities of the source
     * tab are inserted, cells copied per destination student, rubric scores copied for type 7
     * activities, and calculations rebuilt. Returns false after any exception, true otherwise.
     */
    public boolean copyGroupContent(Context ctx, long idGroupSrc, long idGroupNew, long idTermSrc, long idTermDst, long idTabSrc, long idTabDst, boolean copiarNotas, boolean copiarNotasAlumnos, boolean copiarColores, boolean copiarIconos, boolean copiarAlumnos) {
        String query;
        Cursor c;

        try {
            //Insertar alumnos
            long idStudent;

            String query2;
            Cursor c2;

            long idStudentGroup;
            ContentValues values;

            ArrayList<Pair<Integer, Integer>> IdActivitiesToCalculateOrigIds = new ArrayList<>();
            SparseIntArray idsOrigNewAux = new SparseIntArray();
            values = new ContentValues();

            query = "SELECT ID, STUDENTID, COLOR, " +
                    "ICON1, ICON2, NOTES, ICON1_COLOR, ICON2_COLOR, " +
                    "POSITION, HEIGHT, HIDDEN" +
                    " FROM STUDENT_GROUP WHERE TERMID="+idTermDst+"  AND GROUPID=" + idGroupNew + " ORDER BY POSITION";
            c = DatabaseHelper.getInstance(ctx).query(query);
            // An empty destination roster triggers the student copy from the source term and
            // group, ordered by POSITION.
            if (!c.moveToFirst()) {
                query = "SELECT ID, STUDENTID, COLOR, " +
                        "ICON1, ICON2, NOTES, ICON1_COLOR, ICON2_COLOR, " +
                        "POSITION, HEIGHT, HIDDEN" +
                        " FROM STUDENT_GROUP WHERE TERMID="+idTermSrc+"  AND GROUPID=" + idGroupSrc + " ORDER BY POSITION";
                c2 = DatabaseHelper.getInstance(ctx).query(query);

                boolean studentNull=false;
                // With no source students, copiarAlumnos is cleared for the rest of this call,
                // which also skips the cell copy below.
                if (c2.getCount()==0) {
                    studentNull =true;
                    copiarAlumnos=false;
                } else {
                    c2.moveToFirst();
                }

                if (c2.moveToFirst()) {
                    do {
                        idStudent = 0;
                        idStudentGroup = 0;
                        if (!studentNull) {
                            idStudent = c2.getLong(c2.getColumnIndex("STUDENTID"));
                            idStudentGroup = c2.getLong(c2.getColumnIndex("ID"));
                        }
                        // Each copied STUDENT_GROUP row always keeps STUDENTID, POSITION, HEIGHT
                        // and HIDDEN; colour, icons and notes follow their flags, and empty notes
                        // are not written.
                        if (copiarAlumnos) {
                            values.clear();
                            values.put("STUDENTID", idStudent);
                            values.put("GROUPID", idGroupNew);
                            values.put("TERMID", idTermDst);
                            if (copiarColores) {
                                    values.put("COLOR", c2.getInt(c2.getColumnIndex("COLOR")));
                            }
                            if (copiarIconos) {
                                values.put("ICON1", c2.getString(c2.getColumnIndex("ICON1")));
                                values.put("ICON2", c2.getString(c2.getColumnIndex("ICON2")));
                                values.put("ICON1_COLOR", c2.getInt(c2.getColumnIndex("ICON1_COLOR")));
                                values.put("ICON2_COLOR", c2.getInt(c2.getColumnIndex("ICON2_COLOR")));
                            }
                            values.put("POSITION", c2.getInt(c2.getColumnIndex("POSITION")));
                            values.put("HEIGHT", c2.getInt(c2.getColumnIndex("HEIGHT")));
                            values.put("HIDDEN", c2.getInt(c2.getColumnIndex("HIDDEN")));
                            if (copiarNotasAlumnos) {
                                if (!StringUtils2.isEmpty(c2.getString(c2.getColumnIndex("NOTES")))) {
                                    values.put("NOTES", c2.getString(c2.getColumnIndex("NOTES")));
                                }
                            }
                            long idCopyStudentGroup = DatabaseHelper.getInstance(ctx).insertRow("STUDENT_GROUP", values);

                            if (copiarNotasAlumnos) {
                                // Copiar los comentarios asociados al estudiante
                                query2 = "SELECT * FROM COMENTARIOS_ALUMNOS WHERE STUDENT_GROUP_ID=" + idStudentGroup;
                                // Comments are read by the source STUDENT_GROUP id and re-pointed
                                // to the inserted row's id, keeping their COMENTARIO and FECHA.
                                Cursor cComments = DatabaseHelper.getInstance(ctx).query(query2);

                                if (cComments.moveToFirst()) {
                                    do {
                                        values.clear();
                                        values.put("STUDENT_GROUP_ID", idCopyStudentGroup);
                                        values.put("COMENTARIO", cComments.getString(cComments.getColumnIndex("COMENTARIO")));
                                        values.put("FECHA", cComments.getString(cComments.getColumnIndex("FECHA")));
                                        DatabaseHelper.getInstance(ctx).insertRow("COMENTARIOS_ALUMNOS", values);
                                    } while (cComments.moveToNext());
                                }
                                cComments.close();
                            }
                        }
                    } while (c2.moveToNext());
                }
                c2.close();
            }
            c.close();

            // Copiar las actividades
            query = "SELECT A.ID, GT.TYPE" +
                " FROM ACTIVITY A, GRADE_TYPE GT" +
                " WHERE GT.ID=A.GRADETYPEID" +
                " AND A.GROUPID=" + idGroupSrc + " AND A.TERMID="+idTermSrc+" AND TABID="+idTabSrc+
                " ORDER BY POSITION";

            // The inner join with GRADE_TYPE returns only activities whose grade type row exists,
            // ordered by POSITION.
            c = DatabaseHelper.getInstance(ctx).query(query);
            if (c.moveToFirst()) {
                long idActivityOrig, idActivityNew;

                do {
                    idActivityOrig = c.getInt(c.getColumnIndex("ID"));
                    idActivityNew = insertActivity(ctx, idActivityOrig, idGroupNew, idTermDst, idTabDst);
                    // Activities whose grade type has TYPE 1 are remembered as (original, new)
                    // pairs for copyActivityCalculations.
                    if (c.getInt(c.getColumnIndex("TYPE")) == 1) {
                        IdActivitiesToCalculateOrigIds.add(new Pair<>((int) idActivityOrig, (int) idActivityNew));
                    }

                    // Every copied activity enters the id map, which copyActivityCalculations uses
                    // to rewrite component ids.
                    idsOrigNewAux.put((int) idActivityOrig, (int) idActivityNew);

                    if (copiarAlumnos) {
                        // Copiar las celdas de la actividad para cada alumno del grupo nuevo
                        query2 = "SELECT ID, STUDENTID FROM STUDENT_GROUP WHERE TERMID=" + idTermDst + "  AND GROUPID=" + idGroupNew + " ORDER BY POSITION";
                        // Cells are created for the destination roster, which may have been copied
                        // above or already existed.
                        c2 = DatabaseHelper.getInstance(ctx).query(query2);

                        if (c2.moveToFirst()) {
                            int idActivityInsertedNewGroup = idsOrigNewAux.get((int) idActivityOrig);
                            do {
                                idStudent = c2.getLong(c2.getColumnIndex("STUDENTID"));

                                values.clear();
                                // The == in this SQL is SQLite's equality operator, same as =.
                                // Only the first matching cell is read.
                                String query3 = "SELECT DISTINCT * FROM CELL WHERE ACTIVITYID==" + idActivityOrig + " AND STUDENTID=" + idStudent;
                                Cursor c3 = DatabaseHelper.getInstance(ctx).query(query3);
                                if (c3.moveToFirst()) {
                                    // MIN_REQUIRED is copied whenever a source cell exists; the
                                    // other columns depend on their flags.
                                    values.put("MIN_REQUIRED", c3.getString(c3.getColumnIndex("MIN_REQUIRED")));

                                    if (copiarColores) {
                                        values.put("COLOR", c3.getInt(c3.getColumnIndex("COLOR")));
                                    }
                                    if (copiarNotas) {
                                        values.put("GRADETEXT", c3.getString(c3.getColumnIndex("GRADETEXT")));
                                        values.put("GRADE", c3.getString(c3.getColumnIndex("GRADE")));
                                        values.put("ICON_COLOR", c3.getInt(c3.getColumnIndex("ICON_COLOR")));
                                    }

                                    if (copiarNotasAlumnos) {
                                        if (!StringUtils2.isEmpty(c3.getString(c3.getColumnIndex("NOTES")))) {
                                            values.put("NOTES", c3.getString(c3.getColumnIndex("NOTES")));
                                        }
                                    }
                                    if (copiarIconos) {
                                        values.put("ICON1", c3.getString(c3.getColumnIndex("ICON1")));
                                        values.put("ICON2", c3.getString(c3.getColumnIndex("ICON2")));
                                        values.put("ICON1_COLOR", c3.getInt(c3.getColumnIndex("ICON1_COLOR")));
                                        values.put("ICON2_COLOR", c3.getInt(c3.getColumnIndex("ICON2_COLOR")));
                                    }
                                }
                                c3.close();

                                // A CELL row is inserted for every destination student even
                                // without a source cell, then holding only ACTIVITYID and
                                // STUDENTID.
                                values.put("ACTIVITYID", idActivityInsertedNewGroup);
                                values.put("STUDENTID", idStudent);

                                DatabaseHelper.getInstance(ctx).insertRow("CELL", values);

                                // Si es nota de rúbrica copia los resultados de la rúbrica asociada
                                if (copiarNotas && c.getInt(c.getColumnIndex("TYPE")) == 7) {
                                    // The same student id is used for source and target because
                                    // the copy keeps students; only the activity changes.
                                    copyRubricaScores(ctx, idActivityOrig, idStudent, idStudent, idActivityInsertedNewGroup);
                                }
                            } while (c2.moveToNext());
                        }

                        c2.close();
                    }
                } while (c.moveToNext());
            }
            c.close();

            Logger.log("copiarGrupo FIN");
            // Runs after the activity loop so every original-to-new id is already in the map.
            copyActivityCalculations(ctx, IdActivitiesToCalculateOrigIds, idsOrigNewAux);

            return true;

        } catch (Exception e) {
            // Any exception ends the copy and returns false; copyGroupTabs folds that into its
            // result.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a new course named after the source plus the localized copy word, copies its terms
     * while recording old-to-new term ids, then copies each group with copyGroup, inserts each of
     * its tabs and calls copyGroupContent for every source term with the mapped destination term.
     * Return values of copyGroupContent are ignored.
     */
    public void copyCourse(Context ctx, long idCourse, boolean copiarNotas, boolean copiarNotasAlumnos, boolean copiarColores, boolean copiarIconos, boolean copiarAlumnos) {
        String cursoName = getCourseName(ctx, idCourse);
        String courseNameDest = cursoName + " (" + ctx.getString(R.string.copy) + ")";
        Cursor cTerms, c, cTabs;
        ContentValues v;
        String queryGroups;
        String queryTerms;

        //Crear curso destino
        v = new ContentValues();
        v.put("NAME", courseNameDest);
        // Only NAME is set on the new course row, so other columns such as ACTIVO take whatever
        // the table supplies.
        int idCourseDest = (int) DatabaseHelper.getInstance(ctx).insertRow("CURSO", v);

        // Maps source term id to new term id; copyGroupContent needs it because here, unlike
        // copyTerm, the destination terms are different rows.
        SparseIntArray idTermSrcTermIdDestop = new SparseIntArray();
        //Copiar trimestres(1º paso para los grupos)
        queryTerms = "SELECT * FROM TERM WHERE CURSOID=" + idCourse;
        cTerms = DatabaseHelper.getInstance(ctx).query(queryTerms);
        if (cTerms.moveToFirst()) {
            do {
                int newTermId;
                v.clear();
                v.put("NAME", cTerms.getString(cTerms.getColumnIndex("NAME")));
                v.put("CURSOID", idCourseDest);
                newTermId = (int) DatabaseHelper.getInstance(ctx).insertRow("TERM", v);

                idTermSrcTermIdDestop.put(cTerms.getInt(cTerms.getColumnIndex("ID")), newTermId);
            } while (cTerms.moveToNext());
        }
        cTerms.close();

        //Copiar grupos
        queryGroups = "SELECT * FROM GROUPS WHERE CURSOID=" + idCourse;
        c = DatabaseHelper.getInstance(ctx).query(queryGroups);

        long idGroupNew;
        if (c.moveToFirst()) {
            long idGroupToCopy, idTabSrc;

            do {
                idGroupToCopy = c.getLong(c.getColumnIndex("ID"));
                // The new group goes into the new course; copiarTabs=false because the loop below
                // copies the source tabs.
                idGroupNew = copyGroup(ctx, idGroupToCopy, idCourseDest, false);

                //Copiar pestañas
                cTabs = getTabsForGroup(ctx, idGroupToCopy); //Devuelve las pestañas del grupo, si no tiene devuelve todas las pestañas
                if (cTabs.moveToFirst()) {
                    do {
                        long idTermSrc, idTermSTgt, idTabDst;
                        idTabSrc = cTabs.getLong(cTabs.getColumnIndex("ID"));
                        idTabDst = insertTab(ctx, idGroupNew, cTabs.getString(cTabs.getColumnIndex("NAME")), cTabs.getInt(cTabs.getColumnIndex("DELETABLE")), cTabs.getInt(cTabs.getColumnIndex("TYPE")));

                        //Copiar el contenido de cada trimestre
                        String queryTerms2 = "SELECT * FROM TERM WHERE CURSOID=" + idCourse;
                        // Source terms are re-queried for each tab; the set matches the one mapped
                        // above.
                        Cursor cTerms2 = DatabaseHelper.getInstance(ctx).query(queryTerms2);
                        if (cTerms2.moveToFirst()) {
                            do {
                                idTermSrc = cTerms2.getInt(cTerms2.getColumnIndex("ID"));
                                // A source term missing from the map would give 0, since
                                // SparseIntArray.get defaults to 0.
                                idTermSTgt = idTermSrcTermIdDestop.get((int) idTermSrc);

                                // Students are copied on the first tab processed for each term;
                                // later tabs find the roster filled and copy only activities and
                                // cells.
                                copyGroupContent(ctx, idGroupToCopy, idGroupNew, idTermSrc, idTermSTgt, idTabSrc, idTabDst, copiarNotas, copiarNotasAlumnos, copiarColores, copiarIconos, copiarAlumnos);
                            } while (cTerms2.moveToNext());
                        }
                        cTerms2.close();
                    } while (cTabs.moveToNext());
                }
                cTabs.close();

            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Duplicates a grade type with its rubric: the GRADE_TYPE row under a new name, every
     * criterion, every score level, one description per criterion and level pair, and a tree node.
     * Always returns true.
     */
    public boolean copyGradeType(Context ctx, long idGradeType) {
        long idNewRubrica=-1;
        String rubricaName="";

        String query = "SELECT * FROM GRADE_TYPE WHERE ID="+idGradeType;
        Cursor c = DatabaseHelper.getInstance(ctx).query(query);
        // Only the listed columns are copied; NAME gets the localized copy word in parentheses.
        if (c.moveToFirst()) {
            ContentValues values = new ContentValues();
            rubricaName=c.getString(c.getColumnIndex("NAME"));
            rubricaName = rubricaName + " (" + ctx.getString(R.string.copy) + ")";
            values.put("NAME", rubricaName);

            values.put("TYPE", c.getInt(c.getColumnIndex("TYPE")));
            values.put("DECIMALS", c.getInt(c.getColumnIndex("DECIMALS")));
            values.put("ROUND_TYPE", c.getInt(c.getColumnIndex("ROUND_TYPE")));
            values.put("MIN", c.getDouble(c.getColumnIndex("MIN")));
            values.put("MAX", c.getDouble(c.getColumnIndex("MAX")));
            values.put("MIN_PASS", c.getDouble(c.getColumnIndex("MIN_PASS")));
            values.put("MIN_CALC", c.getDouble(c.getColumnIndex("MIN_CALC")));
            values.put("RUBRICA_PORCENTAJE_AUTO", c.getDouble(c.getColumnIndex("RUBRICA_PORCENTAJE_AUTO")));
            idNewRubrica = DatabaseHelper.getInstance(ctx).insertRow("GRADE_TYPE", values);
        }
        c.close();

        ContentValues values;

        //2.- Copiar los criterios de rúbrica asociados a la rúbrica nueva
        SparseIntArray criteriosAux = new SparseIntArray();
        // criteriosAux maps each original criterion id to its new id so descriptions can be
        // re-pointed later.
        String query3 = "SELECT * FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=" + idGradeType;
        Cursor c3 = DatabaseHelper.getInstance(ctx).query(query3);

        if (c3.moveToFirst()) {
            values = new ContentValues();

            do {
                int idCtriterioOrig;
                long idCriterioNew;
                values.clear();
                values.put("TEXTO", c3.getString(c3.getColumnIndex("TEXTO")));
                values.put("POSICION", c3.getInt(c3.getColumnIndex("POSICION")));
                values.put("PORCENTAJE", c3.getDouble(c3.getColumnIndex("PORCENTAJE")));
                values.put("GRADETYPEID", idNewRubrica);
                idCriterioNew = DatabaseHelper.getInstance(ctx).insertRow("RUBRICA_CRITERIOS", values);
                idCtriterioOrig = c3.getInt(c3.getColumnIndex("ID"));

                criteriosAux.put(idCtriterioOrig, (int)idCriterioNew);
            } while (c3.moveToNext());
        }
        c3.close();

        //3.- Copiar la puntuación de rúbrica asociada a la rúbrica nueva
        Cursor c4 = DatabaseHelper.getInstance(ctx).query("SELECT * FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=" + idGradeType);
        // For each score level, a new level is inserted and then descriptions for every original
        // criterion are copied. Example: 3 criteria and 4 levels give 12 RUBRICA_DESCRIPCIONES
        // rows.
        if (c4.moveToFirst()) {
            values = new ContentValues();
            long idPuntuacionNueva = -1;
            do {
                long rubricaPunId;
                values.clear();
                rubricaPunId = c4.getLong(c4.getColumnIndex("ID"));
                values.put("TITULO", c4.getString(c4.getColumnIndex("TITULO")));
                values.put("POSICION", c4.getInt(c4.getColumnIndex("POSICION")));
                values.put("PUNTUACION", c4.getInt(c4.getColumnIndex("PUNTUACION")));
                values.put("GRADETYPEID", idNewRubrica);
                idPuntuacionNueva = DatabaseHelper.getInstance(ctx).insertRow("RUBRICA_PUNTUACIONES", values);

                query3 = "SELECT * FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=" + idGradeType;
                c3 = DatabaseHelper.getInstance(ctx).query(query3);
                if (c3.moveToFirst()) {
                    do {
                        int idCriterioOrig, idCriterioNew;
                        idCriterioOrig = c3.getInt(c3.getColumnIndex("ID"));
                        values.clear();
                        // A missing description for a pair is still inserted, with empty
                        // DESCRIPCION, so every criterion and level pair in the copy has a row.
                        Cursor c5 = DatabaseHelper.getInstance(ctx).query("SELECT * FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_CRITERIOS_ID=" + idCriterioOrig + " AND RUBRICA_PUNTUACIONES_ID=" + rubricaPunId);
                        String descripcion = "";
                        if (c5.moveToFirst()) {
                            descripcion = c5.getString(c5.getColumnIndex("DESCRIPCION"));
                        }
                        c5.close();

                        values.put("DESCRIPCION", descripcion);
                        // The new criterion id comes from the map; the new level id from the
                        // insert just above.
                        idCriterioNew = criteriosAux.get(idCriterioOrig);
                        values.put("RUBRICA_CRITERIOS_ID", idCriterioNew);
                        values.put("RUBRICA_PUNTUACIONES_ID", idPuntuacionNueva);
                        DatabaseHelper.getInstance(ctx).insertRow("RUBRICA_DESCRIPCIONES", values);
                    } while (c3.moveToNext());
                }
                c3.close();
            }
            while (c4.moveToNext());
        }
        c4.close();

        // The tree node is added only when the GRADE_TYPE insert gave a positive id; it is placed
        // beside the original's node.
        if (idNewRubrica>0) {
            copyRubricaTreeNode(ctx, idGradeType, idNewRubrica, rubricaName);
        }
        return true;
    }
}
