/*
 * Writes each MSWBLogRecord to Android logcat as one line under the record's tag, shaped as
 * "[domain/event] message". When the record carries throwable details, " | " and a throwable
 * summary are appended. The record's level picks the logcat priority, and the only instance is the
 * shared INSTANCE because the constructor is private.
 */
package com.gartanix.mswbframework.log;

import android.util.Log;

/**
 * Bridges framework log records into Android system logcat.
 */
public final class LogcatLogSink implements MSWBLogSink {

    public static final LogcatLogSink INSTANCE = new LogcatLogSink();

    private LogcatLogSink() {
        // Avoid direct external instantiation.
    }

    @Override
    public void log(MSWBLogRecord record) {
        // Example: type WB_PAGE, event "open" and message "ok" give "[wb_page/open] ok".
        String message = "[" + record.type().domain() + "/" + record.event() + "] " + record.message();
        String throwableSummary = buildThrowableText(record);
        if (throwableSummary != null) {
            message = message + " | " + throwableSummary;
        }

        switch (record.level()) {
            case VERBOSE:
                Log.v(record.tag(), message);
                break;
            case DEBUG:
                Log.d(record.tag(), message);
                break;
            case INFO:
                Log.i(record.tag(), message);
                break;
            case WARN:
                Log.w(record.tag(), message);
                break;
            // FATAL has no separate branch here, so it is written at error priority.
            case ERROR:
            case FATAL:
                Log.e(record.tag(), message);
                break;
            // Any level not matched above is written at debug priority.
            default:
                Log.d(record.tag(), message);
                break;
        }
    }

    /**
     * Returns null when both parts are missing and either part alone when only one is present;
     * otherwise it returns "class: message", e.g. "java.io.IOException: closed".
     */
    private String buildThrowableText(MSWBLogRecord record) {
        String throwableClass = record.throwableClass();
        String throwableMessage = record.throwableMessage();
        if (throwableClass == null && throwableMessage == null) {
            return null;
        }
        if (throwableClass == null) {
            return throwableMessage;
        }
        if (throwableMessage == null) {
            return throwableClass;
        }
        return throwableClass + ": " + throwableMessage;
    }
}
