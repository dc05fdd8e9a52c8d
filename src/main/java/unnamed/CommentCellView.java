/*
 * Draws a student's latest comment as a fixed-size table cell whose width and height match the
 * rest of the row. The text is capped at two lines and cut with an ellipsis at the end, so a long
 * comment never grows the row.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * The cell at the end of a student's row that shows the student's most recent comment.
 */
public class CommentCellView extends TextView {

    public CommentCellView(Context context, int width, int height, String comment, long studentId, HeaderColumnCellView studentCell) {
        super(context);
        setLayoutParams(new TableRow.LayoutParams(width, height));
        setMinimumWidth(width);
        setMinimumHeight(height);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(8, 0, 8, 0);
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextColor(0xFF212121);
        setText(comment);
    }
}
