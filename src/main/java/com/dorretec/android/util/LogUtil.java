package com.dorretec.android.util;

import android.util.Log;

/**
 * Logcat with the priority given as android.util.Log's level constants (4 = Log.INFO).
 */
public class LogUtil {

    public static void log(int level, String tag, String message) {
        Log.println(level, tag, String.valueOf(message));
    }
}
