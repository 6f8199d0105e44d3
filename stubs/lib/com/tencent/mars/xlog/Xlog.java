package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for Tencent Mars xlog (not served by a registry): a plain file appender. Lines at or
 * above the opened level go to logDir/namePrefix_yyyyMMdd.xlog, one file a day; a directory that
 * can't be written only loses the lines.
 */
public class Xlog implements Log.LogImp {
    private int level = Integer.MAX_VALUE;
    private File logDir;
    private String namePrefix;

    /**
     * Unlike Mars xlog, mode, cacheDir and cacheDays are ignored, and log appends plain text
     * rather than compressed buffers.
     */
    public void appenderOpen(int level, int mode, String cacheDir, String logDir, String namePrefix, int cacheDays) {
        this.level = level;
        this.logDir = new File(logDir);
        this.namePrefix = namePrefix;
    }

    @Override
    public synchronized void log(int level, String tag, String msg) {
        if (level < this.level || logDir == null) {
            return;
        }
        Date now = new Date();
        File file = new File(logDir, namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".xlog");
        logDir.mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + " " + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
        }
    }
}
