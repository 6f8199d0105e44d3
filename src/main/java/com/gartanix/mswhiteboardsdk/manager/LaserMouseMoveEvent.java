/*
 * Data holder for one laser pointer move message, with a nested x/y position.
 */
package com.gartanix.mswhiteboardsdk.manager;

import com.google.gson.annotations.SerializedName;

public class LaserMouseMoveEvent {
    public String type;
    public Position position;
    public long timestamp;
    /**
     * Gson reads the JSON key is_active into this field.
     */
    @SerializedName("is_active")
    public boolean isActive;
    public int ackSeq;

    public static class Position {
        public float x;
        public float y;
    }

    @Override
    public String toString() {
        return "MoveEvent{" +
                "type='" + type + '\'' +
                ", x=" + position.x +
                ", y=" + position.y +
                ", timestamp=" + timestamp +
                ", isActive=" + isActive +
                ", ackSeq=" + ackSeq +
                '}';
    }
}
