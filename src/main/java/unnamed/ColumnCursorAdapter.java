/*
 * Binds cursor rows to a row layout entirely through SimpleCursorAdapter: the constructor passes
 * layout, cursor, column names, view ids and flags straight to it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * A cursor adapter that maps columns to the views of a row layout: mFrom holds the column
 * indexes and mTo the view ids.
 */
public class ColumnCursorAdapter extends SimpleCursorAdapter {
    public ColumnCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
