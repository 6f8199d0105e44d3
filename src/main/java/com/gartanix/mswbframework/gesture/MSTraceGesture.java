/*
 * Abstract gesture base holding the colours, sizes and brush type for small and big pen strokes,
 * exposed through plain getters and setters for subclasses and callers.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.Color;
import android.view.MotionEvent;

public abstract class MSTraceGesture extends MSGesture {
    protected int smallPenColor = Color.WHITE;
    protected float smallPenSize = 10f;
    protected int bigPenColor = Color.WHITE;
    protected float bigPenSize = 10f;
    protected int brushType = 2;

    /**
     * Uses a fixed touchMajor of 7 on the event's first pointer, independent of the thresholds
     * MSGestureUtils reads from settings; exactly 7 counts as big.
     */
    protected boolean checkIsBigPen(MotionEvent event){
        return event.getTouchMajor() >= 7;
    }

    public int getBigPenColor() {
        return bigPenColor;
    }

    public float getBigPenSize() {
        return bigPenSize;
    }

    public int getBrushType() {
        return brushType;
    }

    public int getSmallPenColor() {
        return smallPenColor;
    }

    public float getSmallPenSize() {
        return smallPenSize;
    }

    public void setBigPenColor(int bigPenColor) {
        this.bigPenColor = bigPenColor;
    }

    public void setBigPenSize(float bigPenSize) {
        this.bigPenSize = bigPenSize;
    }

    public void setBrushType(int brushType) {
        this.brushType = brushType;
    }

    public void setSmallPenColor(int smallPenColor) {
        this.smallPenColor = smallPenColor;
    }

    public void setSmallPenSize(float smallPenSize) {
        this.smallPenSize = smallPenSize;
    }
}
