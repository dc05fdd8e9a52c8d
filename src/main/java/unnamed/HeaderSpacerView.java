/*
 * An empty view that reserves a fixed width and height, both as TableRow layout params and as its
 * minimum size, so the row keeps that space.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TableRow;

/**
 * The empty cell above the totals column, sized like it.
 */
public class HeaderSpacerView extends View {
    public HeaderSpacerView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new TableRow.LayoutParams(width, height));
        setMinimumWidth(width);
        setMinimumHeight(height);
    }
}
