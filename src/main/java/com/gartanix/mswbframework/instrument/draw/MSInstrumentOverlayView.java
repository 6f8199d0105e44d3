/*
 * A transparent overlay view that hands its drawing, touch, size-change and window-detach events
 * to a controller, and does nothing itself when no controller is set. setController keeps the link
 * two-way: the old controller is told to detach this view before the new one is told to attach it,
 * and then a redraw is requested.
 */
package com.gartanix.mswbframework.instrument.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gartanix.mswbframework.instrument.MSInstrumentController;

/**
 * 独立的绘制工具层。
 *
 * <p>透明 View，把绘制、触摸、尺寸变化和脱离窗口事件转交给 {@link MSInstrumentController}。
 */
public class MSInstrumentOverlayView extends View {
    private MSInstrumentController controller;

    public MSInstrumentOverlayView(Context context) {
        this(context, null);
    }

    public MSInstrumentOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MSInstrumentOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clears the will-not-draw flag so onDraw is called even though this view paints nothing
        // of its own.
        setWillNotDraw(false);
        // Colour 0 is fully transparent, so whatever lies beneath the overlay stays visible.
        setBackgroundColor(0);
    }

    public void setController(MSInstrumentController controller) {
        // Setting the same controller again returns early, so it gets no detach/attach pair and no
        // redraw.
        if (this.controller == controller) {
            return;
        }

        if (this.controller != null) {
            this.controller.detachOverlayView(this);
        }

        this.controller = controller;
        if (this.controller != null) {
            this.controller.attachOverlayView(this);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controller != null) {
            controller.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when there is no controller leaves the down event unconsumed, so later
        // events of that touch stream are not delivered here.
        return controller != null && controller.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (controller != null) {
            controller.onViewportChanged(w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any active gesture is cancelled before detaching, because no UP or CANCEL event will
        // arrive once the view has left the window.
        if (controller != null) {
            controller.cancelActiveGesture();
        }
        super.onDetachedFromWindow();
    }
}
