/*
 * Compile-time constants for the log module: the on/off switch, minimum level, tag names, dispatch
 * queue and flush limits, sampling rate and per-field length limits. Because they are static final
 * primitives and strings, they are inlined into callers, so changing one requires rebuilding those
 * callers.
 */
package com.gartanix.mswbframework.log;

/**
 * Central defaults for the framework-level log module.
 */
public final class MSWBLogDefaults {
    private MSWBLogDefaults() {
        // Constants holder.
    }

    public static final boolean ENABLED = true;
    public static final MSWBLogLevel MIN_LEVEL = MSWBLogLevel.DEBUG;
    public static final String DEFAULT_TAG = "MSWB";
    public static final boolean ENABLE_LOGCAT_MIRROR = false;
    public static final boolean ASYNC_DISPATCH = true;
    public static final int DISPATCH_QUEUE_CAPACITY = 2048;
    public static final long FLUSH_TIMEOUT_MS = 1500L;
    public static final int SAMPLE_RATE = 100;

    public static final int MAX_TAG_LENGTH = 64;
    public static final int MAX_EVENT_LENGTH = 64;
    public static final int MAX_MESSAGE_LENGTH = 512;
    public static final int MAX_EXT_KEY_LENGTH = 32;
    public static final int MAX_EXT_VALUE_LENGTH = 128;

    public static final String DEFAULT_EVENT = "unspecified_event";
    public static final String LOGGER_TAG = "MSWBLogger";
    public static final String DISPATCH_THREAD_NAME = "mswb-log-dispatcher";
}
