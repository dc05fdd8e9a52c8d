/*
 * Lays out numbered template items and typed, rotated objects of one plan at free x,y positions,
 * and lets the user drag them to new places that are written back to the database. loadPlano
 * stores the plan id and tile size and fills the items and objects lists from two tables. It then
 * creates one PlanoItemView per entry; onLayout places each child at its own stored position
 * instead of a grid cell. A long press starts a drag, and DragDropListener computes the new
 * top-left corner on drop. It saves that position to the items or the objects table, depending on
 * how many clip items the drag carries. activity must be set, through attach, before loading,
 * because loadItems reports item numbers to it.
 */
package com.tordador.cuadernoprofesor.plano;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridLayout;

import unnamed.IconBuilder;
import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.FontScaleParser;
import unnamed.Logger;
import unnamed.PlanoItemView;
import unnamed.TemplateItem;
import unnamed.TemplateObject;

public class PlanoTemplateDragDropView extends GridLayout {

    /**
     * TemplateItem entries; null until loadItems runs, and addItem and rebuildViews need it
     * non-null.
     */
    public ArrayList items;
    /**
     * TemplateObject entries; null until loadObjects runs, with the same rule as items.
     */
    public ArrayList objects;
    public PlanoTemplateActivity activity;
    /**
     * Built once by the first rebuildViews and then set as the image of every child view created
     * afterwards.
     */
    public IconBuilder placeholder = null;
    /**
     * Part of the WHERE clause of both save methods, so position updates only touch rows of this
     * plan.
     */
    public long planoId = 0L;
    /**
     * Passed to item views; object views are built with -1 instead.
     */
    public int tileSize = 0;

    public PlanoTemplateDragDropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds to the in-memory list and the layout only; no database row is written here.
     */
    public void addItem(long id, int number, float x, float y) {

        TemplateItem item = new TemplateItem(id, number, x, y);
        items.add(item);
        setChildView(item);

    }

    public void addObject(long id, int type, float x, float y, float rotation) {

        TemplateObject object = new TemplateObject(id, type, x, y, rotation);
        objects.add(object);
        setChildViewObject(object);

    }

    /**
     * Removes every child and recreates them from the two lists, items first and objects after, so
     * objects come later in child order and are drawn over items. A new DragDropListener is
     * installed on the container each time.
     */
    public final void rebuildViews() {

        removeAllViews();
        // onLayout positions children by their own coordinates, so the column count does not
        // decide where they appear.
        setColumnCount(1);
        if (placeholder == null) {
            placeholder = new IconBuilder(getContext())
                    .icon(AppUtils.getContactIcon())
                    .sizePx(AppUtils.getDimensionPixelSize2(getContext(), R.dimen.icon_size_normal))
                    .color(AppUtils.getAccentColor(getContext()));
        }
        Logger.log("PlanoDragDropView crearViews mItems.size()=" + items.size());
        for (TemplateItem item: (ArrayList<TemplateItem>) items) {
            setChildView(item);
        }

        for (TemplateObject object: (ArrayList<TemplateObject>) objects) {
            setChildViewObject(object);
        }

        setOnDragListener(new DragDropListener());
    }

    /**
     * Reuses and clears the existing list when there is one, so a caller holding the old reference
     * sees the new rows. Each row also calls activity.setItemCount with its number, and since the
     * query has no ORDER BY, the last row the cursor returns decides the final value.
     */
    public final ArrayList loadItems(long id) {

        if (items == null) {
            items = new ArrayList();
        } else {
            items.clear();
        }

        // id is a long concatenated into the SQL, so the text can only be digits and an optional
        // minus sign.
        String sql = "SELECT ID, ITEM_NUMERO, X, Y FROM PLANO_TEMPLATE_ITEM WHERE PLANOID=" + id;
        Cursor cursor = DatabaseHelper.getInstance(getContext()).query(sql);
        Logger.log("PlanoDragDropView SQL=" + sql);
        Logger.log("PlanoDragDropView num estudiantes= " + cursor.getCount());
        // On an empty result moveToFirst returns false, the list stays empty and setItemCount is
        // not called.
        if (cursor.moveToFirst()) {
            do {
                long aId = cursor.getLong(cursor.getColumnIndex("ID"));
                int aNumber = cursor.getInt(cursor.getColumnIndex("ITEM_NUMERO"));
                float aX = cursor.getFloat(cursor.getColumnIndex("X"));
                float aY = cursor.getFloat(cursor.getColumnIndex("Y"));
                items.add(new TemplateItem(aId, aNumber, aX, aY));
                activity.setItemCount(aNumber);
            } while (cursor.moveToNext());
        }


        cursor.close();

        return items;
    }

