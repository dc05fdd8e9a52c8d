/*
 * Makes the title cell of the comments column, a white centred label given the same width and
 * height parameters the comment cells use, so the column lines up.
 */
package unnamed;

import android.content.Context;
import android.widget.TableRow;

import com.tordador.cuadernoprofesor.R;

/**
 * The header cell of the comments column, sized like the comment cells.
 */
public class CommentHeaderView extends android.widget.TextView {
    public CommentHeaderView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new TableRow.LayoutParams(width, height));
        setMinimumWidth(width);
        setMinimumHeight(height);
        setText(R.string.comments);
        setGravity(android.view.Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
    }
}
