/*
 * Edits one grade type's rubric from two lists, criteria and levels, through dialog forms built in
 * code. reload reads both tables into parallel id and label lists shown by the adapters, and every
 * save or delete ends with it, so list positions always map to current row ids. A description row
 * is kept for each criterion and level pair: saving a criterion writes one per level, and adding a
 * level writes an empty one per criterion. An id of 0 in the edit methods means a new row.
 */
package com.tordador.cuadernoprofesor.rubricas;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tordador.cuadernoprofesor.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DatabaseHelper;

/**
 * Edits the rubric of a grade type (GRADETYPEID extra): its criteria (RUBRICA_CRITERIOS), its
 * levels with their points (RUBRICA_PUNTUACIONES) and the description of each criterion at each
 * level (RUBRICA_DESCRIPCIONES). A tap edits an entry, a long press deletes it.
 */
public class RubricaActivity extends AppCompatActivity {
    /**
     * 0 when the extra is absent. Every query and insert here is scoped by it.
     */
    private long gradeTypeId;
    /**
     * criteriaIds and criteria are parallel, as are levelIds and levels: index i in a list view
     * gives the row id at the same index. The adapters wrap the label lists themselves, so reload
     * refills them in place and then notifies.
     */
    private final List<Long> criteriaIds = new ArrayList<>();
    private final List<Long> levelIds = new ArrayList<>();
    private final List<String> criteria = new ArrayList<>();
    private final List<String> levels = new ArrayList<>();
    private ArrayAdapter<String> criteriaAdapter;
    private ArrayAdapter<String> levelsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyDefaultTheme(this);
        super.onCreate(savedInstanceState);
        gradeTypeId = getIntent().getLongExtra("GRADETYPEID", 0);
        setContentView(R.layout.activity_rubrica);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // queryString gives an empty title when the grade type row is missing.
            getSupportActionBar().setTitle(queryString("SELECT NAME FROM GRADE_TYPE WHERE ID=?", gradeTypeId));
        }
        criteriaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, criteria);
        levelsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, levels);
        ListView criteriaList = findViewById(R.id.rubric_criteria_list);
        ListView levelsList = findViewById(R.id.rubric_levels_list);
        criteriaList.setAdapter(criteriaAdapter);
        levelsList.setAdapter(levelsAdapter);
        // A tap edits the row at that position; the add buttons below pass 0 for a new row.
        criteriaList.setOnItemClickListener((parent, view, position, id) -> editCriterion(criteriaIds.get(position)));
        levelsList.setOnItemClickListener((parent, view, position, id) -> editLevel(levelIds.get(position)));
        // Returning true consumes the long press, so the tap handler does not also open the
        // editor.
        criteriaList.setOnItemLongClickListener((parent, view, position, id) -> {
            // The two statements passed in decide which table the id belongs to: a criterion here,
            // a level below.
            confirmDelete(criteria.get(position), "DELETE FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_CRITERIOS_ID=?", "DELETE FROM RUBRICA_CRITERIOS WHERE ID=?", criteriaIds.get(position));
            return true;
        });
        levelsList.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(levels.get(position), "DELETE FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_PUNTUACIONES_ID=?", "DELETE FROM RUBRICA_PUNTUACIONES WHERE ID=?", levelIds.get(position));
            return true;
        });
        ((Button) findViewById(R.id.rubric_add_criterion)).setOnClickListener(v -> editCriterion(0));
        ((Button) findViewById(R.id.rubric_add_level)).setOnClickListener(v -> editLevel(0));
        reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        criteriaIds.clear();
        criteria.clear();
        // POSICION orders the rows and ID breaks ties, so a row added after a deletion still sorts
        // last.
        Cursor c = db().query("SELECT ID, TEXTO FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=? ORDER BY POSICION, ID", new Object[]{gradeTypeId});
        while (c.moveToNext()) {
            criteriaIds.add(c.getLong(0));
            criteria.add(c.getString(1));
        }
        c.close();
        levelIds.clear();
        levels.clear();
        c = db().query("SELECT ID, TITULO, PUNTUACION FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=? ORDER BY POSICION, ID", new Object[]{gradeTypeId});
        while (c.moveToNext()) {
            levelIds.add(c.getLong(0));
            // Level labels combine title and points through rubric_level_format; editCriterion
            // reuses them as field captions.
            levels.add(getString(R.string.rubric_level_format, c.getString(1), c.getInt(2)));
        }
        c.close();
        criteriaAdapter.notifyDataSetChanged();
        levelsAdapter.notifyDataSetChanged();
    }

    /**
     * The text of criterion id (0 for a new one) and its description at each level.
     */
    private void editCriterion(long id) {
        LinearLayout form = form();
        EditText text = field(form, getString(R.string.rubric_criterion), InputType.TYPE_CLASS_TEXT);
        // queryString returns an empty string for a missing row or a NULL column, so the fields
        // never show null.
        text.setText(id == 0 ? "" : queryString("SELECT TEXTO FROM RUBRICA_CRITERIOS WHERE ID=?", id));
        List<EditText> descriptions = new ArrayList<>();
        // One description field per level, in levelIds order; the OK handler saves them back by
        // the same index.
        for (int i = 0; i < levelIds.size(); i++) {
            EditText description = field(form, levels.get(i), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            description.setText(id == 0 ? "" : queryString("SELECT DESCRIPCION FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=?", id, levelIds.get(i)));
            descriptions.add(description);
        }
        show(form, id == 0 ? R.string.rubric_add_criterion : R.string.rubric_criterion, () -> {
            // Only the trimmed text has to be non-empty; the untrimmed text is what gets stored.
            if (text.getText().toString().trim().isEmpty()) {
                AppUtils.showToastResId(this, R.string.rubric_text_empty);
                return;
            }
            long criterionId = id;
            if (id == 0) {
                ContentValues values = new ContentValues();
                values.put("TEXTO", text.getText().toString());
                // New criteria go after the existing ones. With criteria at 0 and 2 after a
                // deletion, the new one also gets 2, and its ID breaks the tie.
                values.put("POSICION", criteriaIds.size());
                values.put("GRADETYPEID", gradeTypeId);
                criterionId = DatabaseHelper.getInstance(this).insertRow("RUBRICA_CRITERIOS", values);
            } else {
                db().execSQL("UPDATE RUBRICA_CRITERIOS SET TEXTO=? WHERE ID=?", new Object[]{text.getText().toString(), id});
            }
            // Writes every level's description for this criterion, inserting the pairs that a new
            // criterion lacks.
            for (int i = 0; i < levelIds.size(); i++) {
                saveDescription(criterionId, levelIds.get(i), descriptions.get(i).getText().toString());
            }
            reload();
        });
    }

    /**
     * The title and points of level id (0 for a new one).
     */
    private void editLevel(long id) {
        LinearLayout form = form();
        EditText title = field(form, getString(R.string.rubric_level), InputType.TYPE_CLASS_TEXT);
        // Signed number input, so negative points can be typed.
        EditText points = field(form, getString(R.string.rubric_points), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        if (id != 0) {
            title.setText(queryString("SELECT TITULO FROM RUBRICA_PUNTUACIONES WHERE ID=?", id));
            // Points come back as text through queryString.
            points.setText(queryString("SELECT PUNTUACION FROM RUBRICA_PUNTUACIONES WHERE ID=?", id));
        }
        show(form, id == 0 ? R.string.rubric_add_level : R.string.rubric_level, () -> {
            if (title.getText().toString().trim().isEmpty() || points.getText().toString().trim().isEmpty()) {
                AppUtils.showToastResId(this, R.string.rubric_text_empty);
                return;
            }
            int value;
            try {
                // Trimmed text that is not an int, such as a number past the int range, gets the
                // same toast as an empty field.
                value = Integer.parseInt(points.getText().toString().trim());
            } catch (NumberFormatException e) {
                AppUtils.showToastResId(this, R.string.rubric_text_empty);
                return;
            }
            if (id == 0) {
                ContentValues values = new ContentValues();
                values.put("TITULO", title.getText().toString());
                values.put("POSICION", levelIds.size());
                values.put("PUNTUACION", value);
                values.put("GRADETYPEID", gradeTypeId);
                long levelId = DatabaseHelper.getInstance(this).insertRow("RUBRICA_PUNTUACIONES", values);
                // Gives each existing criterion an empty description for the new level, so every
                // pair has a row.
                for (long criterionId : criteriaIds) {
                    saveDescription(criterionId, levelId, "");
                }
            } else {
                db().execSQL("UPDATE RUBRICA_PUNTUACIONES SET TITULO=?, PUNTUACION=? WHERE ID=?", new Object[]{title.getText().toString(), value, id});
            }
            reload();
        });
    }

    private void saveDescription(long criterionId, long levelId, String text) {
        // COUNT(*) always returns one row, read here as text. "0" means the pair has no row yet
        // and it is inserted; otherwise the existing row is updated.
        if (queryString("SELECT COUNT(*) FROM RUBRICA_DESCRIPCIONES WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=?", criterionId, levelId).equals("0")) {
            db().execSQL("INSERT INTO RUBRICA_DESCRIPCIONES (DESCRIPCION, RUBRICA_CRITERIOS_ID, RUBRICA_PUNTUACIONES_ID) VALUES (?, ?, ?)", new Object[]{text, criterionId, levelId});
        } else {
            db().execSQL("UPDATE RUBRICA_DESCRIPCIONES SET DESCRIPCION=? WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=?", new Object[]{text, criterionId, levelId});
        }
    }

    private void confirmDelete(String name, String deleteDescriptions, String deleteRow, long id) {
        AppUtils.showConfirm(this, getString(R.string.delete_confirm, name), (dialog, which) -> {
            // Descriptions are deleted before the row they refer to, so none is left pointing at a
            // deleted criterion or level.
            db().execSQL(deleteDescriptions, new Object[]{id});
            db().execSQL(deleteRow, new Object[]{id});
            reload();
        });
    }

    private LinearLayout form() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: on a density-2 screen this is 32 px. Top and sides only.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, 0);
        return form;
    }

    private EditText field(LinearLayout form, String label, int inputType) {
        TextView caption = new TextView(this);
        caption.setText(label);
        form.addView(caption);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    private void show(LinearLayout form, int title, Runnable onOk) {
        // Wrapped in a ScrollView so a form with many level fields can scroll.
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        scroll.addView(form);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Each call asks the helper for its shared instance, so the activity holds no database
     * reference.
     */
    private net.sqlcipher.database.SQLiteDatabase db() {
        return DatabaseHelper.getInstance(this).getDatabase();
    }

    private String queryString(String sql, Object... args) {
        Cursor c = db().query(sql, args);
        // First column of the first row, or empty when there is no row. A NULL also becomes empty,
        // so callers can use equals and setText without null checks.
        String value = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return value == null ? "" : value;
    }
}
