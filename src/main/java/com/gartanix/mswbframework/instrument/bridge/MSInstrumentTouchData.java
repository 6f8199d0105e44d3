/*
 * Captures the per-touch values used to decide whether an instrument touch may draw: contact size,
 * pressure, tool type and event time. They are read once from a MotionEvent into an immutable
 * object.
 */
package com.gartanix.mswbframework.instrument.bridge;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 工具触摸事件中用于判断绘制的数据。
 */
public final class MSInstrumentTouchData {

    private final float touchMajor;
    private final float pressure;
    private final int toolType;
    private final long eventTime;

    public MSInstrumentTouchData(float touchMajor, float pressure,
                                 int toolType, long eventTime) {
        this.touchMajor = touchMajor;
        this.pressure = pressure;
        this.toolType = toolType;
        this.eventTime = eventTime;
    }

    @NonNull
    public static MSInstrumentTouchData from(@Nullable MotionEvent event) {
        // With no event or no pointers, fixed defaults are returned: zero touch size, pressure 1,
        // unknown tool type and time 0.
        if (event == null || event.getPointerCount() == 0) {
            return new MSInstrumentTouchData(0f, 1f,
                    MotionEvent.TOOL_TYPE_UNKNOWN, 0L);
        }
        // getActionIndex() names the pointer that a pointer-down or pointer-up event refers to and
        // is 0 for other actions; an out-of-range index falls back to 0.
        int pointerIndex = event.getActionIndex();
        if (pointerIndex < 0 || pointerIndex >= event.getPointerCount()) {
            pointerIndex = 0;
        }
        return new MSInstrumentTouchData(
                event.getTouchMajor(pointerIndex),
                event.getPressure(pointerIndex),
                event.getToolType(pointerIndex),
                event.getEventTime());
    }

    public float getTouchMajor() {
        return touchMajor;
    }

    public float getPressure() {
        return pressure;
    }

    public int getToolType() {
        return toolType;
    }

    public long getEventTime() {
        return eventTime;
    }
}
