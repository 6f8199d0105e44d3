/*
 * Resizes a compass by dragging: each move passes the finger's distance from the compass centre to
 * an adjust action. onStart takes the compass from the initial hit, which must be an
 * MSCompassGraphic, fixes its centre in overlay coordinates, and starts the action. UP ends the
 * action and hands it to the action manager, while CANCEL or cancel() cancels it instead.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.action.MSAdjustCompassAction;
import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;

/**
 * 跟踪手指到圆心的距离并写入 compass 半径。
 *
 * <p>手势过程中通过 {@link MSAdjustCompassAction} 更新半径，
 * ACTION_UP 时结束该动作并交给 {@link MSInstrumentActionManager}。
 */
public class MSAdjustCompassGesture extends MSInstrumentGesture {
    private final MSInstrumentActionManager actionManager;
    private final Runnable invalidateCallback;
    private PointF center;

    private MSCompassGraphic compass;
    private MSAdjustCompassAction action;

    public MSAdjustCompassGesture(MSInstrumentActionManager actionManager,
                                  Runnable invalidateCallback) {
        this.actionManager = actionManager;
        this.invalidateCallback = invalidateCallback;
    }

    @Override
    protected void onStart(MotionEvent event) {
        compass = (MSCompassGraphic) initialHit.getInstrument();
        // The centre is captured once at touch down; distances are measured from there for the
        // whole drag.
        center = compass.localToOverlay(new PointF(0f, 0f));
        action = new MSAdjustCompassAction(compass, invalidateCallback);
        action.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The distance is in overlay pixels and is passed on unchanged; with the centre at
            // (100, 100) and the finger at (400, 500), it is 500.
            float distance = (float) Math.hypot(event.getX() - center.x, event.getY() - center.y);
            action.update(distance);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            action.end();
            actionManager.complete(action);
            // Clearing the action makes a later cancel() skip it, so a resize already handed to
            // the manager is not cancelled.
            action = null;
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            cancel();
        }
        return true;
    }

    @Override
    public void cancel() {
        if (action != null) {
            action.cancel();
        }
        action = null;
    }
}
