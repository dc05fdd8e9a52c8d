/*
 * Edits which rubric level a student holds in each criterion of an activity. It reads the criteria
 * and levels of the activity's grade type and writes the student's choices to
 * RUBRICA_PUNTUACION_ALUMNO. show picks between two editors. Without a rubricListener it builds
 * one radio group per criterion, and save keeps one level for each. With a listener it hands over
 * to showRubric, a table of toggleable level views whose totals the listener keeps; saveRubric
 * then stores every level's state and turns the total into a grade in gradeText. The view lists
 * filled while building are read back on OK, so a dialog must be shown before its save runs.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses a student's level in each criterion of a rubric activity (grade type 7); OK keeps the
 * chosen levels as the student's scores (RUBRICA_PUNTUACION_ALUMNO, ACTIVO 1 for the chosen one).
 */
public class ChoiceDialog {
    public final Context context;
    public final long studentId;
    public final long activityId;
    /**
     * Parallel with criterionIds: the radio group at index i holds the levels of the criterion at
     * the same index.
     */
    public final List<RadioGroup> criteria = new ArrayList<>();
    public final List<Long> criterionIds = new ArrayList<>();

    public ChoiceDialog(Context context, long studentId, long activityId) {
        this.context = context;
        this.studentId = studentId;
        this.activityId = activityId;
    }

