/*
 * Lets the user pick, create and rename seating-plan templates stored in PLANO_TEMPLATE, and edit
 * each template's items and objects on a zoomable drag-and-drop canvas. onCreate wires the views
 * and fills the spinner, seeding four 24-item layouts when the table is empty. loadTemplate then
 * reads the selected template's zoom, pan and child type and hands its id to the drag-and-drop
 * view. selectedId, childType, itemCount and the zoom values are shared by the listeners, the
 * dialog classes and the add and toggle methods, which all write rows keyed by selectedId. Zoom
 * and pan changes are written back only after applyZoom has restored the stored view.
 */
package com.tordador.cuadernoprofesor.plano;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;
import unnamed.IconBuilder;

import java.util.LinkedList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.SpinnerItem;

public class PlanoTemplateActivity extends AppCompatActivity {
    public PlanoTemplateDragDropView dragDropView = null;
    public DatabaseHelper database=null;
    /**
     * Id of the template on screen. It stays -1 until populateSpinner picks the first spinner
     * entry, and every query, insert and update in this class is keyed by it.
     */
    public long selectedId = -1;
    public ZoomLayout zoomLayout;
    /**
     * CHILD_TYPE of the loaded template, 0 or 1 as the dialogs write it. It is passed to loadPlano
     * and decides whether the rename dialog's box starts checked.
     */
    public int childType = 0;
    /**
     * Position last reported by the spinner; the rename button uses it to find the SpinnerItem
     * whose label it edits.
     */
    public int spinnerPosition = 0;
    /**
     * Last ITEM_NUMERO handed out by addItem; it is reset to 0 when a different template is
     * selected.
     */
    public int itemCount = 0;
    /**
     * Zoom that applyZoom restores. The 3 applies only until loadTemplate reads a stored ZOOM, and
     * after the first saved update the zoom listener keeps it at the layout's real zoom.
     */
    public float zoom = 3;
    public float panX = 0f;
    public float panY = 0f;
    /**
     * Set by applyZoom. Until then the zoom listener writes nothing, so updates fired while the
     * canvas first lays out cannot overwrite the stored zoom and pan.
     */
    public boolean zoomApplied = false;

    /**
     * Seeds template 1 with 24 seats in four column groups of six, each group three rows of
     * side-by-side pairs. colGap is the step inside a pair and between pair rows, and rowGap is
     * the step between groups. All inserts share one transaction, so if any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls them all back.
     */
    public final void insertLayout1Items() {
        database.getDatabase().beginTransaction();
        try {
            float startX = dpToPx(60);   // silla 1 en pantalla
            float startY = dpToPx(165);  // silla 1 en pantalla
            float colGap = AppUtils.getDimensionPixelSize2(this, R.dimen.fixed_width) + 5f;   // separación silla larga
            float rowGap = AppUtils.getDimensionPixelSize2(this, R.dimen.fixed_width) * 2.5f;   // separación misma fila
            int nItems = 1;

            for (int i = 0; i < 24; i++) {
                int col = i / 6;  // 0-3 columnas
                int row = i % 6;

                ContentValues values = new ContentValues();
                values.put("PLANOID", 1);
                values.put("ITEM_NUMERO", nItems++);

                // Odd rows sit one colGap to the right of the even row before them, forming a
                // pair. For i=7, col=1 and row=1 give X = startX + rowGap + colGap.
                values.put("X", startX + col * rowGap + (row % 2 == 0 ? 0 : colGap));
                // row/2 maps rows 0-1, 2-3 and 4-5 to vertical steps 0, 1 and 2, so i=7 lands at Y
                // = startY.
                values.put("Y", startY + (row / 2) * colGap);
                database.insertRow("PLANO_TEMPLATE_ITEM", values);
            }
            database.getDatabase().setTransactionSuccessful();
        }
        finally {
            database.getDatabase().endTransaction();
        }
    }