    /**
     * Same pattern as loadItems for objects: SELECT * returns every column, and each value is read
     * by column name, so column order in the table does not matter.
     */
    public final ArrayList loadObjects(long id) {

        if (objects == null) {
            objects = new ArrayList();
        } else {
            objects.clear();
        }

        String sql = "SELECT * FROM PLANO_TEMPLATE_OBJETOS WHERE PLANOID=" + id;
        Cursor cursor = DatabaseHelper.getInstance(getContext()).query(sql);
        if (cursor.moveToFirst()) {
            do {
                long aId = cursor.getLong(cursor.getColumnIndex("ID"));
                float aX = cursor.getFloat(cursor.getColumnIndex("X"));
                float aY = cursor.getFloat(cursor.getColumnIndex("Y"));
                int aType = cursor.getInt(cursor.getColumnIndex("TYPE"));
                float aRotation = cursor.getFloat(cursor.getColumnIndex("ROTATION"));
                objects.add(new TemplateObject(aId, aType, aX, aY, aRotation));
            } while (cursor.moveToNext());
        }


        cursor.close();

        return objects;
    }

    /**
     * attach stores id as planoId before the loads, so both queries use the id given here.
     */
    public final void reloadFromDatabase(PlanoTemplateActivity context, long id) {
        attach(context, id);
        if (items != null) {
            items.clear();
        }
        items = loadItems(planoId);
        objects = loadObjects(planoId);
    }

    /**
     * Order matters: the ids are stored first, then data is loaded with the activity already held
     * by this view, views are rebuilt from the fresh lists, and finally a redraw and a new layout
     * pass are requested.
     */
    public void loadPlano(long id, int tileSize2) {
        planoId = id;
        tileSize = tileSize2;
        reloadFromDatabase(activity, id);
        rebuildViews();
        invalidate();
        requestLayout();
    }

