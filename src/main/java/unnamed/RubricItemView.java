/*
 * A grid cell that holds a fixed score and percentage, set once at construction, plus a selected
 * flag that can change. The flag's setter also repaints the background, so the flag and the
 * highlight always agree. The listener interface lets the hosting grid total a row again after one
 * of its levels changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A cell of a rubric's grid: the first cell of a row names the criterion (and its percentage);
 * the others are its levels, each with a score, which the teacher taps to choose for the student.
 */
public class RubricItemView extends TextView {

    /** Told when a level of a row has been chosen, to total that row and the rubric again. */
    public interface RubricListener {
        void updateRowTotals(View view, int position);
    }

    /**
     * Public and final, so the host reads it directly without a getter and it cannot change after
     * construction.
     */
    public final long id;
    private final int puntuacion;
    private final double porcentaje;
    private boolean activo;

    public RubricItemView(Context context, long id, String text, int puntuacion, double porcentaje, boolean activo) {
        super(context);
        this.id = id;
        this.puntuacion = puntuacion;
        this.porcentaje = porcentaje;
        setText(text);
        setGravity(Gravity.CENTER);
        setPadding(8, 8, 8, 8);
        // Goes through setActivo rather than assigning the field, so a cell built as selected
        // starts out highlighted.
        setActivo(activo);
    }

    public boolean getActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
        // Unselected cells get a transparent background, so the row's own background shows through
        // them.
        setBackgroundColor(activo ? 0xFFB3E5FC : Color.TRANSPARENT);
    }

    public int getPuntuacion() {
        return puntuacion;
    }

    public double getPorcentaje() {
        return porcentaje;
    }
}
