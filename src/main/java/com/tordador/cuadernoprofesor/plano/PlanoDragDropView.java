/*
 * Shows a classroom seating plan as a GridLayout whose children are PlanoItemView tiles for
 * students and for plan objects, all read from the database. setPlano drives the flow: loadPlano
 * binds state and fills items and objects, then crearViews builds one draggable tile per entry. A
 * long press starts a drag, and DragListener moves the tile to where it is dropped and writes the
 * new coordinates back. planoType is the shared mode flag: 0 lets GridLayout stack the tiles, and
 * 1 places each tile at its own stored position. The first drop on a type 0 plan saves every
 * tile's current position and switches the plan to type 1 for good. The activity must be bound
 * before loading or building views, because those steps call into it.
 */
package com.tordador.cuadernoprofesor.plano;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridLayout;

import unnamed.IconBuilder;
import com.tordador.cuadernoprofesor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.FontScaleParser;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.PlanoItemView;
import unnamed.PlanoObject;
import unnamed.PlanoPosition;
import unnamed.PreferencesStore;
import unnamed.StringUtils2;

public class PlanoDragDropView extends GridLayout {

    /**
     * Student entries filled by loadStudents; crearViews builds one tile from each, so it must be
     * loaded first.
     */
    public ArrayList<StudentItem> items;
    /**
     * Plan objects filled by loadObjects or appended by addObject.
     */
    public ArrayList<PlanoObject> objects;
    /**
     * Built lazily on the first crearViews and reused for students without a photo and for every
     * object tile.
     */
    public IconBuilder placeholder = null;
    /**
     * Only used for students whose photo string names an existing file; set through
     * setImageWorker.
     */
    public ImageLoader imageWorker = null;

    public long groupId = 0;
    public long planoId = 0;
    /**
     * 0 means GridLayout places the children; 1 means onLayout puts each child at its own
     * posX/posY.
     */
    public int planoType = 0;
    public int columns = 0;
    /**
     * Tile size handed to student views; object views get -1 instead.
     */
    public int childSize = 0;
    
    public PlanoStudentsActivity activity;
    
    public PlanoDragDropView(Context context, AttributeSet set) {
        super(context, set);
    }
    
    public void bindActivity(PlanoStudentsActivity activity, long groupId, long planoId, int planoType, int columns) {
        this.groupId = groupId;
        this.planoId = planoId;
        this.planoType = planoType;
        this.columns = columns;
        this.activity = activity;
    }
    
    /**
     * Clears all children and rebuilds them from items and then objects, so student tiles come
     * before object tiles in child order. A single column makes GridLayout stack the tiles
     * vertically in mode 0. The container also gets a DragListener so drops on empty space are
     * handled, and the activity's initial zoom is applied last, once all children exist.
     */
    public final void crearViews() {
    	
    	this.removeAllViews();
    	this.setColumnCount(1);

        if (placeholder == null) {
            placeholder = new IconBuilder(getContext())
                    .icon(AppUtils.getContactIcon())
                    .sizePx(AppUtils.getDimensionPixelSize2(getContext(), R.dimen.student_plano_header_size))
                    .color(AppUtils.getAccentColor(getContext()));
        }

        Logger.log("PlanoDragDropView crearViews mItems.size()=" + items.size());
        for (StudentItem item : items) {
            setChildView(item);
        }
        
        for (PlanoObject obj : objects) {
        	setChildViewObject(obj);
        }

        this.setOnDragListener(new DragListener());

        applyScale(activity.getInitialZoom());
    }

