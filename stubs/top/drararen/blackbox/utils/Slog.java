/*
 * Stand-in for the engine's log wrapper: hands on to android.util.Log.
 */
package top.drararen.blackbox.utils;

import android.util.Log;

public final class Slog {
    private Slog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
