/*
 * Adapts a rect erasure so that it can start in the middle of a touch. Its flag records whether
 * the parent erasure has been started.
 */
package com.gartanix.mswbframework.gesture;

import android.view.MotionEvent;

/**
 * 手背（手掌）擦除：书写和图形手势在检测到手掌接触时启用的区域擦除子手势。
 * It may be enabled in the middle of a touch, so the first event it sees can be a MOVE or a
 * POINTER_DOWN; that event starts the erasure as a DOWN would.
 */
public class MSGestureErasureByBackHand extends MSGestureRectErasure {
    private boolean erasing = false;

    public MSGestureErasureByBackHand() {
        super(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!erasing && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN)) {
            // The copy keeps the event's position and pointers but reports DOWN, so the parent
            // starts erasing there; the original event itself is not forwarded.
            MotionEvent down = MotionEvent.obtain(event);
            down.setAction(MotionEvent.ACTION_DOWN);
            erasing = true;
            super.onTouchEvent(down);
            // The copy came from obtain, so this method recycles it.
            down.recycle();
            return true;
        }
        // Every later event passes through; UP or CANCEL clears the flag so that the next touch
        // starts afresh.
        erasing = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return super.onTouchEvent(event);
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing the flag lets the next MOVE start a new erasure after a stop.
        erasing = false;
    }
}
