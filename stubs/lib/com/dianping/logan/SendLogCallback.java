/*
 * Stand-in for the Logan logging library (com.dianping.logan, not served by a registry): the
 * upload result callback.
 */
package com.dianping.logan;

public interface SendLogCallback {
    /** statusCode is the HTTP status, or -1 when nothing could be sent; data is the response body. */
    void onLogSendCompleted(int statusCode, byte[] data);
}
