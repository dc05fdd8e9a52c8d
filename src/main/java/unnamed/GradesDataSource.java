/*
 * Looks up a colour scale's value type by id and returns 0 when no COLOR_GRADE row matches,
 * closing the cursor on every path.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

/**
 * Reads of the grades grid's settings from the database.
 */
public class GradesDataSource {

    /** How a colour scale reads grades (COLOR_GRADE.TIPO_VALOR: 0 bands by percentage, 1 compared values). */
    public int getColorGradeType(Context context, long colorGradeId) {
        Cursor c = DatabaseHelper.getInstance(context).getDatabase()
                .rawQuery("SELECT TIPO_VALOR FROM COLOR_GRADE WHERE ID=?", new String[]{String.valueOf(colorGradeId)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
