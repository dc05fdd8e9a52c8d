/*
 * Opens a group's seating plan, makes sure every student of the group and term has a row on it,
 * and keeps the plan row in step with the screen. openPlano reads or creates the PLANO row and
 * fills the fields the view calls need, and fillTemplates then selects the template whose name the
 * plan stores. Choosing another template resets every student's place and reloads the view, and
 * placeDefaultItem seats them on the template's seats or, when it has none, in a grid from the
 * size dialog. Every zoom or pan change is written back to the plan row.
 */
package com.tordador.cuadernoprofesor.plano;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.otaliastudios.zoom.ZoomEngine;
import com.otaliastudios.zoom.ZoomLayout;
import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.ImageLoader;
import unnamed.PlanoItemView;
import unnamed.PlanoPosition;
import unnamed.SpinnerItem;

/**
 * A group's seating plan (PLANO, PLANO_ESTUDIANTE, PLANO_ESTUDIANTE_OBJETOS): the students of the
 * group in the term (extras GROUPID, TERMID) are seated on a seat template, or laid out in a grid
 * when there is none, and the user drags them to other seats.
 */
public class PlanoStudentsActivity extends AppCompatActivity {
    public PlanoDragDropView dragDropView;
    public ZoomLayout zoomLayout;
    public DatabaseHelper database;
    public long groupId;
    public long termId;
    public long planoId;
    /**
     * -1 stands for no template. fillTemplates replaces it with the spinner's selection; while it
     * stays -1, placeDefaultItem finds no template seats and opens the size dialog.
     */
    public long templateId = -1;
    public int layoutType;
    public int columns;
    public int childType;
    /**
     * Starting zoom of a newly made plan. When the group already has a plan, openPlano overwrites
     * it, and panX and panY, with the stored values.
     */
    public float zoom = 3;
    public float panX;
    public float panY;
    /**
     * Stays false until the posted runnable has applied the stored zoom and pan, so onUpdate never
     * writes the layout's starting values over the stored ones.
     */
    public boolean zoomApplied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plano_students);
        database = DatabaseHelper.getInstance(this);
        groupId = getIntent().getLongExtra("GROUPID", 0);
        termId = getIntent().getLongExtra("TERMID", 0);

        zoomLayout = findViewById(R.id.zoomLayout);
        dragDropView = findViewById(R.id.planoDragDropInnerLayout);
        Spinner spTemplate = findViewById(R.id.spSeatType);
        dragDropView.setImageWorker(ImageLoader.create(this, getSupportFragmentManager()));

        // openPlano must run first: it sets planoId, layoutType, columns and childType for the
        // calls below, and adds the PLANO_ESTUDIANTE rows that setPlano loads.
        String templateName = openPlano();
        fillTemplates(spTemplate, templateName);
        dragDropView.bindActivity(this, groupId, planoId, layoutType, columns);
        dragDropView.setPlano(groupId, termId, planoId, layoutType, columns, childType, null);
        // Posted so the stored zoom and pan are applied after onCreate returns, once the zoom
        // layout is attached.
        zoomLayout.post(() -> {
            zoomLayout.moveTo(zoom, panX, panY, false);
            // From here on the field holds the real zoom that getSavedZoom hands out, while the
            // row keeps the zoom value that moveTo takes.
            zoom = zoomLayout.getRealZoom();
            zoomApplied = true;
        });

        spTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SpinnerItem item = (SpinnerItem) parent.getAdapter().getItem(position);
                // fillTemplates has already set templateId to the spinner's selection, so the
                // selection the spinner reports when it is first shown matches and does not reset
                // the seats.
                if (item.id != templateId) {
                    templateId = item.id;
                    // Every student waits to be seated again, so loading seats them on this one
                    database.getDatabase().execSQL("UPDATE PLANO_ESTUDIANTE SET X=50, Y=50 WHERE PLANOID=?", new Object[]{planoId});
                    dragDropView.setPlano(groupId, termId, planoId, layoutType, columns, childType, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        zoomLayout.getEngine().addListener(new ZoomEngine.Listener() {
            @Override
            public void onUpdate(@NonNull ZoomEngine engine, @NonNull Matrix matrix) {
                // Every update rewrites ZOOM, ZOOMX and ZOOMY in the plan row, so the view reopens
                // where the user left it.
                if (zoomApplied) {
                    zoom = zoomLayout.getRealZoom();
                    ContentValues values = new ContentValues();
                    values.put("ZOOM", zoomLayout.getZoom());
                    values.put("ZOOMX", zoomLayout.getPanX());
                    values.put("ZOOMY", zoomLayout.getPanY());
                    database.updateRow("PLANO", values, "ID=" + planoId);
                }
            }

            @Override
            public void onIdle(@NonNull ZoomEngine engine) {
            }
        });
    }

    /**
     * Reads the group's plan, making it when the group has none, and gives every student of the
     * group in the term who has no seat on it one at (50, 50), the place of a student still to be
     * seated. Returns the name of the plan, which is the name of the template it was seated on.
     */
    private String openPlano() {
        String name = null;
        // If a group has several plans, only the one with the lowest ID is used.
        Cursor c = database.getDatabase().rawQuery("SELECT * FROM PLANO WHERE GROUPID=? ORDER BY ID", new String[]{String.valueOf(groupId)});
        if (c.moveToFirst()) {
            planoId = c.getLong(c.getColumnIndex("ID"));
            name = c.getString(c.getColumnIndex("NOMBRE"));
            layoutType = c.getInt(c.getColumnIndex("TIPO"));
            columns = c.getInt(c.getColumnIndex("NUM_COLS"));
            childType = c.getInt(c.getColumnIndex("CHILD_TYPE"));
            zoom = c.getFloat(c.getColumnIndex("ZOOM"));
            panX = c.getFloat(c.getColumnIndex("ZOOMX"));
            panY = c.getFloat(c.getColumnIndex("ZOOMY"));
        } else {
            // A new plan row gets only GROUPID. Its name stays null, so no template is matched,
            // and layoutType, columns, childType and the pan keep their initial values.
            ContentValues values = new ContentValues();
            values.put("GROUPID", groupId);
            planoId = database.insertRow("PLANO", values);
        }
        c.close();
        // Binds planoId, groupId, termId, planoId in that order. NOT IN leaves students that
        // already have a row on this plan untouched, in any term. This runs on every open, so
        // students added to the group later are placed at (50, 50).
        database.getDatabase().execSQL("INSERT INTO PLANO_ESTUDIANTE (GROUPID, TERMID, PLANOID, STUDENTID, X, Y) "
                        + "SELECT GROUPID, TERMID, ?, STUDENTID, 50, 50 FROM STUDENT_GROUP WHERE GROUPID=? AND TERMID=? "
                        + "AND STUDENTID NOT IN (SELECT STUDENTID FROM PLANO_ESTUDIANTE WHERE PLANOID=?)",
                new Object[]{planoId, groupId, termId, planoId});
        return name;
    }

    private void fillTemplates(Spinner spinner, String selectedName) {
        List<SpinnerItem> templates = new LinkedList<>();
        Cursor c = database.getDatabase().rawQuery("SELECT ID, NOMBRE FROM PLANO_TEMPLATE ORDER BY ID", null);
        while (c.moveToNext()) {
            // The ID is read as an int into the spinner item.
            templates.add(new SpinnerItem(c.getInt(0), c.getString(1)));
        }
        c.close();
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_monospace, android.R.id.text1, templates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The first template with the stored name wins. A null name never matches, and the spinner
        // then keeps its default selection.
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).label.equals(selectedName)) {
                spinner.setSelection(i);
                break;
            }
        }
        // Reading the selection back also covers the case where no name matched; with no templates
        // at all, templateId stays -1.
        if (spinner.getSelectedItem() != null) {
            templateId = ((SpinnerItem) spinner.getSelectedItem()).id;
        }
    }

    /**
     * Children keep their own size; the zoom layout scales the whole plan.
     */
    public float getInitialZoom() {
        return 1f;
    }

    public float getSavedZoom() {
        return zoom;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void showStudentPreview(View view, String photo, long studentId, String name) {
        ImageView image = new ImageView(this);
        // The tapped view must be a PlanoItemView, whose image is shown enlarged.
        image.setImageDrawable(((PlanoItemView) view).getImage().getDrawable());
        // Twice the seat size, so the preview is larger than the seat.
        image.setMinimumHeight(AppUtils.getDimensionPixelSize2(this, R.dimen.student_plano_size) * 2);
        new AlertDialog.Builder(this).setTitle(name).setView(image).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Seats the count students still to be seated: on the seats of the chosen template, in their
     * numbers' order, with the template's door and teacher's desk; with no template, in a grid the
     * user chooses.
     */
    public void placeDefaultItem(int count) {
        ArrayList<PlanoPosition> seats = new ArrayList<>();
        String name = null;
        // Template items carry the template's id in their PLANOID column. ITEM_NUMERO order
        // decides which seat comes first.
        Cursor c = database.getDatabase().rawQuery("SELECT X, Y FROM PLANO_TEMPLATE_ITEM WHERE PLANOID=? ORDER BY ITEM_NUMERO", new String[]{String.valueOf(templateId)});
        while (c.moveToNext()) {
            seats.add(new PlanoPosition(c.getFloat(0), c.getFloat(1)));
        }
        c.close();
        c = database.getDatabase().rawQuery("SELECT NOMBRE, CHILD_TYPE FROM PLANO_TEMPLATE WHERE ID=?", new String[]{String.valueOf(templateId)});
        if (c.moveToFirst()) {
            name = c.getString(0);
            // The template's child type replaces the field and is stored on the plan below.
            childType = c.getInt(1);
        }
        c.close();
        // Without template seats, the template's objects and name are not copied and the user
        // chooses a grid instead.
        if (seats.isEmpty()) {
            showSizeDialog(count);
            return;
        }
        // Old objects are deleted before the template's are copied, so choosing the template again
        // replaces them instead of adding duplicates.
        database.getDatabase().execSQL("DELETE FROM PLANO_ESTUDIANTE_OBJETOS WHERE PLANOID=?", new Object[]{planoId});
        database.getDatabase().execSQL("INSERT INTO PLANO_ESTUDIANTE_OBJETOS (PLANOID, X, Y, TYPE, ROTATION) "
                + "SELECT ?, X, Y, TYPE, ROTATION FROM PLANO_TEMPLATE_OBJETOS WHERE PLANOID=?", new Object[]{planoId, templateId});
        ContentValues values = new ContentValues();
        // Storing the template's name as the plan's name lets fillTemplates reselect it the next
        // time the plan opens.
        values.put("NOMBRE", name);
        values.put("CHILD_TYPE", childType);
        database.updateRow("PLANO", values, "ID=" + planoId);
        // Called while the view loads the students: it loads them again once it is done
        dragDropView.post(() -> dragDropView.setPlano(groupId, termId, planoId, layoutType, columns, childType, seats));
    }

    private void showSizeDialog(int count) {
        // presets is built in the same order as pairs, so a preset's position indexes its pair.
        List<Factors.FactorPair> pairs = Factors.factorPairs(count);
        List<String> presets = new ArrayList<>();
        for (Factors.FactorPair pair : pairs) {
            presets.add(getString(R.string.plano_grid_preset, pair.first, pair.second));
        }
        PlanoSizeDialog.show(this, count, presets, new PlanoSizeDialog.SizeListener() {
            @Override
            public void onPresetSelected(int position, int seekRows, int seekColumns) {
                // A preset's first number becomes the row count. The seek-bar values are the row
                // and column gaps.
                arrange(count, pairs.get(position).first, seekRows, seekColumns);
            }

            @Override
            public void onSizeEntered(int height, int width, int seekRows, int seekColumns) {
                // Only the entered height is used, as the row count.
                arrange(count, height, seekRows, seekColumns);
            }
        });
    }

    /**
     * Lays the students out column by column, rows high, with the chosen gaps between rows and
     * between columns.
     */
    private void arrange(int count, int rows, int rowGap, int columnGap) {
        int size = AppUtils.getDimensionPixelSize2(this, R.dimen.student_plano_size);
        // Spacing is the seat size plus the gap: a 96 px seat with a 20 px column gap gives 116,
        // and with a 10 px row gap gives 106. setPlano then reloads the view with no template
        // seats.
        dragDropView.arrangeInGrid(count, new PlanoGrid.Size(rows), size, size, size + columnGap, size + rowGap, groupId, termId, planoId, false);
        dragDropView.setPlano(groupId, termId, planoId, layoutType, columns, childType, null);
    }
}
