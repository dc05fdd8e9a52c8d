/*
 * A RecyclerView that lays its items out in a grid whose column count follows its measured width.
 * The constructor reads android:columnWidth from the XML attributes and installs a one-column
 * GridLayoutManager. Each measure pass then divides the measured width by that column width to
 * reset the span count.
 */
package com.tordador.tablefixheaders.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Un RecyclerView que calcula columnas automáticamente según el ancho disponible
 * y el atributo android:columnWidth definido en el XML.
 */
public class AutofitRecyclerView extends RecyclerView {

    public GridLayoutManager layoutManager;
    public int columnWidth = -1;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        // Leer atributo columnWidth del XML
        if (attrs != null) {
            int[] attrsArray = {android.R.attr.columnWidth};
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // This is -1 when the attribute is absent, which keeps the grid at one column, because
            // onMeasure only acts on a positive width.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(layoutManager);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        if (columnWidth > 0) {
            int measuredWidth = getMeasuredWidth();
            // Integer division rounds down and the result is floored at one: 1080 px with 300 px
            // columns gives 3 spans, and a view narrower than one column still gets 1.
            int spanCount = Math.max(1, measuredWidth / columnWidth);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
