package unnamed;

import android.content.Context;

/**
 * The cell data of a cell in the totals row: the student row and the activity column it belongs
 * to, with no CELL row of its own.
 */
public class RowDataObject extends CellData {
    public RowDataObject(Context context) {
        super(context);
    }
}
