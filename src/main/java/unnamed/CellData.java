/*
 * Holds one grid cell's grade, display text, colours, icons and notes in public fields that
 * callers fill and edit. It persists them to the CELL row whose ID is cellId. save writes every
 * editable column and stamps the modification time; saveColor writes only COLOR and leaves the
 * time alone. Both only update, so when no row has that ID nothing is written and no row is
 * created.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.tordador.tablefixheaders.adapters.ActivityDataObject;

/**
 * One cell of the grades grid: a student's grade in one activity column, as stored in CELL.
 */
public class CellData {
    public Context context;
    public long cellId;
    public long activityId;
    public long studentId;
    public ActivityDataObject column;
    public ColumnInfo student;
    /** The grade as a number (or the value a symbol stands for). */
    public String grade;
    /** What the cell shows instead of the number: a symbol, an icon name or free text. */
    public String gradeText;
    /**
     * Starts empty rather than null, so a save without notes stores an empty text.
     */
    public String notes = "";
    public int color;
    public int iconColor;
    public String icon1;
    public String icon2;
    public int icon1Color;
    public int icon2Color;
    /**
     * Defaults to true, so a new cell is saved with MIN_REQUIRED 1 unless a caller clears it.
     */
    public boolean minRequired = true;
    public String createdAt;
    public String modifiedAt;
    /** Labels the grade editor shows over its score and comment fields. */
    public String scoreLabel;
    public String commentLabel;

    public CellData(Context context) {
        this.context = context;
    }

    public CellData(Context context, String grade) {
        this.context = context;
        this.grade = grade;
    }

    /** Sets a grade the app computed: its stored value and the text the cell shows. */
    public void setCalculatedGrade(String value, String text) {
        this.grade = value;
        this.gradeText = text;
    }

    /** Writes the cell's grade, texts, colours, icons and notes to its CELL row. */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("GRADE", grade);
        values.put("GRADETEXT", gradeText);
        values.put("NOTES", notes);
        values.put("COLOR", color);
        values.put("ICON_COLOR", iconColor);
        values.put("ICON1", icon1);
        values.put("ICON2", icon2);
        values.put("ICON1_COLOR", icon1Color);
        values.put("ICON2_COLOR", icon2Color);
        values.put("MIN_REQUIRED", minRequired ? 1 : 0);
        // The stamp is also kept in modifiedAt, so the object matches the row after saving;
        // createdAt is never written here.
        modifiedAt = new DateUtils().formatDateOptionalTime(new java.util.Date(), true);
        values.put("FECHA_MODIFICACION", modifiedAt);
        DatabaseHelper.getInstance(context).getDatabase().update("CELL", values, "ID=?", new String[]{String.valueOf(cellId)});
    }

    /** Writes only the cell's background colour. */
    public void saveColor() {
        ContentValues values = new ContentValues();
        values.put("COLOR", color);
        DatabaseHelper.getInstance(context).getDatabase().update("CELL", values, "ID=?", new String[]{String.valueOf(cellId)});
    }
}
