/*
 * Changes a resizable ruler's measured length by dragging. Touch points are turned into the
 * instrument's local coordinates. On each move the ruler derives a new length in cm from the start
 * length, the local down point and the current local point. That length updates a stretch action,
 * which UP completes and CANCEL cancels.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.action.MSStretchRulerAction;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.ruler.MSResizableRuler;

public class MSStretchRulerGesture extends MSInstrumentGesture {
    private final MSInstrumentActionManager actionManager;
    private final Runnable invalidateCallback;
    private MSInstrumentGraphic instrument;
    private MSResizableRuler ruler;
    private MSStretchRulerAction action;
    private PointF downLocal;
    private float startLengthCm;

    public MSStretchRulerGesture(MSInstrumentActionManager actionManager, Runnable invalidateCallback) {
        this.actionManager = actionManager;
        this.invalidateCallback = invalidateCallback;
    }

    @Override
    protected void onStart(MotionEvent event) {
        instrument = initialHit.getInstrument();
        // The cast holds because the dispatcher creates this gesture only for STRETCH hits on an
        // MSResizableRuler.
        ruler = (MSResizableRuler) instrument;
        downLocal = instrument.overlayToLocal(new PointF(event.getX(), event.getY()));
        startLengthCm = ruler.getMeasurementLengthCm();
        action = new MSStretchRulerAction(instrument, ruler, invalidateCallback);
        action.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                PointF local = instrument.overlayToLocal(new PointF(event.getX(), event.getY()));
                // Each length is measured from the start length and the down point, not from the
                // previous move, so each update replaces the last.
                float length = ruler.getStretchedLengthCm(startLengthCm, downLocal, local);
                action.update(length);
                return true;
            case MotionEvent.ACTION_UP:
                action.end();
                actionManager.complete(action);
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
        // cancel also drops the instrument and ruler, which UP leaves in place.
        instrument = null;
        ruler = null;
    }
}
