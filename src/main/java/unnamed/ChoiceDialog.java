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
    public final List<RadioGroup> criteria = new ArrayList<>();
    public final List<Long> criterionIds = new ArrayList<>();

    public ChoiceDialog(Context context, long studentId, long activityId) {
        this.context = context;
        this.studentId = studentId;
        this.activityId = activityId;
    }

    public void show() {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        String gradeTypeId = String.valueOf(first("SELECT GRADETYPEID FROM ACTIVITY WHERE ID=?", String.valueOf(activityId)));
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        try (Cursor c = db.getDatabase().rawQuery("SELECT ID, TEXTO FROM RUBRICA_CRITERIOS WHERE GRADETYPEID=? ORDER BY POSICION", new String[]{gradeTypeId})) {
            while (c.moveToNext()) {
                TextView name = new TextView(context);
                name.setText(c.getString(1));
                list.addView(name);
                RadioGroup levels = new RadioGroup(context);
                try (Cursor l = db.getDatabase().rawQuery("SELECT P.ID, P.TITULO, P.PUNTUACION,"
                                + " (SELECT A.ACTIVO FROM RUBRICA_PUNTUACION_ALUMNO A WHERE A.RUBRICA_CRITERIOS_ID=? AND A.RUBRICA_PUNTUACIONES_ID=P.ID AND A.STUDENTID=? AND A.ACTIVITYID=?)"
                                + " FROM RUBRICA_PUNTUACIONES P WHERE P.GRADETYPEID=? ORDER BY P.POSICION",
                        new String[]{c.getString(0), String.valueOf(studentId), String.valueOf(activityId), gradeTypeId})) {
                    while (l.moveToNext()) {
                        RadioButton level = new RadioButton(context);
                        level.setId((int) l.getLong(0));
                        level.setText(l.getString(1) + " (" + l.getInt(2) + ")");
                        levels.addView(level);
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
            if (chosen == -1) {
                continue;
            }
            String criterion = String.valueOf(criterionIds.get(i));
            db.getDatabase().execSQL("UPDATE RUBRICA_PUNTUACION_ALUMNO SET ACTIVO=0 WHERE RUBRICA_CRITERIOS_ID=? AND STUDENTID=? AND ACTIVITYID=?",
                    new Object[]{criterion, studentId, activityId});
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

    private long first(String sql, String... args) {
        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }
}
