/*
 * Network-layer callbacks: pushed messages, building and parsing task buffers by task id, task
 * completion and connection status.
 */
package com.gartanix.mars;

public interface IStnCallbackInterface {
    void onPush(int cmdId, int taskId, final byte[] body);

    byte[] req2Buf(final int taskId, final Object userContext);

    int buf2Resp(final int taskId, final Object userContext, final byte[] buffer);

    int onTaskEnd(final int taskId, final Object userContext, final int errType, final int errCode);

    void reportConnectInfo(int status, final int longlinkStatus);
}
