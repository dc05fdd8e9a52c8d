/*
 * Builds a vertical two-line header for a timetable day, the day name in white over its date in
 * light grey on a dark background, sized from the column width and header height the zoom stored
 * in preferences. refreshSize runs once at construction and can be called again to pick up newly
 * stored sizes, so the header keeps matching its column.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordador.cuadernoprofesor.R;

/**
 * A day column's header in the timetable: the day's name over its date this week. It is as wide
 * as the class cells (HORARIO_COL_W) and as high as the header row (HORARIO_COL_H).
 */
public class DayHeaderCell extends LinearLayout {
    public final TextView dayText;
    public final TextView dateText;

    public DayHeaderCell(Context context, String dayName, String date, int tag) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTag(tag);
        dayText = new TextView(context);
        dayText.setText(dayName);
        dayText.setTextColor(Color.WHITE);
        dayText.setGravity(Gravity.CENTER);
        dateText = new TextView(context);
        dateText.setText(date);
        dateText.setTextColor(Color.LTGRAY);
        dateText.setGravity(Gravity.CENTER);
        addView(dayText);
        addView(dateText);
        refreshSize();
    }

    /** Takes the sizes the zoom stored. */
    public void refreshSize() {
        PreferencesStore prefs = PreferencesStore.getInstance(getContext());
        int width = prefs.getInt("HORARIO_COL_W", (int) getResources().getDimension(R.dimen.col_default_width));
        int height = prefs.getInt("HORARIO_COL_H", (int) getResources().getDimension(R.dimen.col_header_default_height));
        // TableRow layout params fit only a TableRow parent; the dimension resources give the size
        // until the zoom has stored one.
        setLayoutParams(new TableRow.LayoutParams(width, height));
        requestLayout();
    }
}
