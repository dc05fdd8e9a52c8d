/*
 * Holds one diary entry as a plain mutable record with public fields.
 */
package unnamed;

import java.util.Date;

/**
 * One diary entry: its date, its text and its row id.
 */
public class DiaryEntry {
    public Date date;
    public String text;
    public long id;
}
