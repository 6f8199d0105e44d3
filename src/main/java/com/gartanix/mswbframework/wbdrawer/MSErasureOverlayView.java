/*
 * Draws a filled circle in a fixed color where the eraser is, and stays GONE when there is no
 * circle. updateCircle and clearCircle can be called off the UI thread. They store the circle
 * under the object lock, then post the visibility change and redraw. onDraw reads the same fields
 * under the same lock.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class MSErasureOverlayView extends View {

    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX;
    private float centerY;
    private float radius;
    private boolean visible;

    MSErasureOverlayView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        // Renders the view into its own hardware layer.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setColor(Color.parseColor("#E6E6E6"));
        setVisibility(GONE);
    }

    synchronized void updateCircle(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        // A negative radius becomes 0, which hides the view; e.g. radius -3 stores 0 and visible
        // false.
        this.radius = Math.max(0f, radius);
        this.visible = this.radius > 0f;
        post(() -> {
            // The posted code reads visible when it runs, not when it was posted, so the latest
            // update decides.
            setVisibility(visible ? VISIBLE : GONE);
            postInvalidateOnAnimation();
        });
    }

    synchronized void clearCircle() {
        visible = false;
        radius = 0f;
        post(() -> {
            setVisibility(GONE);
            postInvalidateOnAnimation();
        });
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing if a frame runs before the posted GONE takes effect.
        if (!visible || radius <= 0f) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, eraserPaint);
    }
}
