/*
 * Static logging facade. Each call first fills in defaults for a missing level, type, tag or
 * event. It then filters by the current config's enabled flag, minimum level and debug sampling,
 * trims tag, event, context ids and extension entries to fixed lengths, and builds a record. The
 * record may be mirrored to Logcat on the calling thread, then goes to the current sink either
 * inline or through a single-thread bounded dispatcher. Config, sink and context provider are
 * volatile statics swapped by setters, and flush and release push queued records through the sink
 * before flushing or tearing it down.
 */
package com.gartanix.mswbframework.log;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class MSWBLogger {
    private static final Object LOCK = new Object();
    /**
     * Counts records discarded by the dispatcher; release does not reset it.
     */
    private static final AtomicLong DROPPED_COUNT = new AtomicLong(0);
    private static volatile MSWBLoggerConfig config = MSWBLoggerConfig.defaultConfig();
    private static volatile MSWBLogSink sink = LogcatLogSink.INSTANCE;
    private static volatile MSWBLogContextProvider contextProvider = MSWBLogContextProvider.NO_OP;
    private static final ThreadPoolExecutor DISPATCHER = buildDispatcher();

    private MSWBLogger() {
    }

    /**
     * One worker thread over a 2048-slot FIFO queue, so queued records reach the sink in
     * submission order. The core thread may exit after 30 seconds idle and is recreated on the
     * next submit.
     */
    private static ThreadPoolExecutor buildDispatcher() {
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "mswb-log-dispatcher");
            // Daemon, so an idle dispatcher thread does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        };
        // When the queue is full, the oldest queued task is discarded to make room for the new
        // one. Each rejection counts one drop, and a second is counted if the new task still
        // cannot be queued. After shutdown the new task is simply dropped.
        RejectedExecutionHandler handler = (runnable, executor) -> {
            DROPPED_COUNT.incrementAndGet();
            if (executor.isShutdown()) {
                return;
            }
            executor.getQueue().poll();
            if (!executor.getQueue().offer(runnable)) {
                DROPPED_COUNT.incrementAndGet();
            }
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1,
                1,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2048),
                threadFactory,
                handler
        );
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static void init(MSWBLoggerConfig logConfig, MSWBLogSink logSink) {
        synchronized (LOCK) {
            setConfigInternal(logConfig);
            setSinkInternal(logSink);
        }
    }

    public static void setConfig(MSWBLoggerConfig logConfig) {
        synchronized (LOCK) {
            setConfigInternal(logConfig);
        }
    }

    public static void setSink(MSWBLogSink logSink) {
        synchronized (LOCK) {
            setSinkInternal(logSink);
        }
    }

    /**
     * Not guarded by LOCK; the volatile write alone publishes the provider, and null restores
     * NO_OP.
     */
    public static void setContextProvider(MSWBLogContextProvider provider) {
        contextProvider = provider == null ? MSWBLogContextProvider.NO_OP : provider;
    }

    public static long droppedCount() {
        return DROPPED_COUNT.get();
    }

    public static void d(MSWBLogType type, String tag, String event, String message) {
        log(MSWBLogLevel.DEBUG, type, tag, event, message, null, null, null);
    }

    public static void i(MSWBLogType type, String tag, String event, String message) {
        log(MSWBLogLevel.INFO, type, tag, event, message, null, null, null);
    }

    // Extra arguments are ignored.
    public static void i(MSWBLogType type, String tag, String event, String message, Object... ignoredArgs) {
        i(type, tag, event, message);
    }

    public static void w(MSWBLogType type, String tag, String event, String message, Map<String, String> ext) {
        log(MSWBLogLevel.WARN, type, tag, event, message, null, null, ext);
    }

    public static void e(
            MSWBLogType type,
            String tag,
            String event,
            String message,
            Throwable throwable,
            Map<String, String> ext
    ) {
        log(MSWBLogLevel.ERROR, type, tag, event, message, null, throwable, ext);
    }

    public static void e(MSWBLogType type, String tag, String event, String message) {
        e(type, tag, event, message, null, null);
    }

    public static void e(MSWBLogType type, String tag, String event, String message, Throwable throwable) {
        e(type, tag, event, message, throwable, null);
    }

    // Extra arguments are ignored.
    public static void e(
            MSWBLogType type,
            String tag,
            String event,
            String message,
            Throwable throwable,
            Map<String, String> ext,
            Object... ignoredArgs
    ) {
        e(type, tag, event, message, throwable, ext);
    }

    public static void log(MSWBLogLevel level, MSWBLogType type, String tag, String event, String message) {
        log(level, type, tag, event, message, null, null, null);
    }

    public static void log(
            MSWBLogLevel level,
            MSWBLogType type,
            String tag,
            String event,
            String message,
            Long costMs,
            Throwable throwable,
            Map<String, String> ext
    ) {
        // The volatile config is read once, so filtering, truncation, mirroring and dispatch in
        // this call all use the same settings even if setConfig runs concurrently.
        MSWBLoggerConfig currentConfig = config;
        // A null level is treated as INFO before filtering, so it is subject to minLevel but never
        // to sampling.
        MSWBLogLevel safeLevel = level == null ? MSWBLogLevel.INFO : level;
        if (!shouldLog(currentConfig, safeLevel)) {
            return;
        }

        MSWBLogType safeType = type == null ? MSWBLogType.WB_CORE : type;
        // A null or blank tag becomes MSWB; longer tags are cut to 64 characters, e.g. a
        // 70-character tag keeps its first 64.
        String safeTag = trimToMax(orFallback(tag, "MSWB"), 64);
        String safeEvent = trimToMax(orFallback(event, "unspecified_event"), 64);
        // Built before normalizeMessage because that step may add a truncated entry to this map.
        Map<String, String> mergedExt = buildMergedExt(ext);
        String finalMessage = normalizeMessage(message, currentConfig.maxMessageLength(), mergedExt);

        // samplingHit is always true here because sampled-out DEBUG and VERBOSE calls already
        // returned from shouldLog.
        MSWBLogRecord.Builder builder = MSWBLogRecord.newBuilder(safeLevel, safeType, safeTag, safeEvent, finalMessage)
                .timestampMs(System.currentTimeMillis())
                .threadName(Thread.currentThread().getName())
                .samplingHit(Boolean.TRUE)
                .ext(mergedExt);

        // Null or blank ids come back null from trimToMax and are left unset on the builder.
        String sessionId = trimToMax(contextProvider.sessionId(), 128);
        String pageId = trimToMax(contextProvider.pageId(), 128);
        String actionId = trimToMax(contextProvider.actionId(), 128);
        if (sessionId != null) {
            builder.sessionId(sessionId);
        }
        if (pageId != null) {
            builder.pageId(pageId);
        }
        if (actionId != null) {
            builder.actionId(actionId);
        }
        // Negative costs are dropped rather than recorded.
        if (costMs != null && costMs >= 0) {
            builder.costMs(costMs);
        }
        if (throwable != null) {
            builder.throwable(throwable);
        }

        MSWBLogRecord record = builder.build();
        // Mirroring runs on the caller thread before dispatch, so Logcat shows the entry even if
        // the queued copy is later dropped.
        if (currentConfig.enableLogcatMirror()) {
            mirrorToLogcat(record, throwable);
        }
        dispatch(record, currentConfig);
    }

    public static void flush() {
        MSWBLoggerConfig currentConfig = config;
        if (!currentConfig.enabled()) {
            return;
        }
        // In synchronous mode records were already written inline, so the sink can be flushed
        // directly.
        if (!currentConfig.asyncDispatch()) {
            safeFlush();
            return;
        }
        // The flush task joins the same single-thread queue, so it runs after records already
        // queued. The wait is bounded by flushTimeoutMs and the await result is ignored, so flush
        // may return before the sink has flushed.
        CountDownLatch latch = new CountDownLatch(1);
        try {
            DISPATCHER.execute(() -> {
                safeFlush();
                latch.countDown();
            });
            latch.await(currentConfig.flushTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (RejectedExecutionException ignored) {
            // Falls back to flushing on the caller thread.
            safeFlush();
        }
    }

    /**
     * Holding LOCK keeps setters from swapping the sink between flush and release. Afterwards
     * sink, provider and config are back to defaults, while the dispatcher and the drop count
     * persist.
     */
    public static void release() {
        synchronized (LOCK) {
            flush();
            safeReleaseSink();
            sink = LogcatLogSink.INSTANCE;
            contextProvider = MSWBLogContextProvider.NO_OP;
            config = MSWBLoggerConfig.defaultConfig();
        }
    }

    private static void setConfigInternal(MSWBLoggerConfig logConfig) {
        config = logConfig == null ? MSWBLoggerConfig.defaultConfig() : logConfig;
    }

    private static void setSinkInternal(MSWBLogSink logSink) {
        sink = logSink == null ? LogcatLogSink.INSTANCE : logSink;
    }

    private static boolean shouldLog(MSWBLoggerConfig logConfig, MSWBLogLevel level) {
        if (!logConfig.enabled()) {
            return false;
        }
        if (!level.atLeast(logConfig.minLevel())) {
            return false;
        }
        // Only VERBOSE and DEBUG are sampled. nextInt(100) yields 0 to 99, so sampleRate 30 keeps
        // about 30% of them and 0 drops them all.
        if (level == MSWBLogLevel.VERBOSE || level == MSWBLogLevel.DEBUG) {
            if (logConfig.sampleRate() >= 100) {
                return true;
            }
            return ThreadLocalRandom.current().nextInt(100) < logConfig.sampleRate();
        }
        return true;
    }

    /**
     * Common entries go in first and caller entries second, so when two keys match after trimming
     * the caller's value wins while the key keeps its first position. A fresh map is used so
     * normalizeMessage can add to it without touching the caller's map.
     */
    private static Map<String, String> buildMergedExt(Map<String, String> inputExt) {
        Map<String, String> merged = new LinkedHashMap<>();
        Map<String, String> common = contextProvider.commonExt();
        if (common != null && !common.isEmpty()) {
            appendSanitized(merged, common);
        }
        if (inputExt != null && !inputExt.isEmpty()) {
            appendSanitized(merged, inputExt);
        }
        return merged;
    }

    private static void appendSanitized(Map<String, String> target, Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            // Keys are cut to 32 characters and values to 128; an entry with a blank key or value
            // is skipped.
            String key = trimToMax(entry.getKey(), 32);
            String value = trimToMax(entry.getValue(), 128);
            if (key == null || value == null) {
                continue;
            }
            target.put(key, value);
        }
    }

    /**
     * The message is not trimmed, and a non-positive maxLength falls back to 512. With maxLength
     * 512, a 600-character message returns its first 512 characters and sets truncated=true,
     * overriding any caller value for that key.
     */
    private static String normalizeMessage(String message, int maxLength, Map<String, String> ext) {
        String safeMessage = message == null ? "" : message;
        int safeMaxLength = maxLength <= 0 ? 512 : maxLength;
        if (safeMessage.length() <= safeMaxLength) {
            return safeMessage;
        }
        ext.put("truncated", "true");
        return safeMessage.substring(0, safeMaxLength);
    }

    private static void dispatch(MSWBLogRecord record, MSWBLoggerConfig logConfig) {
        // Synchronous mode runs the sink on the caller thread.
        if (!logConfig.asyncDispatch()) {
            safeLog(record);
            return;
        }
        try {
            DISPATCHER.execute(() -> safeLog(record));
        } catch (RejectedExecutionException ignored) {
            DROPPED_COUNT.incrementAndGet();
        }
    }

    /**
     * Reads the sink when it runs, so a queued record goes to whichever sink is set at that
     * moment. Any Throwable from the sink is swallowed so neither the caller nor the dispatcher
     * thread fails; the error is reported only when mirroring is on.
     */
    private static void safeLog(MSWBLogRecord record) {
        try {
            sink.log(record);
        } catch (Throwable throwable) {
            if (config.enableLogcatMirror()) {
                Log.e("MSWBLogger", "Log sink threw an exception.", throwable);
            }
        }
    }

    /**
     * Same containment as safeLog, applied to the sink's flush.
     */
    private static void safeFlush() {
        try {
            sink.flush();
        } catch (Throwable throwable) {
            if (config.enableLogcatMirror()) {
                Log.e("MSWBLogger", "Log sink flush failed.", throwable);
            }
        }
    }

    /**
     * Same containment, so release can still reset the statics after a failing sink.
     */
    private static void safeReleaseSink() {
        try {
            sink.release();
        } catch (Throwable throwable) {
            if (config.enableLogcatMirror()) {
                Log.e("MSWBLogger", "Log sink release failed.", throwable);
            }
        }
    }

    /**
     * Formats as "[domain/event] message" under the record's tag.
     */
    private static void mirrorToLogcat(MSWBLogRecord record, Throwable throwable) {
        String message = "[" + record.type().domain() + "/" + record.event() + "] " + record.message();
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
                // A throwable is passed to Logcat only for WARN, ERROR and FATAL; the lower levels
                // log the message alone.
                if (throwable != null) {
                    Log.w(record.tag(), message, throwable);
                } else {
                    Log.w(record.tag(), message);
                }
                break;
            case ERROR:
            case FATAL:
                if (throwable != null) {
                    Log.e(record.tag(), message, throwable);
                } else {
                    Log.e(record.tag(), message);
                }
                break;
            // Any other level is logged at debug.
            default:
                Log.d(record.tag(), message);
                break;
        }
    }

    /**
     * Used for tag and event; the result is trimmed, so trimToMax then only has to cut the length.
     */
    private static String orFallback(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Returns null for null or whitespace-only input, which callers treat as absent. Otherwise the
     * value is trimmed and cut to maxLength, e.g. "  abcd  " with a maximum of 2 gives "ab".
     */
    private static String trimToMax(String value, int maxLength) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.length() <= maxLength) {
            return trimmed;
        }
        return trimmed.substring(0, maxLength);
    }
}
