/*
 * Drags an instrument by the finger's offset from the down point. onStart records the down point
 * and the instrument's position and starts a move action. ACTION_MOVE updates the action,
 * ACTION_UP ends it and hands it to the action manager, and CANCEL cancels it.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.action.MSMoveInstrumentAction;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;

public class MSMoveInstrumentGesture extends MSInstrumentGesture {
    private final MSInstrumentActionManager actionManager;
    private final Runnable invalidateCallback;
    private MSMoveInstrumentAction action;
    private float downX;
    private float downY;
    private float startX;
    private float startY;

    public MSMoveInstrumentGesture(MSInstrumentActionManager actionManager, Runnable invalidateCallback) {
        this.actionManager = actionManager;
        this.invalidateCallback = invalidateCallback;
    }

    @Override
    protected void onStart(MotionEvent event) {
        MSInstrumentGraphic instrument = initialHit.getInstrument();
        downX = event.getX();
        downY = event.getY();
        startX = instrument.getPositionX();
        startY = instrument.getPositionY();
        action = new MSMoveInstrumentAction(instrument, invalidateCallback);
        action.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The new position is the start position plus the finger's travel. For example, a
                // down at (100,200) on an instrument at (50,60) with the finger now at (130,190)
                // gives update(80,50).
                action.update(startX + event.getX() - downX, startY + event.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                action.end();
                actionManager.complete(action);
                // Clearing the action after completion makes a later cancel() leave the finished
                // action alone.
                action = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                return true;
        }
    }

    @Override
    public void cancel() {
        if (action != null) {
            action.cancel();
        }
        action = null;
    }
}
