// Stand-in for Capacitor, the host program that loads these plugins: its log, written to
// android.util.Log.
package com.getcapacitor;

import android.util.Log;

public class Logger {
    private static final String TAG = "Capacitor";

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
