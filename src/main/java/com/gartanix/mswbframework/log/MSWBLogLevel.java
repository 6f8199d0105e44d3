/*
 * Compares log levels by declaration order, so atLeast(WARN) is true for WARN, ERROR and FATAL;
 * reordering the constants changes which levels pass.
 */
package com.gartanix.mswbframework.log;

/**
 * Framework log level, ordered from VERBOSE to FATAL.
 */
public enum MSWBLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL;

    /**
     * True when this level is the given one or above it; a null level lets every level pass.
     */
    public boolean atLeast(MSWBLogLevel other) {
        return other == null || ordinal() >= other.ordinal();
    }
}
