/*
 * A centred text cell sized in code: its width comes from the caller and its height from the
 * attendance header dimension, so it lines up with the header row.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

/**
 * The grid's top left cell: the title over the students' column, as wide as that column.
 */
public class HeaderCell extends TextView {

    public HeaderCell(Activity activity, String title, int width) {
        super(activity);
        setText(title);
        setGravity(Gravity.CENTER);
        setWidth(width);
        setHeight(getResources().getDimensionPixelSize(R.dimen.attendance_header_height));
    }
}
