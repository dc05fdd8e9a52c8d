/*
 * Ignores the measure specs its parent passes and always reports the pixel size fixed at
 * construction, whatever constraints the row applies.
 */
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * An empty cell of a fixed size: the trailing cell of the attendance grid's rows.
 */
public class SpacerView extends View {
    private final int width;
    private final int height;

    public SpacerView(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }
}
