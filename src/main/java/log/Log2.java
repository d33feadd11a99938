/*
 * Writes messages to the Android log under one fixed tag, at error, warning or info level.
 */
package log;

import android.util.Log;

/**
 * The app's logger: one tag, three levels.
 */
public class Log2 {

    private static final String TAG = "Log2";

    public static void error(String message) {
        // A null message is logged as the text "null".
        Log.e(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
