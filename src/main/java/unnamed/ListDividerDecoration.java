/*
 * Adds nothing to DividerItemDecoration; the orientation is passed through, so that class's
 * HORIZONTAL or VERTICAL chooses the divider direction.
 */
package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * The divider drawn between the rows of a list (the theme's list divider).
 */
public class ListDividerDecoration extends DividerItemDecoration {

    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
