/*
 * Carries one network request: the caller fills in channel, command id, cgi path, host and
 * payload. MarsTaskMapper reads the channel, command, cgi, host, send-only and retry fields to
 * build a library task, and keeps this object itself as that task's user context.
 */
package com.gartanix.mars;

import java.util.Arrays;

public class CGITask {
    public int taskId;
    public ChannelType channelType;
    public int cmdId;
    public String cgi;
    public String host;
    public byte[] data;
    /**
     * Defaults to send-only, but the mapper ignores this and forces false for short-connection
     * tasks.
     */
    public boolean sendOnly = true;
    public FetchType fetchType = FetchType.FULL;
    public int retryCount = 0;
    public long sessionId = -1L;

    public CGITask(ChannelType channelType, int cmdId, String cgi, String host) {
        this.channelType = channelType;
        this.cmdId = cmdId;
        this.cgi = cgi;
        this.host = host;
    }

    public enum FetchType {
        FULL,
        INCREMENTAL
    }

    public enum ChannelType {
        ChannelType_ShortConn(1),
        ChannelType_LongConn(2),
        ChannelType_All(3);

        private final int code;

        ChannelType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear lookup by numeric code, e.g. 2 gives ChannelType_LongConn; any code outside 1 to
         * 3 throws IllegalArgumentException.
         */
        public static ChannelType fromCode(int code) {
            for (ChannelType status : values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Invalid status code: " + code);
        }
    }

    @Override
    public String toString() {
        return "CGITask{" +
                "taskId=" + taskId +
                ", channelType=" + channelType +
                ", cmdId=" + cmdId +
                ", cgi='" + cgi + '\'' +
                ", host='" + host + '\'' +
                ", data=" + Arrays.toString(data) +
                ", fetchType=" + fetchType +
                ", retryCount=" + retryCount +
                ", sessionId=" + sessionId +
                '}';
    }
}
