package com.gartanix.mswbframework.log;

/**
 * Log sink contract.
 */
public interface MSWBLogSink {
    void log(MSWBLogRecord record);

    /**
     * Both default to doing nothing, so a sink that writes at once only needs log().
     */
    default void flush() {
        // no-op by default
    }

    default void release() {
        // no-op by default
    }
}
