/*
 * Stand-in for SQLCipher (its native library does not run on the JVM). It hands on to
 * android.database.sqlite, and the password is accepted but the file is not encrypted.
 *
 * Keeps a platform android.database.sqlite.SQLiteOpenHelper, which opens
 * context.getDatabasePath(name) (in memory when name is null) and does the version
 * bookkeeping; its onConfigure/onCreate/onUpgrade/onDowngrade/onOpen calls are handed to this
 * helper with the database wrapped in net.sqlcipher.database.SQLiteDatabase.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final Platform platform;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        this.platform = new Platform(context, name, factory, version);
    }

    /** The password is ignored: the file is opened as plain, unencrypted SQLite. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            // Any password opens the file, so a wrong one never fails here, where SQLCipher
            // refuses to open an existing encrypted database with it.
            return wrap(platform.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Refuses to go down a version unless overridden. */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Cannot downgrade database from version " + oldVersion
                + " to " + newVersion);
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public void onOpen(SQLiteDatabase db) {
    }

    /** One wrapper per platform database object, so callers keep seeing the same instance. */
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.platform() != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    private final class Platform extends android.database.sqlite.SQLiteOpenHelper {

        Platform(Context context, String name,
                android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onOpen(wrap(db));
        }
    }
}
