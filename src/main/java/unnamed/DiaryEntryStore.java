/*
 * Loads a group's or a student's diary rows from the database into month buckets for an expandable
 * list. The public load overloads only pick the table and the query arguments; the private load
 * runs the query, sorts by date in the order the preference asks for, and starts a new bucket
 * whenever the month and year change. groups keeps the headers in order and children maps each
 * header to its entries. Both are cleared and refilled by every load, and the getters hand out
 * those same live objects.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The diary entries of a group (or of one student of it), by month: the month headers in order and
 * each header's entries. The order (oldest or newest first) is the DIARO_AULA_ORDEN preference.
 */
public class DiaryEntryStore {
    private final ArrayList<String> groups = new ArrayList<>();
    private final Map<String, ArrayList<DiaryEntry>> children = new LinkedHashMap<>();

    /** The group's own diary. */
    public void load(Context context, long groupId) {
        load(context, "SELECT ID, FECHA, TEXTO FROM DIARY WHERE GROUPID=?", String.valueOf(groupId));
    }

    /** The diary of one student of the group. */
    public void load(Context context, long groupId, long studentId) {
        load(context, "SELECT ID, FECHA, TEXTO FROM DIARY_STUDENTS WHERE GROUPID=? AND STUDENTID=?", String.valueOf(groupId), String.valueOf(studentId));
    }

    private void load(Context context, String select, String... args) {
        groups.clear();
        children.clear();
        // A preference value of 1 gives newest first; any other value, including a missing one,
        // gives oldest first.
        String order = PreferencesStore.getInstance(context).getInt("DIARO_AULA_ORDEN", 0) == 1 ? "DESC" : "ASC";
        String[] months = context.getResources().getStringArray(R.array.mes_array);
        DateUtils dateUtils = new DateUtils();
        // Rows whose FECHA SQLite's date() cannot read are dropped. ID breaks ties between entries
        // of the same day, in the same direction as the date.
        String sql = "SELECT * FROM (" + select + ") WHERE date(FECHA) IS NOT NULL ORDER BY date(FECHA) " + order + ", ID " + order;
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, args)) {
            ArrayList<DiaryEntry> month = null;
            String header = null;
            while (cursor.moveToNext()) {
                DiaryEntry entry = new DiaryEntry();
                entry.id = cursor.getLong(0);
                entry.date = dateUtils.parseDateInternal(cursor.getString(1), true);
                entry.text = cursor.getString(2);
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTime(entry.date);
                // Calendar.MONTH is zero-based, so it indexes mes_array directly. A month index of
                // 2 with year Y gives the header mes_array[2] + " " + Y.
                String title = months[calendar.get(java.util.Calendar.MONTH)] + " " + calendar.get(java.util.Calendar.YEAR);
                // Rows come sorted by date, so each month and year forms one run. A header is
                // therefore added once, and put never replaces an earlier bucket.
                if (!title.equals(header)) {
                    header = title;
                    month = new ArrayList<>();
                    groups.add(title);
                    children.put(title, month);
                }
                month.add(entry);
            }
        }
    }

    public ArrayList<String> getGroups() {
        return groups;
    }

    public Map<String, ArrayList<DiaryEntry>> getChildren() {
        return children;
    }
}
