/*
 * Loads the students of one group in one term from the database into an in-memory list of numbered
 * StudentItem rows and lets callers read and reorder them by index. The constructor runs the query
 * once, with the order taken from sortOrder or from the group's stored preferences. moveStudent
 * changes only the in-memory order, not the database. Each label includes the position at load
 * time, so a moved item keeps its original number.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.util.LinkedList;
import java.util.List;

/**
 * Reorderable list of the students of a group in a term.
 */
public class StudentGroupList extends ReorderableList {

    public Context context;

    public long groupId;
    public long termId;
    public List students;
    public int sortOrder;
    /**
     * moveStudent resets this to -1 after every reorder.
     */
    public int cachedPosition = -1;

    public StudentGroupList(Context context, long groupId, long termId, int sortOrder) {
        this.context = context;
        this.groupId = groupId;
        this.termId = termId;
        this.sortOrder = sortOrder;
        this.students = loadStudents();
    }

    public int getStudentCount() {
        return students.size();
    }

    /**
     * Builds an ORDER BY clause and then the query. A negative sortOrder takes the order from the
     * group's stored preferences. Values 0 to 3 pass sortOrder to buildSortClause with S.ID as
     * tiebreaker, and any other value leaves the query unordered.
     */
    public final List loadStudents() {
        List studentList = new LinkedList();

        String sql;

        PreferencesStore preferences = PreferencesStore.getInstance(context);
        int orderType = AppUtils.getOrderTypePref(preferences, groupId);

        String order = "";
        if (sortOrder < 0 )
            order = AppUtils.buildStudentOrder(preferences, groupId, "", true);
        else if (0 == sortOrder)
            order = "ORDER BY " + AppUtils.buildSortClause(sortOrder, "S.NAME", "S.SURNAME") + ", S.ID";
        else if (1 == sortOrder)
            order = "ORDER BY " + AppUtils.buildSortClause(sortOrder, "S.NAME", "S.SURNAME") + " , S.ID";
        else if (2 == sortOrder)
            order = "ORDER BY " + AppUtils.buildSortClause(sortOrder , "S.NAME" , "S.SURNAME") + ", S.ID";
        else if (3 == sortOrder)
            order = "ORDER BY " + AppUtils.buildSortClause(sortOrder , "S.NAME" , "S.SURNAME") + ", S.ID";

        sql = "SELECT SG.ID AS _id, S.NAME, S.SURNAME, SG.HIDDEN " +
                " FROM STUDENT_GROUP SG, STUDENT S " +
                " WHERE GROUPID=" + groupId + " AND TERMID=" + termId + " AND SG.STUDENTID=S.ID " + order;

        /* Order type 10 also joins the students' teams */
        if ((sortOrder < 0) &&
                (orderType == 10)) {

            // Preference order type 10 needs the team tables, so this query inner-joins them. A
            // student with no team row is left out, and a student in several teams appears once
            // per team.
            sql = "SELECT SG.ID AS _id, S.NAME, S.SURNAME, SG.HIDDEN" +
                    " FROM STUDENT_GROUP SG" +
                    " JOIN STUDENT S ON SG.STUDENTID = S.ID" +
                    " JOIN ALUMNOS_EQUIPOS AE ON AE.STUDENTID = S.ID" +
                    " JOIN EQUIPOS E ON AE.EQUIPOID = E.ID" +
                    " WHERE GROUPID=" + groupId + " AND TERMID=" + termId + order;
        }

        // The query must return _id, NAME, SURNAME and HIDDEN, because each row is read through
        // getColumnIndex by those names.
        Cursor cursor = DatabaseHelper.getInstance(context).query(sql);
        // moveToFirst returns false for an empty result, which leaves the list empty. Otherwise
        // rows are numbered from 1 in cursor order.
        if (cursor.moveToFirst()) {
            int position = 0;
            do {
                position++;
                studentList.add(new StudentItem(preferences, position, 0,
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("NAME")),
                        cursor.getString(cursor.getColumnIndex("SURNAME")),
                        cursor.getInt(cursor.getColumnIndex("HIDDEN"))));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return studentList;
    }

    public ListItem getStudent(int position) {
        // Explicit bounds check so callers get an IndexOutOfBoundsException that names the
        // requested index.
        if (position < 0 || position >= getStudentCount()) {
            throw new IndexOutOfBoundsException("index = " + position);
        }

        return (ListItem) students.get(position);
    }

    public void moveStudent(int itemFrom, int itemTo) {
        // Removes first and then inserts, so itemTo is an index in the shortened list. For
        // example, moving 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        if(itemFrom == itemTo) {
            return;
        }
        StudentItem student = (StudentItem) students.remove(itemFrom);
        students.add(itemTo, student);

        cachedPosition = -1;
    }

    /**
     * This class defines a student which extends from ListItem.
     */
    public static final class StudentItem extends ListItem {
        public final String label;
        public final long position;
        public final int kind;
        public boolean hidden;
        public long id;

        /**
         * hidden is true only when the stored value is exactly 1. The label joins the load-time
         * position and the formatted full name, so position 3 gives "3 - " followed by the name.
         */
        public StudentItem(PreferencesStore preferences, long position, int kind, long id,
                           String name, String surname, int hidden) {
            this.position = position;
            this.kind = kind;
            this.hidden = (hidden == 1 ? true : false);
            this.id = id;
            this.label = formatLabel(position,
                    AppUtils.formatFullName(preferences, name, surname));
        }

        public static String formatLabel(long position, String label) {
            return position + " - " + label;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public int getKind() {
            return kind;
        }

        public long getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
