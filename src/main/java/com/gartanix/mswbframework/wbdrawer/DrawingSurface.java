package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public interface DrawingSurface {
    void init(int width, int height);
    void release();
    View getView();

    /**
     * The lock strategies return null when this yields null, so returning null means no canvas is
     * available.
     */
    Canvas getCanvas();
    /**
     * Canvas for the requested dirty {@link Rect}.
     * Callers must only draw inside this {@link Rect}.
     */
    Canvas getCanvas(Rect rect);
    void postCanvas(Canvas canvas);
    
    /**
     * Check if the surface is currently available for drawing
     */
    boolean isAvailable();
}
