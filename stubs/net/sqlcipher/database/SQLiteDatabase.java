/*
 * Stand-in for SQLCipher (its native library does not run on the JVM). It hands on to
 * android.database.sqlite, and the password is accepted but the file is not encrypted.
 *
 * Wraps one android.database.sqlite.SQLiteDatabase (the platform class has no public
 * constructor, so this holds it instead of extending it). Only the members the app calls.
 *
 * Errors: every android.database.SQLException the platform throws is rethrown as
 * net.sqlcipher.database.SQLiteException (message kept, platform exception as cause).
 * Queries are run before they are returned (getCount), so an error in a SELECT is raised
 * here, where the app's catch blocks are, and not later at moveToFirst.
 *
 * PRAGMAs: execSQL sends PRAGMA statements through a query and closes the cursor, because
 * the platform's execSQL fails on any statement that returns a row. SQLCipher-only pragmas
 * (cipher_memory_security, ...) are unknown to plain SQLite, which ignores them and returns
 * no rows. The one exception is PRAGMA cipher_migrate, whose single-row result the app
 * parses as an int: there is nothing to migrate in a plain file, so it answers "0", the
 * value SQLCipher gives for a successful migration.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteQuery;

import java.io.File;
import java.util.Locale;

public class SQLiteDatabase {

    /** Callback the app hands to loadLibs to load native libraries by name. Never called here. */
    public interface LibraryLoader {
        void loadLibraries(String... libNames);
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The platform database this wraps. */
    android.database.sqlite.SQLiteDatabase platform() {
        return db;
    }

    // ------------------------------------------------------------------ native libraries

    /** No native library is needed: the platform SQLite does the work. Does nothing. */
    public static void loadLibs(Context context) {
    }

    /** No native library is needed; the loader is not called. Does nothing. */
    public static void loadLibs(Context context, LibraryLoader loader) {
    }

    // ------------------------------------------------------------------ opening

    /**
     * Opens (creating if needed) the file with the platform. The password is ignored and the
     * file is not encrypted. hook.preKey and hook.postKey run around the keying step, which
     * here does nothing. If a hook throws, the database is closed and the error passed on.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        android.database.sqlite.SQLiteDatabase platformDb;
        try {
            // A wrong password never fails here, while SQLCipher would reject a file that is keyed
            // with a different one.
            platformDb = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
        SQLiteDatabase wrapped = new SQLiteDatabase(platformDb);
        if (hook != null) {
            try {
                hook.preKey(wrapped);
                // Keying would happen here; a plain SQLite file has no key.
                hook.postKey(wrapped);
            } catch (RuntimeException | Error e) {
                platformDb.close();
                throw e;
            }
        }
        return wrapped;
    }

    // ------------------------------------------------------------------ statements

    public void execSQL(String sql) {
        if (isPragma(sql)) {
            runPragma(sql, null);
            return;
        }
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        if (isPragma(sql)) {
            runPragma(sql, bindArgs);
            return;
        }
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor answer = sqlcipherOnlyAnswer(sql);
        if (answer != null) {
            return answer;
        }
        try {
            return executed(db.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /** Runs a raw SELECT (or other row-returning statement) with no arguments. */
    public Cursor query(String sql) {
        return query(sql, null);
    }

    /**
     * Runs a raw SELECT with arguments bound by their Java type (null, whole numbers and
     * booleans, floating point, byte[]; anything else as its string).
     */
    public Cursor query(String sql, Object[] args) {
        if (args == null || args.length == 0) {
            return rawQuery(sql, null);
        }
        Cursor answer = sqlcipherOnlyAnswer(sql);
        if (answer != null) {
            return answer;
        }
        try {
            return executed(db.rawQueryWithFactory(
                    (database, driver, editTable, query) -> {
                        bind(query, args);
                        return new SQLiteCursor(driver, editTable, query);
                    },
                    sql, null, null));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /** As the platform: returns the new row id, or -1 if the row could not be inserted. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insert(table, nullColumnHack, values);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    // ------------------------------------------------------------------ transactions

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    // ------------------------------------------------------------------ state

    public void close() {
        db.close();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        try {
            return db.getVersion();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Rethrows a platform SQL error as the stand-in's SQLiteException (already-ours pass through). */
    static RuntimeException translate(android.database.SQLException e) {
        if (e instanceof net.sqlcipher.SQLException) {
            return e;
        }
        return new SQLiteException(e.getMessage(), e);
    }

    /** Steps the query now, so errors surface inside the caller's try; closes it on failure. */
    private static Cursor executed(Cursor cursor) {
        try {
            cursor.getCount();
            return cursor;
        } catch (RuntimeException e) {
            cursor.close();
            throw e;
        }
    }

    private void runPragma(String sql, Object[] args) {
        Cursor cursor = (args == null) ? rawQuery(sql, null) : query(sql, args);
        cursor.close();
    }

    private static boolean isPragma(String sql) {
        return sql != null && DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_PRAGMA;
    }

    /** The result SQLCipher would give for a pragma plain SQLite cannot answer, or null. */
    private static Cursor sqlcipherOnlyAnswer(String sql) {
        if (!isPragma(sql)) {
            return null;
        }
        String statement = sql.trim();
        while (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        statement = statement.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        if (statement.equals("pragma cipher_migrate")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"cipher_migrate"}, 1);
            cursor.addRow(new Object[] {"0"});
            return cursor;
        }
        return null;
    }

    private static void bind(SQLiteQuery query, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            int index = i + 1;
            Object arg = args[i];
            if (arg == null) {
                query.bindNull(index);
            } else if (arg instanceof Long || arg instanceof Integer
                    || arg instanceof Short || arg instanceof Byte) {
                query.bindLong(index, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                query.bindLong(index, ((Boolean) arg) ? 1 : 0);
            } else if (arg instanceof Double || arg instanceof Float) {
                query.bindDouble(index, ((Number) arg).doubleValue());
            } else if (arg instanceof byte[]) {
                query.bindBlob(index, (byte[]) arg);
            } else {
                query.bindString(index, arg.toString());
            }
        }
    }
}