    /**
     * Seeds template 4 as a plain grid of six columns by four rows, one gap apart both ways. i=13
     * gives col=1 and row=2, so X = startX + gap and Y = startY + 2*gap. It uses the same single
     * transaction as the other seeding methods.
     */
    public final void insertLayout4Items() {
        database.getDatabase().beginTransaction();
        try {
            float startX = dpToPx(60);   // silla 1 en pantalla
            float startY = dpToPx(165);  // silla 1 en pantalla
            float gap = AppUtils.getDimensionPixelSize2(this, R.dimen.fixed_width) + 5f;   // separación vertical pequeña
            int nItems = 1;

            for (int i = 0; i < 24; i++) {
                int col = i % 6;  // 0-5
                int row = i / 6;

                ContentValues values = new ContentValues();
                values.put("PLANOID", 4);
                values.put("ITEM_NUMERO", nItems++);

                values.put("X", startX + col * gap);
                values.put("Y", startY + row * gap);
                database.insertRow("PLANO_TEMPLATE_ITEM", values);
            }
            database.getDatabase().setTransactionSuccessful();
        }
        finally {
            database.getDatabase().endTransaction();
        }
    }

    /**
     * Same pairing scheme as insertLayout1Items, but with groups of eight, so the 24 seats form
     * three groups of four pair rows. i=23 gives col=2 and row=7, so X = startX + 2*rowGap +
     * colGap and Y = startY + 3*colGap.
     */
    public final void insertLayout2Items() {
        database.getDatabase().beginTransaction();
        try {
            float startX = dpToPx(60);   // silla 1 en pantalla
            float startY = dpToPx(165);  // silla 1 en pantalla
            float colGap = AppUtils.getDimensionPixelSize2(this, R.dimen.fixed_width) + 5f;   // separación silla larga
            float rowGap = AppUtils.getDimensionPixelSize2(this, R.dimen.fixed_width) * 2.5f;   // separación misma fila
            int nItems = 1;

            for (int i = 0; i < 24; i++) {
                int col = i / 8;  // 0-2 columnas
                int row = i % 8;

                ContentValues values = new ContentValues();
                values.put("PLANOID", 2);
                values.put("ITEM_NUMERO", nItems++);

                values.put("X", startX + col * rowGap + (row % 2 == 0 ? 0 : colGap));
                values.put("Y", startY + (row / 2) * colGap);
                database.insertRow("PLANO_TEMPLATE_ITEM", values);
            }
            database.getDatabase().setTransactionSuccessful();
        }
        finally {
            database.getDatabase().endTransaction();
        }
    }

    /**
     * Seeds template 3 as a grid of eight columns by three rows. i=10 gives col=2 and row=1, so X
     * = startX + 2*gap and Y = startY + gap.
     */
    public final void insertLayout3Items() {
        database.getDatabase().beginTransaction();
        try {
            float startX = dpToPx(60);   // silla 1 en pantalla
            float startY = dpToPx(165);  // silla 1 en pantalla
            float gap = AppUtils.getDimensionPixelSize2(this, R.dimen.fixed_width) + 5f;   // separación vertical pequeña
            int nItems = 1;

            for (int i = 0; i < 24; i++) {
                int col = i % 8;  // 0-7
                int row = i / 8;

                ContentValues values = new ContentValues();
                values.put("PLANOID", 3);
                values.put("ITEM_NUMERO", nItems++);

                values.put("X", startX + col * gap);
                values.put("Y", startY + row * gap);
                database.insertRow("PLANO_TEMPLATE_ITEM", values);
            }
            database.getDatabase().setTransactionSuccessful();
        }
        finally {
            database.getDatabase().endTransaction();
        }
    }

