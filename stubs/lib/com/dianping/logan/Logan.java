/*
 * Stand-in for the Logan logging library (com.dianping.logan, not served by a registry). It writes
 * each day's log as a plain text file named by the date (Util.getDateStr) in the configured path,
 * one line per record: time, type, thread, text, tab-separated (the encryption key and IV are
 * taken but not applied). s() sends a day's file as the body of an HTTP POST, with the fields as
 * request headers, and reports the status and response body to the callback on its own thread.
 */
package com.dianping.logan;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Logan {
    private static LoganConfig sConfig;
    private static BufferedWriter sWriter;
    private static String sWriterDate;

    public static synchronized void init(LoganConfig config) {
        closeWriter();
        sConfig = config;
        new File(config.path).mkdirs();
    }

    /** Appends one record to today's file; records before init are dropped. */
    public static synchronized void w(String log, int type) {
        // In this stub a record written before init is silently dropped, whereas Logan itself
        // throws a RuntimeException asking to be initialized first.
        if (sConfig == null) {
            return;
        }
        long now = Util.getCurrentTime();
        String date = Util.getDateStr(now);
        try {
            if (sWriter == null || !date.equals(sWriterDate)) {
                closeWriter();
                sWriter = new BufferedWriter(new FileWriter(new File(sConfig.path, date), true));
                sWriterDate = date;
            }
            // The stub writes on the calling thread under the class lock, whereas Logan queues
            // each record for its own worker thread to write.
            sWriter.write(now + "\t" + type + "\t" + Thread.currentThread().getName() + "\t"
                    + log.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            closeWriter();
        }
    }

    /** Writes buffered records to the file. */
    public static synchronized void f() {
        if (sWriter != null) {
            try {
                sWriter.flush();
            } catch (IOException e) {
                closeWriter();
            }
        }
    }

    /** Each day that has a log file, mapped to the file's size in bytes. */
    public static synchronized Map<String, Long> getAllFilesInfo() {
        f();
        Map<String, Long> info = new HashMap<>();
        File[] files = sConfig == null ? null : new File(sConfig.path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    info.put(file.getName(), file.length());
                }
            }
        }
        return info;
    }

    public static void s(String url, String date, String appId, String unionId, String deviceId,
                         String buildVersion, String appVersion, SendLogCallback callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("appId", appId);
        fields.put("unionId", unionId);
        fields.put("deviceId", deviceId);
        fields.put("buildVersion", buildVersion);
        fields.put("appVersion", appVersion);
        s(url, date, fields, callback);
    }

    public static void s(String url, String date, Map<String, String> extra, SendLogCallback callback) {
        final File file;
        synchronized (Logan.class) {
            f();
            file = sConfig == null ? null : new File(sConfig.path, date);
        }
        new Thread(() -> {
            int status = -1;
            byte[] data = null;
            if (file != null && file.isFile()) {
                HttpURLConnection conn = null;
                try {
                    byte[] body = Files.readAllBytes(file.toPath());
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setRequestProperty("fileDate", date);
                    for (Map.Entry<String, String> e : extra.entrySet()) {
                        conn.setRequestProperty(e.getKey(), e.getValue() == null ? "" : e.getValue());
                    }
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                    status = conn.getResponseCode();
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    data = in == null ? null : readAll(in);
                } catch (IOException e) {
                    status = -1;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            if (callback != null) {
                callback.onLogSendCompleted(status, data);
            }
        }, "logan-send").start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    private static void closeWriter() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException ignored) {
            }
            sWriter = null;
            sWriterDate = null;
        }
    }
}
