/*
 * Holds the fields of one student's row in the grades grid as a plain mutable object with public
 * fields, so callers set and read them directly and nothing keeps them in step with the database.
 * load fills only the identity part (id, name, surname, photo) from the STUDENT table and leaves
 * the per-group fields to whoever builds the grid.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

/**
 * One student row of the grades grid: the student and his record in the group (STUDENT_GROUP),
 * with the colour, icons, notes and row height kept per group.
 */
public class ColumnInfo {
    public long id;
    public long studentGroupId;
    public String name;
    public String surname;
    public String photo;
    public String notes;
    public String icon1;
    public String icon2;
    public int icon1Color;
    public int icon2Color;
    public int color;
    public int height;
    public boolean lockHeight;
    public boolean locked;
    /** Row index in the grid. */
    public int position;

    public ColumnInfo() {
    }

    /**
     * The student with that id as stored in STUDENT, or an object holding only the id when there
     * is no such row.
     */
    public static ColumnInfo load(Context context, long studentId) {
        // The id is set before the query so a missing row still yields an object naming the
        // student; colour, icons, height and the flags keep their zero, false or null defaults
        // here.
        ColumnInfo student = new ColumnInfo();
        student.id = studentId;
        Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT NAME, SURNAME, PHOTO FROM STUDENT WHERE ID=?", new String[]{String.valueOf(studentId)});
        try {
            if (c.moveToFirst()) {
                student.name = c.getString(0);
                student.surname = c.getString(1);
                student.photo = c.getString(2);
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a column throws.
            c.close();
        }
        return student;
    }
}