    /**
     * Object views get an empty label, tile size -1, the object flag and the object's type.
     */
    private void setChildViewObject(final TemplateObject object) {

        PlanoItemView view = new PlanoItemView(getContext(), object.getId(), "", object.getX(), object.getY(), -1, true, object.getType());
        view.setOnDragListener(new DragDropListener());
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Adding a second clip item is what marks this drag as an object: the drop handler
                // routes on an item count of 2 and parses the first item's text as the id.
                ClipData data = ClipData.newPlainText("STUDENTID", v.getTag().toString());
                data.addItem(new ClipData.Item(String.valueOf(object.getId())));
                View.DragShadowBuilder shadowBuilder = new ItemDragShadowBuilder(v, getActivity(PlanoTemplateDragDropView.this));
                // The view itself is the local state, so the drop handler can move it; it is
                // hidden while dragged and shown again on exit or drop.
                v.startDrag(data, shadowBuilder, v, 0);
                v.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        view.getImage().setImageDrawable(placeholder);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shows a toast; nothing is removed here.
                AppUtils.showToastShort(getContext(), getContext().getString(R.string.delete));
            }
        });
        // The tile size resource is read in pixels and used for both width and height, so every
        // tile is square.
        int dimension = AppUtils.getDimensionPixelSize2(getContext(), R.dimen.plano_display_tile_size);
        addView(view, dimension, dimension);
        view.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);

        Logger.log("PlanoDragDropView crearViews addView w=" + view.getWidth() + " h=" + view.getHeight() + "  Dimension requerida=" + dimension);
    }

    /**
     * Item views show their number as the label and carry a single clip item, so their drops go to
     * saveItemPosition.
     */
    private void setChildView(final TemplateItem item) {

        PlanoItemView view = new PlanoItemView(getContext(), item.getId(), String.valueOf(item.getNumber()), item.getX(), item.getY(), tileSize, false, -1);
        view.setOnDragListener(new DragDropListener());
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipData data = ClipData.newPlainText("STUDENTID", v.getTag().toString());
                View.DragShadowBuilder shadowBuilder = new ItemDragShadowBuilder(v, getActivity(PlanoTemplateDragDropView.this));
                v.startDrag(data, shadowBuilder, v, 0);
                v.setVisibility(View.INVISIBLE);
                return true;
            }
        });
        view.getImage().setImageDrawable(placeholder);
        int dimension = AppUtils.getDimensionPixelSize2(getContext(), R.dimen.plano_display_tile_size);
        addView(view, dimension, dimension);
        view.measure(View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);

        Logger.log("PlanoDragDropView crearViews addView w=" + view.getWidth() + " h=" + view.getHeight() + "  Dimension requerida=" + dimension);
    }

    /**
     * The last child is the one added last; after rebuildViews this is the last object, or the
     * last item if there are no objects, and null when the view is empty.
     */
    public View getLastPlacedChild() {
        int count = getChildCount();
        if (count > 0) {
            return getChildAt(getChildCount() - 1);
        }
        return null;
    }

    public static void dropObject(PlanoTemplateDragDropView view, long id, float x, float y) {
        view.saveObjectPosition(id, x, y);
    }

    public static PlanoTemplateActivity getActivity(PlanoTemplateDragDropView view) {
        return view.activity;
    }

    public static void dropItem(PlanoTemplateDragDropView view, long id, float x, float y) {
        view.saveItemPosition(id, x, y);
    }

    /**
     * Matches both the id and the object flag, so an item view that shares the id is left in
     * place; only the first match is removed.
     */
    public final void removeObjectView(long id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof PlanoItemView) {
                PlanoItemView view = (PlanoItemView) getChildAt(i);
                if (view.getStudentId() == id && view.getIsObject()) {
                    removeView(view);
                    break;
                }
            }
        }
    }

    public void removeObject(long id) {
        // Removes only the first object with the given id from the list, matching the single view
        // removed.
        for (int i = 0; i < objects.size(); i++) {
            if (((TemplateObject) objects.get(i)).getId() == id) {
                objects.remove(i);
                break;
            }
        }
        removeObjectView(id);
    }

    /**
     * Must run before loadItems, which calls the activity stored here.
     */
    public void attach(PlanoTemplateActivity context, long id) {
        this.planoId = id;
        this.activity = context;
    }

    /**
     * Updates X and Y of the row matching both id and planoId. Any exception is printed and
     * swallowed, so a failed write leaves the database unchanged while the view has already moved.
     */
    public final void saveItemPosition(long id, float x, float y) {

        try {
            ContentValues examen = new ContentValues();
            examen.put("X", x);
            examen.put("Y", y);
            DatabaseHelper.getInstance(getContext()).updateRow("PLANO_TEMPLATE_ITEM", examen, "ID=" + id + " AND PLANOID=" + planoId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void saveObjectPosition(long id, float x, float y) {

        try {
            ContentValues examen = new ContentValues();
            examen.put("X", x);
            examen.put("Y", y);
            DatabaseHelper.getInstance(getContext()).updateRow("PLANO_TEMPLATE_OBJETOS", examen, "ID=" + id + " AND PLANOID=" + planoId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every child must be a PlanoItemView because of the cast. Each child is placed at its stored
     * position truncated to int, with its measured size: posX 120.7 and width 96 give left 120 and
     * right 216.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        for (int i = 0; i < getChildCount(); i++) {
            PlanoItemView child1 = (PlanoItemView) getChildAt(i);
            int w = child1.getMeasuredWidth();
            int h = child1.getMeasuredHeight();
            int x = (int) child1.getPosX();
            int y = (int) child1.getPosY();


            // Volver a medir el hijo con su tamaño medido antes de colocarlo
            child1.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));

            Logger.log("onLayout colocando child " + child1.getStudentId() + " x=" + x + " y=" + y + "  w=" + w + "  h=" + h + "  w2=" + child1.getWidth());
            child1.layout(x, y,
                    x + w,
                    y + h);
        }

    }

    /**
     * width and height are computed only for the log; measuring itself is left to GridLayout.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        Logger.log("PlanoDragDropView onMeasure() poniendo view widthMeasureSpec=" + width + " heightMeasureSpec=" + height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Set on the container and on every child, so v is whichever view the drag point is over.
     */
    public class DragDropListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            //The action the user is performing up until now
            final int action = event.getAction();
            // The dragged view passed as local state to startDrag.
            final View student = (View) event.getLocalState();
            switch (action) {
                //Notice all cases are handled
                case DragEvent.ACTION_DRAG_ENTERED: {
                    Logger.log("DRAG ACTION_DRAG_ENTERED TAG=" + v.getTag());
                    return (true);
                }
                case DragEvent.ACTION_DRAG_EXITED:
                    //The drag point has left the bounding box of the View
                    Logger.log("DRAG ACTION_DRAG_EXITED TAG=" + v.getTag());
                    // Leaving any view's bounds shows the dragged view again, even while the drag
                    // is still going on.
                    if (student != null) {
                        student.setVisibility(View.VISIBLE);
                    }
                    return (true);
                case DragEvent.ACTION_DROP:
                    Logger.log("DRAG ACTION_DROP  X=" + event.getX() + "  Y=" + event.getY() + "  DEST X=" + v.getX() + "  DEST Y=" + v.getY() + "  ORIG X=" + student.getX() + "  ORIG Y=" + student.getY());

                    float x = 0L, y = 0L;
                    // A drop on the base view uses the event coordinates directly; any other
                    // target adds its own position, because event coordinates are relative to the
                    // view under the drop.
                    if (v.getId() == R.id.over) {
                        // IMPORTANTE: Estas coordenadas no son absolutas respecto del plano, son relativas al item base (R.id.over)
                        x = event.getX() - student.getWidth() / 2;
                        y = event.getY();
                        y -= student.getHeight() / 2;
                        student.setX(x);
                        student.setY(y);
                    } else {
                        // IMPORTANTE: Hay que sumar lo x,y de coordenadas sobre las que hemos soltado el objeto
                        x = v.getX() + event.getX() - student.getWidth() / 2;
                        y = v.getY() + event.getY();
                        y -= student.getHeight() / 2;
                        student.setX(x);
                        student.setY(y);
                    }

                    student.setVisibility(View.VISIBLE);

                    // The first clip item holds the id text for both kinds of drag.
                    String studentId = event.getClipData().getItemAt(0).getText().toString();
                    Logger.log("DRAG ACTION_DROP DATA=" + studentId + "  TAG=" + v.getTag());

                    FontScaleParser f = new FontScaleParser();
                    if (event.getClipData().getItemCount() == 2) {
                        dropObject(PlanoTemplateDragDropView.this, f.parseLong(studentId), x, y);
                    } else {
                        dropItem(PlanoTemplateDragDropView.this, f.parseLong(studentId), x, y); // Saving configurations
                    }

                    return (true);
                case DragEvent.ACTION_DRAG_LOCATION:
                    Logger.log("DRAG ACTION_DRAG_LOCATION TAG=" + v.getTag() + " X=" + event.getX() + "  Y=" + event.getY());
                    return (true);
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only drags whose clip carries plain text are accepted; returning false here
                    // means this view gets no further events for that drag.
                    return (event.getClipDescription() != null && event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN));
                case DragEvent.ACTION_DRAG_ENDED:
                    return (true);
                // Unknown actions are logged and fall through to return false.
                default:
                    Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                    break;
            }
            return (false);
        }
    }

    // Sombra de arrastre escalada con el zoom de la actividad
    public static class ItemDragShadowBuilder extends View.DragShadowBuilder {

        /**
         * Static and overwritten by each new builder, so every shadow uses the zoom of the most
         * recently given activity.
         */
        public static PlanoTemplateActivity activity;

        public ItemDragShadowBuilder(View shadowView, PlanoTemplateActivity a) {
            // Store the View parameter passed to this method
            super(shadowView);
            activity = a;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Drawing is scaled by the activity's zoom so the shadow matches the on-screen size of
            // the tile.
            float scale = activity.getZoom2();
            canvas.save();
            canvas.scale(scale, scale);
            getView().draw(canvas);
            canvas.restore();
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // Definir el tamaño del shadow teniendo en cuenta el factor de escala
            float scale = activity.getZoom2();
            int width = getView().getWidth();
            int height = getView().getHeight();
            // Example: a 96 px view at zoom 1.5 gives a 144 px shadow with the touch point at
            // (72,72), keeping the finger at its centre.
            int scaled_width = (int) (width * scale);
            int scaled_height = (int) (height * scale);
            size.set(scaled_width, scaled_height);

            // Punto donde se organiza el touch
            touch.set(scaled_width / 2, scaled_height / 2);
        }
    }

}