    /**
     * Fills the spinner with each PLANO_TEMPLATE row as an id and name pair. When the table has no
     * rows, it first creates the four default templates and their seats.
     */
    public final void populateSpinner(Spinner spinner) {

        List<SpinnerItem> rowDataList = new LinkedList<>();
        String query="SELECT ID AS _id, NOMBRE, ZOOM FROM PLANO_TEMPLATE";
        Cursor cursor = database.query(query);
        if (cursor.moveToFirst()) {
            do {
                rowDataList.add(new SpinnerItem(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("NOMBRE"))
                ));
            } while (cursor.moveToNext());
        }
        else {
            // Los mismos valores se reutilizan para las cuatro plantillas iniciales
            ContentValues values=new ContentValues();
            // The hard-coded spinner ids 1 to 4, and the PLANOID values used by the insertLayout
            // methods, expect these four inserts to receive ids 1 to 4 in this order. Table pairs
            // with layout 1, table return with 2, neat rows with 3 and neat rows table with 4.
            values.put("NOMBRE", getString(R.string.seat_type_table));
            values.put("NUM_COLS", 1);
            values.put("TIPO",1);

            database.insertRow("PLANO_TEMPLATE",values);
            insertLayout1Items();

            rowDataList.add(new SpinnerItem(1, getString(R.string.seat_type_table)));

            values.put("NOMBRE", getString(R.string.seat_type_table_return));
            database.insertRow("PLANO_TEMPLATE",values);
            insertLayout2Items();

            rowDataList.add(new SpinnerItem(2, getString(R.string.seat_type_table_return)));


            values.put("NOMBRE", getString(R.string.seat_type_neat_rows));
            database.insertRow("PLANO_TEMPLATE",values);
            insertLayout3Items();

            rowDataList.add(new SpinnerItem(3, getString(R.string.seat_type_neat_rows)));

            values.put("NOMBRE", getString(R.string.seat_type_neat_rows_table));
            database.insertRow("PLANO_TEMPLATE",values);
            insertLayout4Items();

            rowDataList.add(new SpinnerItem(4, getString(R.string.seat_type_neat_rows_table)));
        }

        cursor.close();

