/*
 * Turns an instrument about its position by the change in the finger's angle, and sets the
 * rotation to 0 on a double tap. onStart opens a rotate action, and movement inside touchSlopPx
 * changes nothing. A touch that never passes the slop is a tap: its action is cancelled, and a
 * second tap within 300 ms applies rotation 0 as its own completed action.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.action.MSRotateInstrumentAction;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;

public class MSRotateInstrumentGesture extends MSInstrumentGesture {
    private static final long DOUBLE_TAP_TIMEOUT_MS = 300;
    private final MSInstrumentActionManager actionManager;
    private final Runnable invalidateCallback;
    private final float touchSlopPx;
    private MSInstrumentGraphic instrument;
    private MSRotateInstrumentAction action;
    /**
     * Kept across touches because the dispatcher reuses one instance. A value of 0 means no first
     * tap is waiting.
     */
    private long lastTapUpTime;
    private float downX;
    private float downY;
    private float startRotation;
    private float startPointerAngle;
    private boolean dragged;

    public MSRotateInstrumentGesture(MSInstrumentActionManager actionManager,
                                     Runnable invalidateCallback,
                                     float touchSlopPx) {
        this.actionManager = actionManager;
        this.invalidateCallback = invalidateCallback;
        this.touchSlopPx = touchSlopPx;
    }

    @Override
    protected void onStart(MotionEvent event) {
        instrument = initialHit.getInstrument();
        downX = event.getX();
        downY = event.getY();
        startRotation = instrument.getRotation();
        startPointerAngle = angle(event.getX(), event.getY());
        dragged = false;
        action = new MSRotateInstrumentAction(instrument, invalidateCallback);
        action.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Once the finger moves touchSlopPx from the down point, the drag stays on for the
                // rest of the touch.
                if (!dragged && Math.hypot(event.getX() - downX, event.getY() - downY) >= touchSlopPx) {
                    dragged = true;
                }
                if (dragged) {
                    // Rotation follows the change in angle. With the instrument at (0,0), a down
                    // at (10,0) is 0° and the finger at (0,10) is 90°, so a start rotation of 30
                    // becomes 120.
                    action.update(startRotation + angle(event.getX(), event.getY()) - startPointerAngle);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    action.end();
                    actionManager.complete(action);
                } else {
                    action.cancel();
                    long now = SystemClock.uptimeMillis();
                    // Taps that end at 1000 and 1250 ms are 250 apart, within 300, so the reset
                    // runs. lastTapUpTime then returns to 0, so a third tap starts a new pair.
                    if (now - lastTapUpTime <= DOUBLE_TAP_TIMEOUT_MS) {
                        MSRotateInstrumentAction reset = new MSRotateInstrumentAction(instrument,
                                invalidateCallback);
                        reset.start();
                        reset.update(0f);
                        reset.end();
                        actionManager.complete(reset);
                        lastTapUpTime = 0L;
                    } else {
                        lastTapUpTime = now;
                    }
                }
                action = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                return true;
        }
    }

    private float angle(float x, float y) {
        // Degrees from atan2 of the point relative to the instrument's position, from -180 to 180.
        return (float) Math.toDegrees(Math.atan2(y - instrument.getPositionY(), x - instrument.getPositionX()));
    }

    @Override
    public void cancel() {
        if (action != null) {
            action.cancel();
        }
        action = null;
    }
}