    public void show() {
        // A listener, set only by the five-argument constructor, selects the table editor.
        if (rubricListener != null) {
            showRubric();
            return;
        }
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // first returns 0 when the activity is missing.
        String gradeTypeId = String.valueOf(first("SELECT GRADETYPEID FROM ACTIVITY WHERE ID=?", String.valueOf(activityId)));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at density 2.0 that is 32 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        try (Cursor c = db.getDatabase().rawQuery("SELECT ID, TEXTO FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=? ORDER BY POSICION", new String[]{gradeTypeId})) {
            while (c.moveToNext()) {
                TextView name = new TextView(context);
                name.setText(c.getString(1));
                list.addView(name);
                RadioGroup levels = new RadioGroup(context);
                // The subquery gives each level this student's ACTIVO for this criterion, or NULL
                // when no row exists yet.
                try (Cursor l = db.getDatabase().rawQuery("SELECT P.ID, P.TITULO, P.PUNTUACION,"
                                + " (SELECT A.ACTIVO FROM RUBRICA_PUNTUACION_ALUMNO A WHERE A.RUBRICA_CRITERIOS_ID=? AND A.RUBRICA_PUNTUACIONES_ID=P.ID AND A.STUDENTID=? AND A.ACTIVITYID=?)"
                                + " FROM RUBRICA_PUNTUACIONES P WHERE P.GRADETYPEID=? ORDER BY P.POSICION",
                        new String[]{c.getString(0), String.valueOf(studentId), String.valueOf(activityId), gradeTypeId})) {
                    while (l.moveToNext()) {
                        RadioButton level = new RadioButton(context);
                        // The level's row id becomes the button id, which save reads back as the
                        // chosen RUBRICA_PUNTUACIONES_ID.
                        level.setId((int) l.getLong(0));
                        level.setText(l.getString(1) + " (" + l.getInt(2) + ")");
                        levels.addView(level);
                        // Only a stored ACTIVO of 1 preselects the level.
                        if (l.getInt(3) == 1) {
                            levels.check(level.getId());
                        }
                    }
                }
                list.addView(levels);
                criteria.add(levels);
                criterionIds.add(c.getLong(0));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> save())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void save() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        for (int i = 0; i < criteria.size(); i++) {
            int chosen = criteria.get(i).getCheckedRadioButtonId();
            // A criterion left without a choice keeps whatever rows it had.
            if (chosen == -1) {
                continue;
            }
            String criterion = String.valueOf(criterionIds.get(i));
            // Clearing every level of the criterion first leaves exactly one active level after
            // the update or insert below, even if another level was active before.
            db.getDatabase().execSQL("UPDATE RUBRICA_PUNTUACION_ALUMNO SET ACTIVO=0 WHERE RUBRICA_CRITERIOS_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                    new Object[]{criterion, studentId, activityId});
            // An existing row for this exact level is reactivated instead of inserting a
            // duplicate.
            if (first("SELECT COUNT(*) FROM RUBRICA_PUNTUACION_ALUMNO WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                    criterion, String.valueOf(chosen), String.valueOf(studentId), String.valueOf(activityId)) > 0) {
                db.getDatabase().execSQL("UPDATE RUBRICA_PUNTUACION_ALUMNO SET ACTIVO=1 WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                        new Object[]{criterion, chosen, studentId, activityId});
            } else {
                ContentValues values = new ContentValues();
                values.put("RUBRICA_CRITERIOS_ID", criterionIds.get(i));
                values.put("RUBRICA_PUNTUACIONES_ID", chosen);
                values.put("ACTIVO", 1);
                values.put("STUDENTID", studentId);
                values.put("ACTIVITYID", activityId);
                db.insertRow("RUBRICA_PUNTUACION_ALUMNO", values);
            }
        }
    }

    // The grade cell's editor: the rubric as a grid of levels, its totals kept by the listener.
    public TextView gradeText;
    /**
     * When non-null it switches show to the table editor, and it is asked to recompute a row's
     * totals after each tap.
     */
    public RubricItemView.RubricListener rubricListener;
    public final List<RubricItemView> levels = new ArrayList<>();

    /**
     * The grade editor's form; gradeText, when not null, receives the computed grade on OK.
     */
    public ChoiceDialog(Context context, long studentId, long activityId, TextView gradeText, RubricItemView.RubricListener rubricListener) {
        this(context, studentId, activityId);
        this.gradeText = gradeText;
        this.rubricListener = rubricListener;
    }

    /**
     * One row per criterion (its name, its levels, its score); tapping a level chooses it or
     * not. OK keeps the chosen levels and writes the rubric's grade, on the activity's scale,
     * into gradeText.
     */
    public void showRubric() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        String gradeTypeId = String.valueOf(first("SELECT GRADETYPEID FROM ACTIVITY WHERE ID=?", String.valueOf(activityId)));
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        final android.widget.TableLayout rows = new android.widget.TableLayout(context);
        rows.setId(com.tordador.cuadernoprofesor.R.id.rows_layout);
        final TextView total = new TextView(context);
        total.setId(com.tordador.cuadernoprofesor.R.id.tv_total);
        // Each entry is {level id, score} in POSICION order, and is shared by the header and every
        // criterion row.
        List<long[]> scores = new ArrayList<>();
        android.widget.TableRow header = new android.widget.TableRow(context);
        // An empty cell comes first, so the level titles line up above the level columns that
        // follow each row's criterion cell.
        header.addView(new TextView(context));
        try (Cursor l = db.getDatabase().rawQuery("SELECT ID, TITULO, PUNTUACION FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=? ORDER BY POSICION", new String[]{gradeTypeId})) {
            while (l.moveToNext()) {
                scores.add(new long[]{l.getLong(0), l.getInt(2)});
                TextView title = new TextView(context);
                title.setText(l.getString(1) + " (" + l.getInt(2) + ")");
                header.addView(title);
            }
        }
        rows.addView(header);
        try (Cursor c = db.getDatabase().rawQuery("SELECT ID, TEXTO, PORCENTAJE FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=? ORDER BY POSICION", new String[]{gradeTypeId})) {
            while (c.moveToNext()) {
                // Taken before the row is added, so it is the row's own index: the header is child
                // 0 and the first criterion is 1.
                final int rowIndex = rows.getChildCount();
                final long criterion = c.getLong(0);
                android.widget.TableRow row = new android.widget.TableRow(context);
                // The criterion's own cell, holding its PORCENTAJE, is never active and gets no
                // click handler.
                row.addView(new RubricItemView(context, criterion, c.getString(1), 0, c.getDouble(2), false));
                for (long[] score : scores) {
                    // first yields 0 when no row exists, so a level this student never had starts
                    // inactive.
                    boolean active = first("SELECT ACTIVO FROM RUBRICA_PUNTUACION_ALUMNO WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                            String.valueOf(criterion), String.valueOf(score[0]), String.valueOf(studentId), String.valueOf(activityId)) == 1;
                    final RubricItemView level = new RubricItemView(context, score[0], String.valueOf(score[1]), (int) score[1], 0, active);
                    // The tag carries the criterion id as a Long; saveRubric reads it back as the
                    // criterion and casts it for inserts.
                    level.setTag(criterion);
                    level.setOnClickListener(v -> {
                        // A tap toggles only this level and does not clear the others in the row.
                        level.setActivo(!level.getActivo());
                        rubricListener.updateRowTotals(root, rowIndex);
                    });
                    levels.add(level);
                    row.addView(level);
                }
                row.addView(new ScoreView(context));
                rows.addView(row);
            }
        }
        root.addView(rows);
        root.addView(total);
        // Starting at 1 skips the header row; this fills every row's totals before the dialog
        // appears.
        for (int r = 1; r < rows.getChildCount(); r++) {
            rubricListener.updateRowTotals(root, r);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        new AlertDialog.Builder(context)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> saveRubric(total))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void saveRubric(TextView total) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Runs over every level view of every criterion, not only the active ones.
        for (RubricItemView level : levels) {
            String criterion = String.valueOf(level.getTag());
            if (first("SELECT COUNT(*) FROM RUBRICA_PUNTUACION_ALUMNO WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                    criterion, String.valueOf(level.id), String.valueOf(studentId), String.valueOf(activityId)) > 0) {
                // An existing row takes the view's state either way, so a level switched off is
                // stored as 0.
                db.getDatabase().execSQL("UPDATE RUBRICA_PUNTUACION_ALUMNO SET ACTIVO=? WHERE RUBRICA_CRITERIOS_ID=? AND RUBRICA_PUNTUACIONES_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                        new Object[]{level.getActivo() ? 1 : 0, criterion, level.id, studentId, activityId});
            } else if (level.getActivo()) {
                ContentValues values = new ContentValues();
                values.put("RUBRICA_CRITERIOS_ID", (Long) level.getTag());
                values.put("RUBRICA_PUNTUACIONES_ID", level.id);
                values.put("ACTIVO", 1);
                values.put("STUDENTID", studentId);
                values.put("ACTIVITYID", activityId);
                db.insertRow("RUBRICA_PUNTUACION_ALUMNO", values);
            }
        }
        // The total's tag is the rubric's average on its own scale (0 to its highest score).
        com.tordador.tablefixheaders.adapters.ActivityDataObject activity = com.tordador.tablefixheaders.adapters.ActivityDataObject.load(context, activityId);
        // The rubric's highest score; it is 0 when the rubric has no levels, which skips the grade
        // below.
        long maxScore = first("SELECT MAX(PUNTUACION) FROM RUBRICA_PUNTUACIONES WHERE GRADETYPEID=?", String.valueOf(activity.gradeTypeId));
        // The levels are already saved when any of these is missing; only the grade text is
        // skipped.
        if (gradeText != null && maxScore > 0 && total.getTag() != null) {
            // Example: a total tag of 3 on a rubric whose best level scores 4, for an activity out
            // of 10, gives 3 × 10 / 4 = 7.5 before rounding to the activity's decimals and round
            // type.
            double grade = new FontScaleParser().parseDouble(String.valueOf(total.getTag())) * activity.max / maxScore;
            gradeText.setText(AppUtils.roundNumber(String.valueOf(grade), activity.decimals, activity.roundType));
        }
    }

    /**
     * Returns column 0 of the first row as a long, or 0 when the query returns no row; the cursor
     * is closed on return.
     */
    private long first(String sql, String... args) {
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
