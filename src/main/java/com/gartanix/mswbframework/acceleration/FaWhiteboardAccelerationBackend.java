/*
 * Drives the WbJniCall native layer through static calls. start creates a WbJniCall instance,
 * starts the layer on layerIndex, enables drawing, binds the canvas and clears it. pause and stop
 * both clear and then stop it, and resume repeats start. The bitmap and size arguments are
 * ignored, and previews stay as the inherited no-ops.
 */
package com.gartanix.mswbframework.acceleration;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ctv.Jni.WbJniCall;

public class FaWhiteboardAccelerationBackend extends NoOpWhiteboardAccelerationBackend {
    @Override
    public boolean prepareForDrawing() {
        // Both checks return true without looking at whether start ran or succeeded.
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void start(Canvas canvas, Bitmap bitmap, int width, int height, int layerIndex) {
        new WbJniCall();
        WbJniCall.fbStart(layerIndex);
        WbJniCall.drawFb(true);
        WbJniCall.fbSetCanvas(canvas, null, null);
        WbJniCall.fbClear();
    }

    @Override
    public void pause() {
        WbJniCall.fbClear();
        WbJniCall.fbStop();
    }

    @Override
    public void resume(Canvas canvas, Bitmap bitmap, int width, int height, int layerIndex) {
        start(canvas, bitmap, width, height, layerIndex);
    }

    @Override
    public void stop() {
        WbJniCall.fbClear();
        WbJniCall.fbStop();
    }
}
