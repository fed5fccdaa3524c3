/*
 * Sends every plug-in log line through the one tag TALTEVEL at four Android levels, and drops all
 * of them while the static log mode is off. The mode is global to the process and starts on.
 */
package com.taltevel.helper.utils;

import android.util.Log;

/**
 * The plug-in's log; setLogMode(false) silences it.
 */
public class Logger {

    private static final String TAG = "TALTEVEL";

    private static boolean sLogMode = true;

    public static void setLogMode(boolean logMode) {
        sLogMode = logMode;
    }

    public static void d(String msg) {
        if (sLogMode) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (sLogMode) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (sLogMode) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (sLogMode) {
            Log.e(TAG, msg);
        }
    }
}
