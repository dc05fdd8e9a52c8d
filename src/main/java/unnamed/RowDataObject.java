package unnamed;

import android.content.Context;

import com.tordador.tablefixheaders.adapters.ActivityDataObject;

/**
 * What a cell of the totals row stands for: the student row and the activity column it belongs to.
 */
public class RowDataObject {
    public Context context;
    public ColumnInfo column;
    public ActivityDataObject activity;

    public RowDataObject(Context context) {
        this.context = context;
    }
}
