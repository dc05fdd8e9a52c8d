package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * A cell of the totals column at the end of a student's row.
 */
public class TotalCellView extends TextView {
    public TotalCellView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new TableRow.LayoutParams(width, height));
        setMinimumWidth(width);
        setMinimumHeight(height);
        setGravity(Gravity.CENTER);
        setTextColor(0xFF212121);
    }
}
