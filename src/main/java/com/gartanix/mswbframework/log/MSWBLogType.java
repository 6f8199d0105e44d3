/*
 * Each constant pairs a numeric code, from 101 to 110 in declaration order, with a lowercase
 * domain name. domain() supplies the prefix that LogcatLogSink writes before the event on every
 * logcat line.
 */
package com.gartanix.mswbframework.log;

/**
 * Framework-defined log type with a numeric code and a domain name.
 */
public enum MSWBLogType {
    WB_CORE(101, "wb_core"),
    WB_PAGE(102, "wb_page"),
    WB_ACTION(103, "wb_action"),
    WB_GESTURE(104, "wb_gesture"),
    WB_GRAPHIC(105, "wb_graphic"),
    WB_RENDER(106, "wb_render"),
    WB_MEDIA(107, "wb_media"),
    WB_THREAD(108, "wb_thread"),
    WB_PERF(109, "wb_perf"),
    WB_ERROR(110, "wb_error");

    private final int code;
    private final String domain;

    MSWBLogType(int code, String domain) {
        this.code = code;
        this.domain = domain;
    }

    public int code() {
        return code;
    }

    public String domain() {
        return domain;
    }
}
