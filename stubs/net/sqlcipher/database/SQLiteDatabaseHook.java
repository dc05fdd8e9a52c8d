/*
 * Stand-in for SQLCipher (its native library does not run on the JVM). It hands on to
 * android.database.sqlite, and the password is accepted but the file is not encrypted.
 *
 * Callbacks run by SQLiteDatabase.openOrCreateDatabase just before and just after the
 * (here no-op) keying of a freshly opened database.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
