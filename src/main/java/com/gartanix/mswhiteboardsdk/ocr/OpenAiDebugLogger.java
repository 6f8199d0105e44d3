/*
 * Appends timestamped lines to a file in app-private storage, but only while the OpenAI debug
 * logging switch from HandDrawImageProviderConfig is on. Each write opens the file in append mode,
 * adds one line and closes it, all under a single static lock so that concurrent callers never
 * interleave lines. Once the file has grown past 512 KiB, it is deleted before the next write,
 * which starts a fresh log rather than keeping an archive.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class OpenAiDebugLogger {
    private static final String TAG = "OpenAiDebugLogger";
    private static final String DIR_NAME = "HandDrawOpenAiDebug";
    private static final String FILE_NAME = "openai_image_debug.log";
    /**
     * 512 * 1024 = 524288 bytes. The check is strictly greater-than, so a file of exactly that
     * size is kept.
     */
    private static final long MAX_LOG_FILE_BYTES = 512 * 1024L;
    private static final Object LOCK = new Object();

    private OpenAiDebugLogger() {
    }

    static boolean isEnabled(Context context) {
        return HandDrawImageProviderConfig.isOpenAiDebugLoggingEnabled(context);
    }

    static String getLogFilePath(Context context) {
        return getLogFile(context).getAbsolutePath();
    }

    static void log(Context context, String message) {
        if (!isEnabled(context)) {
            return;
        }
        synchronized (LOCK) {
            FileWriter writer = null;
            try {
                File file = getLogFile(context);
                ensureParentExists(file);
                // Size is checked before this write, so the file can end up one line over the
                // limit until the next call deletes it.
                rotateIfNeeded(file);
                writer = new FileWriter(file, true);
                writer.append(buildLine(message));
                writer.flush();
            } catch (Exception e) {
                Log.e(TAG, "write log failed", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    private static File getLogFile(Context context) {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        return new File(dir, FILE_NAME);
    }

    private static void ensureParentExists(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static void rotateIfNeeded(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.length() <= MAX_LOG_FILE_BYTES) {
            return;
        }
        file.delete();
    }

    private static String buildLine(String message) {
        // Locale.US keeps the digits and separators fixed whatever the device language is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        return time + " " + message + "\n";
    }
}
