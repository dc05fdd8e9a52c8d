/*
 * WorkManager job that removes duplicate attendance rows for one term and group. It finds each
 * student and date having more than one ATTENDANCE_LIST row, then issues one DELETE per such set
 * for the row with the highest ID. Any exception is logged and reported as failure, otherwise
 * success.
 */
package com.tordador.cuadernoprofesor.asistencia;

import android.content.Context;
import android.database.Cursor;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.DatabaseHelper;
import unnamed.Logger;

public class BorrarDuplicadosAsistenciaWorker extends Worker {

  public BorrarDuplicadosAsistenciaWorker(
      Context context,
      WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    try {
      // Both IDs are read as int with default 0 and widened to long; a missing key makes the
      // queries run with 0.
      long termId = getInputData().getInt("TERMID", 0);
      long idgroup = getInputData().getInt("GROUPID", 0);

      Logger.info("Ejecutando BorrarDuplicadosAsistenciaWorker termid="+termId + " groupid="+idgroup);

      // Grouping by student and date with HAVING COUNT(*)>1 gives one row per duplicated pair, and
      // MAX(ID) picks its highest ID; for example rows with IDs 12 and 15 for the same student and
      // date yield 15.
      String sqlDuplics = "SELECT "+
                " AL.STUDENTID, AL.DATE, MAX(ID) AS ID " +
                "FROM ATTENDANCE_LIST AL " +
                " WHERE AL.TERMID="+String.valueOf(termId)+ " AND AL.GROUPID="+String.valueOf(idgroup)+" " +
                "GROUP BY STUDENTID, DATE  HAVING COUNT(*)>1"; // Numero de duplicados

      DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
      Cursor cDuplic = db.query(sqlDuplics);
      DatabaseHelper.getInstance(getApplicationContext()).getDatabase();

          if (cDuplic.moveToFirst()) {
            do {
              // Borrar el registro duplicado de la asistencia
              String sqldelete = "DELETE FROM ATTENDANCE_LIST WHERE " +
                  "TERMID=" + String.valueOf(termId) +
                  " AND GROUPID=" + String.valueOf(idgroup) +
                  " AND STUDENTID=" + cDuplic.getLong(cDuplic.getColumnIndex("STUDENTID")) +
                  " AND ID=" + cDuplic.getLong(cDuplic.getColumnIndex("ID"));

              db.executeWriteSql(sqldelete);
              Logger.debug("updateAttendance Borrando SQL=" + sqldelete);
            } while (cDuplic.moveToNext());
          }

      cDuplic.close();

    } catch (Exception e) {
      Logger.error("BorrarDuplicadosAsistenciaWorker " + e.getMessage(), e);
      return Result.failure();
    }
    // An empty cursor skips the loop, so a run with no duplicates also succeeds.
    return Result.success();
  }
}
