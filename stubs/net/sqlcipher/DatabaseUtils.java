/*
 * Stand-in for SQLCipher (its native library does not run on the JVM). It hands on to
 * android.database.sqlite, and the password is accepted but the file is not encrypted.
 *
 * Only the helper the app calls.
 */
package net.sqlcipher;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * The first column of the first row of the query, as a long. Throws SQLiteException when
     * the query returns no row.
     */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                // The library's version throws SQLiteDoneException when there is no row; this
                // throws SQLiteException instead.
                throw new SQLiteException("Query returned no rows: " + query);
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
