/*
 * Shows a dialog grid of the fixed COLORS and rings the picker's current colour. On a tap it
 * stores the chosen colour, closes the dialog and hands the picker itself to its CellEditListener.
 * The static factories all end in create(listener, color, columns) and differ only in the starting
 * colour, the column count and elementType. The listener reads the result back through getColor
 * and getElementType, so the same picker carries both the request and the answer. Nothing appears
 * until show is called, and each call builds a new dialog.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

/**
 * A small dialog with a grid of colours; picking one closes it and passes the picker to the
 * listener, which reads the choice with getColor().
 */
public class ColorPicker {

    /**
     * Told when a colour has been picked.
     */
    public interface CellEditListener {
        void onColorChanged(ColorPicker picker);
    }

    /** The colours offered, material 500 shades then black. */
    public static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
            0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50,
            0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFF000000
    };

    public CellEditListener listener;
    public int color;
    /**
     * Grid columns; every factory but the three-argument create uses 5, giving four rows for the
     * twenty colours.
     */
    public int columns;
    /**
     * Kept so the click handler can dismiss the dialog it belongs to; it is set when show runs.
     */
    public AlertDialog dialog;

    /**
     * A picker that starts on color, its grid columns wide.
     */
    public static ColorPicker create(CellEditListener listener, int color, int columns) {
        ColorPicker picker = new ColorPicker();
        picker.listener = listener;
        picker.color = color;
        picker.columns = columns;
        return picker;
    }

    public int getColor() {
        return color;
    }

    public void show(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        GridView grid = new GridView(context);
        grid.setNumColumns(columns);
        grid.setHorizontalSpacing((int) (4 * density));
        grid.setVerticalSpacing((int) (4 * density));
        grid.setPadding(padding, padding, padding, padding);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return COLORS.length;
            }

            @Override
            public Object getItem(int position) {
                return COLORS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View swatch = convertView != null ? convertView : new View(parent.getContext());
                // Full column width and a fixed 32 dp height; at density 3.0 that is 96 px.
                swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (32 * density)));
                // A new drawable on every bind means a recycled swatch never keeps the ring of the
                // colour it showed before.
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(COLORS[position]);
                shape.setCornerRadius(4 * density);
                // The current colour is ringed in grey.
                if (COLORS[position] == color) {
                    shape.setStroke((int) (3 * density), Color.GRAY);
                }
                swatch.setBackground(shape);
                return swatch;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The colour is stored and the dialog closed before the listener runs, so getColor
                // already returns the pick.
                color = COLORS[position];
                dialog.dismiss();
                listener.onColorChanged(ColorPicker.this);
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setView(grid)
                .show();
    }

    /**
     * Starts on 0, which matches no entry of COLORS, so no swatch is ringed.
     */
    public static ColorPicker newInstance(CellEditListener listener) {
        return create(listener, 0, 5);
    }

    public static ColorPicker newInstanceWithColor(CellEditListener listener, int color) {
        return create(listener, color, 5);
    }

    /**
     * Gives the same picker as newInstance.
     */
    public static ColorPicker forListener(CellEditListener listener) {
        return newInstance(listener);
    }

    /** What the colour is for, as the caller numbers it (0 when not given). */
    public int elementType;

    /** A picker that starts on color, five columns wide. */
    public static ColorPicker create(CellEditListener listener, int color) {
        return create(listener, color, 5);
    }

    /** A picker for the element elementType, which the listener reads back with getElementType(). */
    public static ColorPicker createWithType(CellEditListener listener, int color, int elementType) {
        ColorPicker picker = create(listener, color);
        // Set after create, which leaves it 0.
        picker.elementType = elementType;
        return picker;
    }

    public int getElementType() {
        return elementType;
    }

    /** A picker with no colour chosen yet. */
    public static ColorPicker create(CellEditListener listener) {
        // Same as newInstance: colour 0, five columns.
        return create(listener, 0);
    }
}
