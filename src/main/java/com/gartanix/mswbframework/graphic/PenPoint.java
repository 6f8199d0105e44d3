/*
 * Mutable touch sample holding position, event time, optional pressure and tool type. clone copies
 * the PointF, so the copy's coordinates can change independently. clone requires point to be
 * non-null. A null pressure comes back as 1f, so a clone is not an exact copy.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.PointF;
import android.view.MotionEvent;

public class PenPoint {
    public PointF point; // 触点坐标
    public long eventTime = 0; // 事件时间
    public Float pressure = null; // 压力值
    public int toolType = MotionEvent.TOOL_TYPE_FINGER; // 点触设备类型

    @Override
    public PenPoint clone() {
        PenPoint penPoint = new PenPoint();
        penPoint.point = new PointF(point.x, point.y);
        penPoint.eventTime = eventTime;
        penPoint.toolType = toolType;
        if (pressure != null) {
            penPoint.pressure = new Float(pressure);
        } else {
            penPoint.pressure = 1f;
        }
        return penPoint;
    }

    @Override
    public String toString() {
        return "PenPoint{" +
                "point=" + point +
                ", eventTime=" + eventTime +
                ", pressure=" + pressure +
                ", toolType=" + toolType +
                '}';
    }
}
