/*
 * Builds log records through a nested builder. newBuilder fixes level, type, tag, event and
 * message, optional setters fill context, timing, error and ext fields, and build copies
 * everything into a record that has only getters. The timestamp and thread name are captured when
 * the builder is created, not when build runs, unless they are set explicitly. The ext map is
 * copied into an unmodifiable map at build time, so later putExt calls on the same builder do not
 * change records already built.
 */
package com.gartanix.mswbframework.log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable structured log record passed to sinks.
 */
public final class MSWBLogRecord {
    private final long timestampMs;
    private final MSWBLogLevel level;
    private final MSWBLogType type;
    private final String tag;
    private final String event;
    private final String message;
    private final String threadName;
    private final String sessionId;
    private final String pageId;
    private final String actionId;
    /**
     * Boxed types let null mean "not set", which is distinct from a cost of 0 or a sampling result
     * of false.
     */
    private final Long costMs;
    private final String errorCode;
    private final String throwableClass;
    private final String throwableMessage;
    private final Boolean samplingHit;
    private final Map<String, String> ext;

    private MSWBLogRecord(Builder builder) {
        this.timestampMs = builder.timestampMs;
        this.level = builder.level;
        this.type = builder.type;
        this.tag = builder.tag;
        this.event = builder.event;
        this.message = builder.message;
        this.threadName = builder.threadName;
        this.sessionId = builder.sessionId;
        this.pageId = builder.pageId;
        this.actionId = builder.actionId;
        this.costMs = builder.costMs;
        this.errorCode = builder.errorCode;
        this.throwableClass = builder.throwableClass;
        this.throwableMessage = builder.throwableMessage;
        this.samplingHit = builder.samplingHit;
        // Copied here so that a builder reused after build cannot alter this record's ext.
        this.ext = immutableCopy(builder.ext);
    }

    public static Builder newBuilder(MSWBLogLevel level, MSWBLogType type, String tag, String event, String message) {
        return new Builder(level, type, tag, event, message);
    }

    /**
     * Null and empty maps collapse to the shared empty map; otherwise the LinkedHashMap keeps the
     * source's iteration order.
     */
    private static Map<String, String> immutableCopy(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(new LinkedHashMap<>(source));
    }

    public long timestampMs() {
        return timestampMs;
    }

    public MSWBLogLevel level() {
        return level;
    }

    public MSWBLogType type() {
        return type;
    }

    public String tag() {
        return tag;
    }

    public String event() {
        return event;
    }

    public String message() {
        return message;
    }

    public String threadName() {
        return threadName;
    }

    public String sessionId() {
        return sessionId;
    }

    public String pageId() {
        return pageId;
    }

    public String actionId() {
        return actionId;
    }

    public Long costMs() {
        return costMs;
    }

    public String errorCode() {
        return errorCode;
    }

    public String throwableClass() {
        return throwableClass;
    }

    public String throwableMessage() {
        return throwableMessage;
    }

    public Boolean samplingHit() {
        return samplingHit;
    }

    public Map<String, String> ext() {
        return ext;
    }

    public static final class Builder {
        private final MSWBLogLevel level;
        private final MSWBLogType type;
        private final String tag;
        private final String event;
        private final String message;

        /**
         * Taken on the thread that creates the builder; if build runs on another thread, the
         * record still names the creating thread unless threadName is called.
         */
        private long timestampMs = System.currentTimeMillis();
        private String threadName = Thread.currentThread().getName();
        private String sessionId;
        private String pageId;
        private String actionId;
        private Long costMs;
        private String errorCode;
        private String throwableClass;
        private String throwableMessage;
        private Boolean samplingHit;
        /**
         * Starts as the immutable empty map, so putExt must replace it before its first put, or
         * the put would throw UnsupportedOperationException.
         */
        private Map<String, String> ext = Collections.emptyMap();

        private Builder(MSWBLogLevel level, MSWBLogType type, String tag, String event, String message) {
            this.level = level;
            this.type = type;
            this.tag = tag;
            this.event = event;
            this.message = message;
        }

        public Builder timestampMs(long timestampMs) {
            this.timestampMs = timestampMs;
            return this;
        }

        public Builder threadName(String threadName) {
            this.threadName = threadName;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder pageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder actionId(String actionId) {
            this.actionId = actionId;
            return this;
        }

        public Builder costMs(Long costMs) {
            this.costMs = costMs;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * A null throwable is ignored and leaves any earlier throwable fields in place; otherwise
         * both fields are overwritten, and the message can be null. getName reports nested classes
         * with a "$" separator.
         */
        public Builder throwable(Throwable throwable) {
            if (throwable == null) {
                return this;
            }
            this.throwableClass = throwable.getClass().getName();
            this.throwableMessage = throwable.getMessage();
            return this;
        }

        /**
         * Sets only this field, so calling it after throwable() replaces the class name and keeps
         * the message.
         */
        public Builder throwableClass(String throwableClass) {
            this.throwableClass = throwableClass;
            return this;
        }

        public Builder throwableMessage(String throwableMessage) {
            this.throwableMessage = throwableMessage;
            return this;
        }

        public Builder samplingHit(Boolean samplingHit) {
            this.samplingHit = samplingHit;
            return this;
        }

        /**
         * Copies the caller's map so that later changes to it do not reach the builder; null or
         * empty resets ext to the empty map and drops earlier putExt entries.
         */
        public Builder ext(Map<String, String> ext) {
            if (ext == null || ext.isEmpty()) {
                this.ext = Collections.emptyMap();
            } else {
                this.ext = new LinkedHashMap<>(ext);
            }
            return this;
        }

        /**
         * The emptiness check is true only while ext is still the immutable empty map, because
         * neither ext() nor putExt leaves an empty mutable map. After ext(map), puts go straight
         * into the builder's own copy.
         */
        public Builder putExt(String key, String value) {
            if (this.ext.isEmpty()) {
                this.ext = new LinkedHashMap<>();
            }
            this.ext.put(key, value);
            return this;
        }

        /**
         * Can be called repeatedly, and each call captures the builder's current values in a
         * separate record.
         */
        public MSWBLogRecord build() {
            return new MSWBLogRecord(this);
        }
    }
}
