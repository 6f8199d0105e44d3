/*
 * Stand-in for the Logan logging library (com.dianping.logan, not served by a registry): the date
 * helpers. A day's log file is named by getDateStr, e.g. 2026-12-15.
 */
package com.dianping.logan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getDateStr(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }
}
