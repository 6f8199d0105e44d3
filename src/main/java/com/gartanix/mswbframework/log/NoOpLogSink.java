/*
 * Sink that accepts every record and discards it, exposed as one shared INSTANCE.
 */
package com.gartanix.mswbframework.log;

public final class NoOpLogSink implements MSWBLogSink {
    public static final NoOpLogSink INSTANCE = new NoOpLogSink();

    private NoOpLogSink() {
    }

    @Override
    public void log(MSWBLogRecord record) {
        // Intentionally left blank.
    }
}
