package com.tencent.mars.xlog;

/**
 * Stand-in for Tencent Mars xlog (not served by a registry): writes to the Android log while the
 * console is open, and to the set {@link LogImp} (an {@link Xlog} file appender).
 */
public class Log {
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;

    /**
     * Mars xlog's LogImp has one method per level with file, function, line and thread details;
     * this stub's takes only level, tag and message.
     */
    public interface LogImp {
        void log(int level, String tag, String msg);
    }

    private static volatile LogImp logImp;
    private static volatile boolean consoleLogOpen = true;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    public static void i(String tag, String msg) {
        log(LEVEL_INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(LEVEL_WARNING, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(LEVEL_ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(LEVEL_ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }

    private static void log(int level, String tag, String msg) {
        if (consoleLogOpen) {
            // xlog's info, warning and error sit two below Android's priorities.
            android.util.Log.println(level + 2, tag, msg);
        }
        LogImp imp = logImp;
        if (imp != null) {
            imp.log(level, tag, msg);
        }
    }
}
