/*
 * An ArrayAdapter of SpinnerItem that adds nothing to it; each row shows what ArrayAdapter shows
 * for an item, its toString().
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * The adapter of the id/label spinners.
 */
public class PairSpinnerAdapter extends android.widget.ArrayAdapter<SpinnerItem> {

    public PairSpinnerAdapter(Context context, int layout, int textViewId, List<SpinnerItem> items) {
        super(context, layout, textViewId, items);
    }
}
