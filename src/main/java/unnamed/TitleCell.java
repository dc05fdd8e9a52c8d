package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

/**
 * The timetable's corner cell above the hour column: it shows the timetable's name and takes the
 * hour column's width (HORARIO_ROW_W) and the day headers' height (HORARIO_COL_H).
 */
public class TitleCell extends TextView {

    public TitleCell(Context context, String title) {
        super(context);
        setText(title);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        refreshSize();
    }

    /** The grid calls this each time it is built: the cell takes the sizes the zoom stored too. */
    public void setTitle(String title) {
        setText(title);
        refreshSize();
    }

    /** Takes the sizes the zoom stored. */
    public void refreshSize() {
        PreferencesStore prefs = PreferencesStore.getInstance(getContext());
        int width = prefs.getInt("HORARIO_ROW_W", (int) getResources().getDimension(R.dimen.row_header_default_width));
        int height = prefs.getInt("HORARIO_COL_H", (int) getResources().getDimension(R.dimen.col_header_default_height));
        // The timetable's title table gives its children the full width: the width holds here
        setWidth(width);
        setLayoutParams(new TableRow.LayoutParams(width, height));
        requestLayout();
    }
}
