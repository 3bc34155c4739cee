/*
 * Thin wrappers over android.util.Log, one per level, each taking a tag and message and optionally
 * a throwable. Each passes the message through String.valueOf first.
 */
package com.zalrebex.zangi.core.d;

import android.util.Log;

/**
 * Static logging front for the whole app; it needs no context, so it works from constructors and
 * static initializers.
 */
public class Logger {

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, String.valueOf(message), throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void logException(String tag, String message, Exception exception) {
        // Logs at error level with the same tag, message and exception as error.
        error(tag, message, exception);
    }
}
