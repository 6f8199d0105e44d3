/*
 * Fills a rectangle with rounded corners, using an anti-aliased and dithered fill paint that
 * callers can change through getPaint. Nothing is drawn until a rectangle has been set.
 */
package com.gartanix.mswbframework.graphic.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class MSSimpleRectDrawer implements MSDrawer {
    /**
     * Held by reference, so later changes by the caller show up on the next draw; when it is null,
     * draw does nothing.
     */
    protected RectF rect;
    protected Paint paint;//画笔


    protected float leftRadius;
    protected float rightRadius;
    protected float topRadius;
    protected float bottomRadius;

    public MSSimpleRectDrawer() {
        paint = new Paint();
        // A null xfermode gives normal source-over compositing, so the fill blends over existing
        // pixels.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * 设置四个角的弧度
     */
    public void setRadius(float leftRadius, float rightRadius, float topRadius, float bottomRadius) {
        this.leftRadius = leftRadius;
        this.rightRadius = rightRadius;
        this.topRadius = topRadius;
        this.bottomRadius = bottomRadius;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    @Override
    public void draw(Canvas canvas) {
        if (rect == null) {
            return;
        }
        // Corners use a fixed radius of 8 pixels on both axes.
        canvas.drawRoundRect(rect, 8, 8, paint);
    }

    @Override
    public void release() {
    }

}
