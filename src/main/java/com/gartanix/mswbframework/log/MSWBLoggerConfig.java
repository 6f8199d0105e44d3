/*
 * Immutable logger settings built through a Builder whose defaults and clamps keep every value in
 * range. The defaults are enabled, full debug sampling, no Logcat mirror, 512-character messages,
 * async dispatch and a 1500 ms flush wait. MSWBLogger reads one instance per log call, and
 * defaultConfig builds a new instance each time.
 */
package com.gartanix.mswbframework.log;

public final class MSWBLoggerConfig {
    private final boolean enabled;
    private final MSWBLogLevel minLevel;
    private final int sampleRate;
    private final boolean enableLogcatMirror;
    private final int maxMessageLength;
    private final boolean asyncDispatch;
    /**
     * Upper bound on how long MSWBLogger.flush waits for the dispatcher.
     */
    private final long flushTimeoutMs;

    private MSWBLoggerConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.minLevel = builder.minLevel;
        this.sampleRate = builder.sampleRate;
        this.enableLogcatMirror = builder.enableLogcatMirror;
        this.maxMessageLength = builder.maxMessageLength;
        this.asyncDispatch = builder.asyncDispatch;
        this.flushTimeoutMs = builder.flushTimeoutMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static MSWBLoggerConfig defaultConfig() {
        return builder().build();
    }

    public boolean enabled() {
        return enabled;
    }

    public MSWBLogLevel minLevel() {
        return minLevel;
    }

    public int sampleRate() {
        return sampleRate;
    }

    public boolean enableLogcatMirror() {
        return enableLogcatMirror;
    }

    public int maxMessageLength() {
        return maxMessageLength;
    }

    public boolean asyncDispatch() {
        return asyncDispatch;
    }

    public long flushTimeoutMs() {
        return flushTimeoutMs;
    }

    public static final class Builder {
        private boolean enabled = true;
        /**
         * Default comes from MSWBLogDefaults; passing null to minLevel keeps it.
         */
        private MSWBLogLevel minLevel = MSWBLogDefaults.MIN_LEVEL;
        /**
         * Percentage of DEBUG and VERBOSE calls kept, from 0 to 100.
         */
        private int sampleRate = 100;
        private boolean enableLogcatMirror = false;
        private int maxMessageLength = 512;
        private boolean asyncDispatch = true;
        private long flushTimeoutMs = 1500L;

        private Builder() {
        }

        public Builder enabled(boolean value) {
            enabled = value;
            return this;
        }

        public Builder minLevel(MSWBLogLevel value) {
            if (value != null) {
                minLevel = value;
            }
            return this;
        }

        /**
         * Clamped to 0 to 100, e.g. 150 becomes 100 and -5 becomes 0, matching the logger's
         * nextInt(100) comparison.
         */
        public Builder sampleRate(int value) {
            if (value < 0) {
                sampleRate = 0;
            } else if (value > 100) {
                sampleRate = 100;
            } else {
                sampleRate = value;
            }
            return this;
        }

        public Builder enableLogcatMirror(boolean value) {
            enableLogcatMirror = value;
            return this;
        }

        /**
         * Non-positive values restore 512 rather than turning truncation off.
         */
        public Builder maxMessageLength(int value) {
            if (value <= 0) {
                maxMessageLength = 512;
            } else {
                maxMessageLength = value;
            }
            return this;
        }

        public Builder asyncDispatch(boolean value) {
            asyncDispatch = value;
            return this;
        }

        /**
         * Non-positive values restore 1500 ms, so the flush wait is always positive.
         */
        public Builder flushTimeoutMs(long value) {
            if (value <= 0) {
                flushTimeoutMs = 1500L;
            } else {
                flushTimeoutMs = value;
            }
            return this;
        }

        /**
         * Copies the builder's current values, so later builder changes do not affect a built
         * config.
         */
        public MSWBLoggerConfig build() {
            return new MSWBLoggerConfig(this);
        }
    }
}