        // Crear el adaptador con el layout personalizado
        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item_monospace, // Layout de cada ítem
                android.R.id.text1,              // ID del TextView dentro del layout
                rowDataList
        );

        // Layout para los ítems desplegables
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Asignar el adaptador al Spinner
        spinner.setAdapter(dataAdapter);
        // Both branches add at least one entry, so the list is never empty here and the first
        // template becomes the selected one.
        selectedId=rowDataList.get(0).id;
    }

    /**
     * Copies ZOOM, ZOOMX, ZOOMY and CHILD_TYPE of selectedId into the fields, then restores the
     * view and has the canvas load that plan. If no row matches, the fields keep their previous
     * values; if several match, the last one wins.
     */
    public final void loadTemplate() {
        String query="SELECT * FROM PLANO_TEMPLATE WHERE ID="+selectedId;
        Cursor cursor = database.query(query);
        if (cursor.moveToFirst()) {
            do {
                zoom=cursor.getFloat(cursor.getColumnIndex("ZOOM"));
                childType=cursor.getInt(cursor.getColumnIndex("CHILD_TYPE"));
                panX=cursor.getFloat(cursor.getColumnIndex("ZOOMX"));
                panY=cursor.getFloat(cursor.getColumnIndex("ZOOMY"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Posted rather than called directly, so moveTo runs once the view is attached and the
        // current main-thread work has finished.
        zoomLayout.post(this::applyZoom);
        dragDropView.loadPlano(selectedId, childType);
    }

    /**
     * Sets the base that addItem counts from; the next item added gets number itemCount + 1.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plano_setup);

        database=DatabaseHelper.getInstance(this);

        zoomLayout = findViewById(R.id.zoomLayout);
        Spinner spSeatType = findViewById(R.id.spSeatType);
        ImageButton btnRename = findViewById(R.id.btnRename);
        Button btnAdd = findViewById(R.id.btnAdd);
        ImageButton btnZoomIn = findViewById(R.id.btnZoomIn);
        ImageButton btnZoomOut = findViewById(R.id.btnZoomOut);
        dragDropView = findViewById(R.id.dragDropViewSetup);
        FloatingActionButton fabItem = findViewById(R.id.fabItem);
        FloatingActionButton fabChildObject = findViewById(R.id.fabChildObject);
        FloatingActionButton fabFixedObject = findViewById(R.id.fabFixedObject);

        // attach receives selectedId while it is still -1; populateSpinner chooses the template
        // only afterwards.
        dragDropView.attach(this, selectedId);

        // Order matters here: populateSpinner sets the selectedId that loadTemplate reads.
        populateSpinner(spSeatType);
        loadTemplate();

        fabItem.setImageDrawable(new IconBuilder(this).
                icon(CommunityMaterial.Icon.cmd_plus).
                color(Color.WHITE).
                sizeDp(24));

        fabChildObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanoTemplateActivity.this.toggleChildObject();
            }
        });
        fabFixedObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanoTemplateActivity.this.addFixedObject();
            }
        });
        // Listener para el Spinner
        spSeatType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerPosition=position;
                SpinnerItem selectedItem = (SpinnerItem) parent.getAdapter().getItem(position);
                long selectedId2 = selectedItem.id;
                // A reload is skipped when the reported entry is already loaded, as with the first
                // entry chosen by populateSpinner. A real change restarts item numbering and loads
                // the new template.
                if (selectedId2 != selectedId) {
                    selectedId=selectedId2;
                    itemCount=0;
                    loadTemplate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nada seleccionado, puedes manejarlo si lo necesitas
            }
        });
        // Opens the rename dialog with the current label filled in and the child-type box checked
        // for any non-zero CHILD_TYPE.
        btnRename.setOnClickListener(v -> {
            ArrayAdapter<SpinnerItem> adapter=(ArrayAdapter<SpinnerItem>) spSeatType.getAdapter();
            SpinnerItem selectedSeat = adapter.getItem(spinnerPosition);
            LayoutInflater factory = LayoutInflater.from(PlanoTemplateActivity.this);
            final View dialogView = factory.inflate(R.layout.spinner_dialog, null);
            TextInputEditText plantillaNombre=dialogView.findViewById(R.id.plantillaNombre);
            CheckBox cbChildType=dialogView.findViewById(R.id.cbChildType);
            cbChildType.setChecked(childType != 0);
            plantillaNombre.setText(selectedSeat.label);
            AppUtils.showDialogWithTitle(PlanoTemplateActivity.this, dialogView, new RenameTemplateListener(this, plantillaNombre, cbChildType, selectedSeat, adapter), getString(R.string.lblRenamePlanoTemplate));
        });

        // Opens the same dialog empty; AddTemplateListener inserts the new template, but the
        // spinner selection does not move to it.
        btnAdd.setOnClickListener(v -> {
            ArrayAdapter<SpinnerItem> adapter=(ArrayAdapter<SpinnerItem>) spSeatType.getAdapter();
            LayoutInflater factory = LayoutInflater.from(PlanoTemplateActivity.this);
            final View dialogView = factory.inflate(R.layout.spinner_dialog, null);
            TextInputEditText plantillaNombre=dialogView.findViewById(R.id.plantillaNombre);
            CheckBox cbChildType=dialogView.findViewById(R.id.cbChildType);
            AppUtils.buildDialogWithListener(this, dialogView, new AddTemplateListener(this, plantillaNombre, cbChildType, adapter),R.string.lblAddPlanTemplate);
        });

        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomLayout.zoomIn();
            }
        });
        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomLayout.zoomOut();
            }
        });
        fabItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });
        // Fires on every zoom or pan change of the layout, including the animated ones started by
        // applyZoom.
        zoomLayout.getEngine().addListener(new ZoomEngine.Listener() {
            @Override
            public void onUpdate(@androidx.annotation.NonNull ZoomEngine zoomEngine, @androidx.annotation.NonNull Matrix matrix) {
                // ZOOM is saved from getZoom, the kind of value applyZoom passes back to moveTo,
                // while the zoom field takes getRealZoom, which getZoom2 returns. The local panX
                // and panY shadow the fields, so the fields keep the values loadTemplate read.
                float realZoom=zoomLayout.getRealZoom();
                float zoomX=zoomLayout.getZoom();
                float panX=zoomLayout.getPanX();
                float panY=zoomLayout.getPanY();
                ContentValues values=new ContentValues();
                values.put("ZOOM", zoomX);
                values.put("ZOOMX", panX);
                values.put("ZOOMY", panY);
                // Solo se guarda una vez aplicado el zoom inicial de la plantilla
                if (zoomApplied) {
                    zoom = realZoom;
                    // Each update writes the row at once, to whichever template selectedId names
                    // at that moment.
                    database.updateRow("PLANO_TEMPLATE", values, "ID=" + selectedId);
                }
            }

            @Override
            public void onIdle(@androidx.annotation.NonNull ZoomEngine zoomEngine) {

            }

        });
    }

    /**
     * Moves the canvas to the stored zoom and pan with animation and then enables saving, so the
     * animation's own updates are written back as well.
     */
    private void applyZoom() {
        zoomLayout.moveTo(zoom, panX, panY, true);
        zoomApplied = true;
    }

    /**
     * Dialog confirm handler that writes the edited name and child type to the template on screen.
     * It then relabels the spinner entry in place and reloads the template, so the canvas picks up
     * the new child type.
     */
    private static class RenameTemplateListener implements DialogInterface.OnClickListener {
        private final SpinnerItem item;
        private final ArrayAdapter<SpinnerItem> adapter;
        private final PlanoTemplateActivity activity;
        private final TextInputEditText text;
        private final CheckBox box;

        private RenameTemplateListener(PlanoTemplateActivity activity, TextInputEditText text, CheckBox box, SpinnerItem item, ArrayAdapter<SpinnerItem> adapter) {
            this.activity = activity;
            this.text = text;
            this.box = box;
            this.item=item;
            this.adapter=adapter;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            String nombre = text.getText().toString();
            ContentValues values=new ContentValues();

            values.put("NOMBRE", nombre);
            values.put("CHILD_TYPE", box.isChecked()?1:0);
            // The row is chosen by the activity's selectedId at click time, not by the
            // SpinnerItem's id.
            activity.database.updateRow("PLANO_TEMPLATE",values,"ID="+activity.selectedId);
            item.label=nombre;
            adapter.notifyDataSetChanged();
            activity.loadTemplate();
        }
    };
    /**
     * Dialog confirm handler that inserts a new PLANO_TEMPLATE row with the entered name and child
     * type and appends it to the spinner. No seats are seeded for it.
     */
    private static class AddTemplateListener implements DialogInterface.OnClickListener {
        private final ArrayAdapter<SpinnerItem> adapter;
        private final PlanoTemplateActivity activity;
        private final TextInputEditText text;
        private final CheckBox box;

        private AddTemplateListener(PlanoTemplateActivity activity, TextInputEditText text, CheckBox box, ArrayAdapter<SpinnerItem> adapter) {
            this.activity = activity;
            this.text = text;
            this.box = box;
            this.adapter = adapter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String nombre = text.getText().toString();
            ContentValues values=new ContentValues();

            values.put("NOMBRE", nombre);
            values.put("CHILD_TYPE", box.isChecked()?1:0);
            long id=activity.database.insertRow("PLANO_TEMPLATE",values);
            // The row id returned by the insert is narrowed to int to fit SpinnerItem.
            adapter.add(new SpinnerItem((int) id, nombre));
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns the zoom field, which after the first saved update holds the layout's real zoom
     * rather than the stored ZOOM value.
     */
    public float getZoom2() {
        return zoom;
    }

    /**
     * Adds the TYPE 1 object to the current template at (0, 0) with no rotation, or shows a toast
     * if one already exists. The row is inserted first so the canvas receives its database id.
     */
    public final void addFixedObject() {
        // Solo se permite un objeto fijo por plantilla
        String sql = "SELECT * FROM PLANO_TEMPLATE_OBJETOS WHERE TYPE = 1 AND PLANOID="+selectedId;
        Cursor cursorTeacher = database.query(sql);
        if (cursorTeacher.moveToFirst()) {
            AppUtils.showToastShort(this, getString(R.string.msgFixedObjectExists));
        }
        else {
            ContentValues values=new ContentValues();
            values.put("PLANOID", selectedId);
            values.put("X", 0);
            values.put("Y", 0);
            values.put("TYPE", 1);
            values.put("ROTATION", 0);
            long id = database.insertRow("PLANO_TEMPLATE_OBJETOS", values);
            dragDropView.addObject(id, 1, 0f, 0f, 0f);
        }
        cursorTeacher.close();
    }
    /**
     * Toggles the TYPE 0 object. If the template already has one, it asks for confirmation before
     * deleting it; otherwise it inserts one and adds it to the canvas. Only the first matching row
     * is looked at.
     */
    public final void toggleChildObject() {
        // Si la puerta existe eliminarla
        String sql = "SELECT * FROM PLANO_TEMPLATE_OBJETOS WHERE TYPE = 0 AND PLANOID="+selectedId;
        Cursor cursorDoor = database.query(sql);
        if (cursorDoor.moveToFirst()) {
            long id = cursorDoor.getLong(cursorDoor.getColumnIndex("ID"));
            // The id is captured now, so the delete acts on this row even if the dialog is
            // confirmed later.
            AppUtils.showHelpDialog(this, (DialogInterface.OnClickListener) (dialog, which) -> deleteObject(id, dialog, which), getString(R.string.msgRemoveChildObject));
        }
        else {
            ContentValues values=new ContentValues();
            values.put("PLANOID", selectedId);
            values.put("X", 50);
            values.put("Y", 50);
            values.put("TYPE", 0);
            values.put("ROTATION", 0);
            long id = database.insertRow("PLANO_TEMPLATE_OBJETOS", values);
            dragDropView.addObject(id, 0, 0f, 0f, 0f);
        }
        cursorDoor.close();
    }
    /**
     * Deletes the row, limited to TYPE 0, then removes the canvas view with the same id. The
     * dialog and button arguments are not used.
     */
    private void deleteObject(long id, DialogInterface d, int w) {
        database.executeWriteSql("DELETE FROM PLANO_TEMPLATE_OBJETOS WHERE TYPE = 0 AND ID ="+id);
        dragDropView.removeObject(id);
    }

    /**
     * Adds the next numbered seat 150 px right of and below the last placed child, or at (0, 0)
     * when there is none; a last child at (200, 300) gives (350, 450). itemCount is incremented
     * first, so numbering restarts at 1 after a reset.
     */
    public final void addItem() {
        itemCount++;

        float x = 0, y = 0;
        View lastItem = dragDropView.getLastPlacedChild();
        if (lastItem != null) {
            x = lastItem.getX() + 150;
            y = lastItem.getY() + 150;
        }
        ContentValues values=new ContentValues();
        values.put("PLANOID", selectedId);
        values.put("ITEM_NUMERO", itemCount);
        values.put("X", x);
        values.put("Y", y);
        long id = database.insertRow("PLANO_TEMPLATE_ITEM", values);
        dragDropView.addItem(id, itemCount, x, y);
    }
    /**
     * Converts dp to pixels as dp times the display density plus 0.5, kept as a float; at density
     * 2, 60 dp gives 120.5.
     */
    public final float dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density + 0.5f;
    }
}
