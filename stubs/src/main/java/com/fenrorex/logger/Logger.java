/* Stand-in for the host app's logger: only what the engine calls. */
package com.fenrorex.logger;

import android.util.Log;

public class Logger {

    private static final String TAG = "fenrorex";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
