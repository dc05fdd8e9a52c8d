/*
 * Stand-in for SQLCipher (its native library does not run on the JVM). It hands on to
 * android.database.sqlite, and the password is accepted but the file is not encrypted.
 *
 * The one error type the stand-in throws: every android.database.SQLException raised by the
 * platform is rethrown as this, with the platform exception as cause and the same message.
 * It extends net.sqlcipher.SQLException (itself an android.database.SQLException) so that
 * the app's catch (net.sqlcipher.SQLException) and catch (net.sqlcipher.database.SQLiteException)
 * blocks both see it: the app wraps the same calls in either one.
 */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {

    private static final long serialVersionUID = 1L;

    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
