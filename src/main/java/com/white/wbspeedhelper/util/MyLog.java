/*
 * Thin static pass-through to android.util.Log at info, warning and error levels.
 */
package com.white.wbspeedhelper.util;

import android.util.Log;

/**
 * Logcat helper of the speed helper.
 */
public class MyLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
