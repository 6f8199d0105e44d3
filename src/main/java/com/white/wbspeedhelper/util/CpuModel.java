/*
 * Returns Build.MODEL, turning null into an empty string so callers can match against it without a
 * null check.
 */
package com.white.wbspeedhelper.util;

import android.os.Build;

/**
 * Device model that MeetDraw matches its implementation markers against.
 */
public class CpuModel {
    public static String getMobileType() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
