/*
 * Stand-in for SQLCipher (its native library does not run on the JVM). It hands on to
 * android.database.sqlite, and the password is accepted but the file is not encrypted.
 *
 * The error type the app catches around SQL statements (ALTER/DROP/CREATE that may fail,
 * queries on a missing column). The stand-in database rethrows platform errors as
 * net.sqlcipher.database.SQLiteException, a subclass of this, so those catch blocks see them.
 */
package net.sqlcipher;

/**
 * SQLCipher's SQLException extends RuntimeException; this one extends the platform SQLException,
 * so a platform catch block also catches it.
 */
public class SQLException extends android.database.SQLException {

    private static final long serialVersionUID = 1L;

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