    /**
     * Builds one student tile. A long press drags it, and a tap asks the activity for a student
     * preview. The photo source is chosen in three steps: a blank photo uses the placeholder; a
     * string that is not an existing file path is parsed as a Uri; an existing file goes through
     * imageWorker.
     */
    private void setChildView(final StudentItem item) {

        final PlanoItemView view = new PlanoItemView(getContext(), item.getStudentId(), item.getName(),item.getPosX(),item.getPosY(), childSize, false, -1);
    	view.setOnDragListener(new DragListener());
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A student clip has a single item holding the view tag; the drop handler relies
                // on that item count to save it as a student.
                ClipData clipData = ClipData.newPlainText("STUDENTID", v.getTag().toString());
                StudentShadowBuilder shadowBuilder = new StudentShadowBuilder(v, activity);

                // The view itself is the drag's local state, which is how DragListener finds the
                // tile to move.
                v.startDrag(clipData, shadowBuilder, v, 0);
                // The original tile stays hidden while its shadow moves; a drop or a drag exit
                // makes it visible again.
                v.setVisibility(INVISIBLE);

                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showStudentPreview(v, item.getPhoto(), item.getStudentId(), item.getName());
            }
        });
        
        // Blank photo: placeholder. Otherwise, a path with no file behind it is treated as a Uri,
        // and a real file is loaded by imageWorker.
        if (StringUtils2.isBlank(item.getPhoto())) {
            view.getImage().setImageDrawable(placeholder);
        } else if (!new File(""+item.getPhoto()).exists()) {
            view.getImage().setImageURI(Uri.parse(item.getPhoto()));
        } else {
            this.imageWorker.load(item.getPhoto(), view.getImage());
        }

        int size = AppUtils.getDimensionPixelSize2(getContext(), R.dimen.student_plano_size);
        addView(view, size, size);

        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        Logger.log("PlanoDragDropView crearViews addView w=" + view.getWidth() + " h=" + view.getHeight() + "  Dimension requerida=" + size);
    }
    
    /**
     * Builds one object tile, flagged as an object, with its type and no name. Tapping it shows
     * the asiento_sin_asignar toast instead of a preview.
     */
    private void setChildViewObject(final PlanoObject obj) {

        final PlanoItemView view = new PlanoItemView(getContext(), obj.getId(), "",obj.getPosX(),obj.getPosY(), -1, true, obj.getType());
    	view.setOnDragListener(new DragListener());
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ClipData clipData = ClipData.newPlainText("STUDENTID", v.getTag().toString());
                // The second clip item makes the item count 2, which routes the drop to
                // saveObjectPosition rather than saveStudentPosition.
                clipData.addItem(new ClipData.Item(String.valueOf(obj.getId())));
                StudentShadowBuilder shadowBuilder = new StudentShadowBuilder(v, activity);

                v.startDrag(clipData, shadowBuilder, v, 0);
                v.setVisibility(INVISIBLE);

                return true;
            }
        });

        view.getImage().setImageDrawable(placeholder);

        int size = AppUtils.getDimensionPixelSize2(getContext(), R.dimen.student_plano_size);
        addView(view, size, size);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showToastShort(getContext(), getContext().getString(R.string.asiento_sin_asignar));
            }
        });


        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        Logger.log("PlanoDragDropView crearViews addView w=" + view.getWidth() + " h=" + view.getHeight() + "  Dimension requerida=" + size);
    }
    
    /**
     * In mode 1, each child is laid out at its stored position truncated to int, keeping its
     * measured size. For example, posX 120.7, posY 40.2 and a 96x96 tile give bounds 120,40 to
     * 216,136. Any other mode defers to GridLayout.
     */
    @Override
    public void onLayout(boolean b, int l, int t, int r, int b1) {

        if (this.planoType == 1) {

            for (int index = 0; index < this.getChildCount(); index++) {

                PlanoItemView vista = (PlanoItemView) this.getChildAt(index);
                int w = vista.getMeasuredWidth();
                int h = vista.getMeasuredHeight();

                int x1 = (int)vista.getPosX();
                int y1 = (int)vista.getPosY();

                // Re-measures exactly at the current measured size so that layout uses that same
                // width and height.
                vista.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                Logger.log("onLayout colocando child " + vista.getStudentId() + " x=" + x1 + " y=" + y1 + "  w=" + w + "  h=" + h + "  w2=" + vista.getWidth());
                vista.layout(x1, y1, x1 + w, y1 + h);
            }
        } else {
            super.onLayout(b, l, t, r, b1);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Logger.log("PlanoDragDropView onMeasure() poniendo view widthMeasureSpec=" + View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) + " heightMeasureSpec=" + View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Attached both to the container and to every tile. Drop coordinates therefore arrive relative
     * to whichever view is under the finger, and ACTION_DROP converts them.
     */
    public class DragListener implements OnDragListener {
        
        @Override
        public boolean onDrag(View vistaDestino, DragEvent event) {
            
            final int action = event.getAction();
            View t = (View)event.getLocalState();
            
            switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only plain-text clips are accepted; returning false on DRAG_STARTED stops this
                // view from getting further events for that drag.
                if (event.getClipDescription() != null && event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // nada
                } else {
                    return false;
                }
                
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
            	
            	Logger.log("DRAG ACTION_DRAG_ENTERED TAG=" + vistaDestino.getTag());
                
                break;
            case DragEvent.ACTION_DRAG_EXITED:        
            	Logger.log("DRAG ACTION_DRAG_EXITED TAG=" + vistaDestino.getTag());
                // Leaving any target shows the dragged tile again, so it does not stay hidden if
                // the drag wanders.
                if (t != null) {
                    t.setVisibility(View.VISIBLE);
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
            	
            	Logger.log("DRAG ACTION_DRAG_LOCATION TAG=" + vistaDestino.getTag() + " X=" + event.getX() + "  Y=" + event.getY());
                
                break;
            case DragEvent.ACTION_DROP:
                // Gets the item containing the dragged data
            	
            	Logger.log("DRAG ACTION_DROP  X=" + event.getX() + "  Y=" + event.getY() + 
                		"  DEST X=" + vistaDestino.getX() + "  DEST Y=" + vistaDestino.getY() + 
                		"  ORIG X=" + t.getX() + "  ORIG Y=" + t.getY());
            	
            	float posX;
            	float posY;
            	
            	// A target with the planoDragDropInnerLayout id already reports coordinates in the
            	// plan's frame. For any other target, its own x/y offset is added. Half the tile's
            	// size is subtracted to centre it under the finger: a drop at 30,20 on a tile at
            	// 200,100 with a 96x96 dragged tile gives 182,72.
            	if (vistaDestino.getId() == R.id.planoDragDropInnerLayout) {
            		posX = event.getX() - t.getWidth() / 2;
                	posY = event.getY() - t.getHeight() / 2;
            	} else {
            	
	            	posX = vistaDestino.getX() + event.getX() - t.getWidth() / 2;
	            	posY = vistaDestino.getY() + event.getY() - t.getHeight() / 2;
            	}
                
                t.setX(posX);
                t.setY(posY);
                // The tile is moved before saving, so saveAllPositions below already sees its new
                // place.
                t.setVisibility(View.VISIBLE);
                
                // Item 0 is the dragged view's tag, parsed as the id to save.
                ClipData.Item item = event.getClipData().getItemAt(0);
                CharSequence dragData = item.getText();
                Logger.log("DRAG ACTION_DROP DATA=" + dragData + "  TAG=" + vistaDestino.getTag());
                
                FontScaleParser p = new FontScaleParser();
                

                if (event.getClipData().getItemCount() == 2) {
                	PlanoDragDropView.this.saveObjectPosition(p.parseLong(dragData.toString()), posX, posY);
                } else {
                	PlanoDragDropView.this.saveStudentPosition(p.parseLong(dragData.toString()), posX, posY);
                }
                
                // On a plan still in grid mode, every tile's current on-screen position is stored
                // first, so the other tiles keep where the grid had put them once free placement
                // starts.
                if (PlanoDragDropView.this.planoType == 0) {
                    PlanoDragDropView.this.saveAllPositions();
                }

                // Any drop turns the plan into free placement, tells the activity, and stores the
                // type in PLANO.TIPO.
                PlanoDragDropView.this.planoType = 1;
                PlanoDragDropView.this.activity.setLayoutType(PlanoDragDropView.this.planoType); // Notificar al Activity
                        
                DatabaseHelper.getInstance(
                        PlanoDragDropView.this.getContext()).executeWriteSql(
                        "UPDATE PLANO SET TIPO="
                                + PlanoDragDropView.this.planoType
                                + " WHERE ID="
                                + PlanoDragDropView.this.planoId);
                
                // True tells the system the drop was handled.
                return true;
                
            case DragEvent.ACTION_DRAG_ENDED:
                // do nothing
                break;
            default: 
                Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                // Unknown actions are logged and reported as not handled.
                return false;
            }
            
            return true;
        }
    }

    /**
     * Clase interna para mostrar una vista bonita de lo que se está arrastrando
     *
     */
    public static class StudentShadowBuilder extends View.DragShadowBuilder {


        /**
         * Static, so it is shared by all builders, and each new builder overwrites it with its
         * activity.
         */
        public static PlanoStudentsActivity activity;

        public StudentShadowBuilder(View v, PlanoStudentsActivity activity) {
            super(v);
            StudentShadowBuilder.activity = activity;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {

            float z = activity.getSavedZoom();

            canvas.save();                      // Guardar estado actual
            canvas.scale(z, z);                 // Aplicar zoom
            getView().draw(canvas);             // Dibujar la vista de arrastre
            canvas.restore();                   // Restaurar estado original
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            float z = activity.getSavedZoom();

            int width = getView().getWidth();
            int height = getView().getHeight();

            int zoomedWidth = (int) (width * z);
            int zoomedHeight = (int) (height * z);

            shadowSize.set(zoomedWidth, zoomedHeight);
            shadowTouchPoint.set(zoomedWidth / 2, zoomedHeight / 2); // Centrado
        }
    }





    /**
     * One student row as loaded: display name, student id, photo string and plan coordinates.
     */
    public class StudentItem {
        
        public String _name;
        public long _id;
        public String _photo;
        public float _x;
        public float _y;
        
        public StudentItem(String name, long id, String photo, float x, float y) {
            this._name = name;
            this._id = id;
            this._photo = photo;
            this._x = x;
            this._y = y;
        }
        
        public String getPhoto() {
            return this._photo;
        }
        
        public long getStudentId() {
            return this._id;
        }

        public String getName() {
            return this._name;
        }
        
        public float getPosX() {
        	return _x;
        }
        
        public float getPosY() {
        	return _y;
        }
    }
    
    /**
     * Sets the same X and Y scale on each child; it leaves positions untouched.
     */
    public void applyScale(float s) {

        for (int i = 0; i < this.getChildCount(); i++) {
            View hijo = this.getChildAt(i);

            hijo.setScaleX(s);
            hijo.setScaleY(s);
        }
    }
    
    /**
     * Refills items in place. basico selects students in no group, each at 0,0, and resets mode
     * and columns to 0. Otherwise it selects this group, plan and term's stored positions. Order
     * type 10 sorts by student id; any other value uses the order clause built from preferences.
     * When datos is given, its entry at the same index replaces a row's coordinates and is written
     * to that row. If every row has y equal to 50, the plan switches to free placement and the
     * activity is asked to place default items. For example, 3 rows all with y 50 give cY0 = cNo =
     * pos = 3. Since y 50 also raises cNo, cY0 == pos already implies cNo == pos.
     */
    public final ArrayList<StudentItem> loadStudents(long groupId, long termId, long planoId, boolean basico, ArrayList<PlanoPosition> datos) {
        
        if (this.items == null)
            this.items = new ArrayList<StudentItem>();
        else
            this.items.clear();
        
        String sql = "";
        int cNo = 0;
        int cY0 = 0;

        if (basico) {
        	this.planoType = 0;
        	this.columns = 0;
            sql = "SELECT  S.ID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO, 0 AS X, 0 AS Y   "
                    + "FROM STUDENT S  WHERE S.ID NOT IN (SELECT STUDENTID FROM STUDENT_GROUP) ";
        } else {
            sql = "SELECT PS.ID as _id, S.ID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO, PS.X, PS.Y "
                    + "FROM PLANO_ESTUDIANTE PS, STUDENT S, STUDENT_GROUP SG "
                    + "WHERE SG.STUDENTID=S.ID AND "
                    + " SG.GROUPID=PS.GROUPID AND "
                    + " S.ID=PS.STUDENTID AND PS.GROUPID="
                    + groupId + " AND PLANOID=" + planoId 
                    + " AND SG.TERMID=" + termId;
        }
        
        PreferencesStore preferencias = PreferencesStore.getInstance(this
                .getContext());
        String orderBy = AppUtils.buildStudentOrderBy(preferencias, groupId);

        if (10 == AppUtils.getOrderTypePref(preferencias, groupId))
            sql +=  " ORDER BY S.ID ";
        else
            sql += orderBy;

        DatabaseHelper db = DatabaseHelper.getInstance(this.getContext());
        Cursor s = db.query(sql);
        int pos = 0;
        Logger.log("PlanoDragDropView SQL=" + sql);
        Logger.log("PlanoDragDropView num estudiantes= " + s.getCount());

        if (s.moveToFirst()) {
            boolean muestraNombreCompleto = AppUtils
                    .isAttendanceView(preferencias);

            do {

                int idxRegistro = s.getColumnIndex("_id");
                // The basic query has no _id column, so the record id is -1 there.
                long idRegistro = idxRegistro >= 0 ? s.getLong(idxRegistro) : -1;

                long id = s.getLong(s.getColumnIndex("ID"));
                String name = s.getString(s.getColumnIndex("NAME"));
                String surname = s.getString(s.getColumnIndex("SURNAME"));
                String photo = s.getString(s.getColumnIndex("PHOTO"));

                String displayName = AppUtils.formatStudentName(preferencias, name, surname, muestraNombreCompleto);

                float x = s.getFloat(s.getColumnIndex("X"));
                float y = s.getFloat(s.getColumnIndex("Y"));

                // Counted from the stored values, before any datos override below.
                if (x == 50 || y == 50)
                    cNo++;
                
                if (y == 50)
                	cY0++;

                // Positions are matched by row order, so datos must follow the same ORDER BY as
                // this query.
                if (datos != null && pos < datos.size()) {
                    PlanoPosition pp = datos.get(pos);
                    ContentValues valores = new ContentValues();
                    valores.put("X", pp.getX());
                    valores.put("Y", pp.getY());
                    x = pp.getX();
                    y = pp.getY();
                    DatabaseHelper.getInstance(this.getContext()).updateRow("PLANO_ESTUDIANTE", valores, "ID="+idRegistro);
                }
                
                pos++;
                items.add(new StudentItem(displayName, id, photo, x, y));
            } while (s.moveToNext());
        }
        s.close();
        
        // pos > 0 keeps an empty plan from switching mode.
        if (cNo==pos && cY0==pos && pos > 0) {

        	this.planoType = 1;
            this.activity.setLayoutType(1);
        	DatabaseHelper.getInstance(this.getContext()).executeWriteSql("UPDATE PLANO SET TIPO="+planoType+" WHERE ID="+this.planoId);

            this.activity.placeDefaultItem(pos);
        	
        
        }
        
        return items;
    }
    
    /**
     * Refills objects in place with every object row of the given plan: id, type, coordinates and
     * rotation.
     */
    public final ArrayList<PlanoObject> loadObjects(long planoId) {
        if (this.objects == null)
            this.objects = new ArrayList<PlanoObject>();
        else
            this.objects.clear();


        String sql = "SELECT * FROM PLANO_ESTUDIANTE_OBJETOS WHERE PLANOID="+planoId;
        Cursor c = DatabaseHelper.getInstance(this.getContext()).query(sql);
        if (c.moveToFirst()) {
            do {
                long id = c.getLong(c.getColumnIndex("ID"));
                float x = c.getFloat(c.getColumnIndex("X"));
                float y = c.getFloat(c.getColumnIndex("Y"));
                int type = c.getInt(c.getColumnIndex("TYPE"));
                float rotation = c.getFloat(c.getColumnIndex("ROTATION"));

                this.objects.add(new PlanoObject(id,type,x,y,rotation));
            } while (c.moveToNext());
        }
        c.close();

        return this.objects;
    }
    
    /**
     * Binds the state first, so the loaders below use the new planoId. A groupId of 0 picks basic
     * mode.
     */
    public final void loadPlano(PlanoStudentsActivity activity, long groupId, long termId, long planoId, int planoType, int columns, ArrayList<PlanoPosition> posiciones) {
        this.bindActivity(activity, groupId, planoId, planoType, columns);
        

        if (items != null)
            items.clear();

        items = this.loadStudents(groupId, termId, this.planoId, groupId == 0, posiciones);
        objects = this.loadObjects(this.planoId);
    }

    /**
     * Reloads the data and rebuilds all tiles for the given plan, then asks for a redraw and a new
     * layout. It passes the already bound activity along, so bindActivity or an earlier loadPlano
     * must have set it.
     */
    public void setPlano(long groupId, long termId, long planoId, int planoType, int columns, int childSize, ArrayList<PlanoPosition> posiciones) {
        this.groupId = groupId;
        this.planoId = planoId;
        this.planoType = planoType;
        this.columns = columns;
        this.childSize = childSize;

        this.loadPlano(this.activity, groupId, termId, planoId, planoType, columns, posiciones);
        this.crearViews();
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Adds the object to the list and shows a tile for it; there is no database write here.
     */
    public void addObject(long id, int type, float x, float y, float rotation) {
        PlanoObject o = new PlanoObject(id, type, x,y,rotation);
        this.objects.add(o);
        this.setChildViewObject(o);
    }

    // Places the students column by column, filling each column with grid.rows students
    public void arrangeInGrid(int count, PlanoGrid.Size grid, float startX, float startY, float stepX, float stepY, long groupId, long termId, long planoId, boolean basico) {
        // Only rows with an _id column give ids, so in basic mode the list stays empty and nothing
        // is updated. This method writes the database only and moves no child view.
        ArrayList<Long> ids = new ArrayList<Long>();
        String sql;

        if (basico) {
            this.planoType = 0;
            this.columns = 0;
            sql = "SELECT  S.ID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO, 0 AS X, 0 AS Y   "
                    + "FROM STUDENT S  WHERE S.ID NOT IN (SELECT STUDENTID FROM STUDENT_GROUP) ";
        } else {
            sql = "SELECT PS.ID as _id, S.ID, S.NAME AS NAME, S.SURNAME AS SURNAME, S.PHOTO, PS.X, PS.Y "
                    + "FROM PLANO_ESTUDIANTE PS, STUDENT S, STUDENT_GROUP SG "
                    + "WHERE SG.STUDENTID=S.ID AND "
                    + " SG.GROUPID=PS.GROUPID AND "
                    + " S.ID=PS.STUDENTID AND PS.GROUPID="
                    + groupId + " AND PLANOID=" + planoId
                    + " AND SG.TERMID=" + termId;
        }

        PreferencesStore preferencias = PreferencesStore.getInstance(this.getContext());
        String orderBy = AppUtils.buildStudentOrderBy(preferencias, groupId);

        if (10 == AppUtils.getOrderTypePref(preferencias, groupId))
            sql += " ORDER BY S.ID ";
        else
            sql += orderBy;

        DatabaseHelper db = DatabaseHelper.getInstance(this.getContext());
        Cursor s = db.query(sql);
        Logger.log("PlanoDragDropView SQL=" + sql);
        Logger.log("PlanoDragDropView num estudiantes= " + s.getCount());

        if (s.moveToFirst()) {
            do {
                int idxId = s.getColumnIndex("_id");
                if (idxId >= 0)
                    ids.add(s.getLong(idxId));
            } while (s.moveToNext());
        }
        s.close();

        // All updates are in one transaction, so either every position is committed or none is.
        db.getDatabase().beginTransaction();
        try {
            for (int i = 0; i < count; i++) {
                int rows = grid.rows;
                // grid.rows must be above zero. With 4 rows, i = 5 gives column 1 and row 1, so it
                // is stored at startX + stepX, startY + stepY.
                int col = i / rows;
                int row = i % rows;
                // When count is larger than the number of records, the extra slots are skipped.
                if (i < ids.size()) {
                    ContentValues valores = new ContentValues();
                    valores.put("X", col * stepX + startX);
                    valores.put("Y", row * stepY + startY);
                    db.updateRow("PLANO_ESTUDIANTE", valores, "ID=" + ids.get(i));
                }
            }
            db.getDatabase().setTransactionSuccessful();
        } finally {
            db.getDatabase().endTransaction();
        }
    }
    
    /**
     * Forwards the calendar and times to every child with 0 as the last argument; every child must
     * be a PlanoItemView.
     */
    public void applyCalendar(Calendar cal, long filterDateMills, long nowTimeInMills) {

        for (int i=0; i < this.getChildCount(); i++) {
            final PlanoItemView vista = (PlanoItemView)this.getChildAt(i);
            vista.applyCalendar(cal,filterDateMills,nowTimeInMills, 0);
        }
    }

    /**
     * Saves each child's position: objects through saveObjectPosition, students through
     * saveStudentPosition.
     */
    public void saveAllPositions() {
        // Any exception stops the loop and is only printed, so the children after it are left
        // unsaved.
        try {
            for (int i = 0; i < this.getChildCount(); i++) {
                final PlanoItemView vista = (PlanoItemView)this.getChildAt(i);
                if (vista.getIsObject())
                    this.saveObjectPosition(vista.getStudentId(),
                            vista.getX(), vista.getY());
                else
                    this.saveStudentPosition(vista.getStudentId(),
                            vista.getX(), vista.getY());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void setImageWorker(ImageLoader imageWorker) {
        this.imageWorker = imageWorker;
    }
    
    /**
     * Updates the row for this student in the current group and plan. Failures are printed, not
     * thrown.
     */
    public final void saveStudentPosition(long studentId, float x, float y) {
        try {
            ContentValues valores = new ContentValues();
            valores.put("X", x);
            valores.put("Y", y);
            DatabaseHelper.getInstance(this.getContext()).updateRow(
                    "PLANO_ESTUDIANTE", valores,
                    "STUDENTID=" + studentId + " AND GROUPID=" + this.groupId
                            + " AND PLANOID=" + this.planoId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    /**
     * Updates the row for this object id in the current plan. Failures are printed, not thrown.
     */
    public final void saveObjectPosition(long objId, float x, float y) {
        try {
            ContentValues valores = new ContentValues();
            valores.put("X", x);
            valores.put("Y", y);
            DatabaseHelper.getInstance(this.getContext()).updateRow("PLANO_ESTUDIANTE_OBJETOS", valores, "ID=" + objId + " AND PLANOID=" + this.planoId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the objects list, then removes the matching tile from the view.
     */
    public void removeObject(long objectId) {
        this.objects.clear();

        this.removeObjectView(objectId);

    }

    /**
     * Removes the first child that is an object with this id; a student tile that happens to share
     * the id is skipped.
     */
    public final void removeObjectView(long objectId) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view instanceof PlanoItemView) {
                PlanoItemView pv = (PlanoItemView) view;
                if (pv.getStudentId() == objectId && pv.getIsObject()) {
                    this.removeView(pv);
                    break;
                }
            }
        }
    }


}
