/*
 * Static helpers that write messages to Android's logcat. Every method is a one-line call to
 * android.util.Log, and the many names come down to five levels: verbose, debug, info, warning and
 * error. Methods without a tag parameter log under TAG. Those that take a throwable pass it on, so
 * logcat also prints its stack trace.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under one tag.
 */
public class Logger {
    public static final String TAG = "Gradebook";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logD(String message) {
        Log.d(TAG, message);
    }

    public static void logD(String message, Throwable e) {
        Log.d(TAG, message, e);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * The where prefix and the message are joined with ": ", so where "save" and message "disk
     * full" log "save: disk full".
     */
    public static void error(String where, String message, Throwable e) {
        Log.e(TAG, where + ": " + message, e);
    }

    public static void logError(String where, Throwable e) {
        Log.e(TAG, where, e);
    }

    /**
     * Logs under the caller's tag instead of TAG, so filtering on TAG alone misses these entries.
     */
    public static void errorTagged(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void exception(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void warning(String message) {
        Log.w(TAG, message);
    }

    public static void errorWithTag(String tag, String message, Throwable e) {
        // Same as errorTagged: error level under the given tag.
        Log.e(tag, message, e);
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    /**
     * Delegates to error(String), so it logs at error level under TAG.
     */
    public static void e(String message) {
        error(message);
    }

    public static void report(String message) {
        error(message);
    }

    public static void d(String message) {
        debug(message);
    }
}
