/*
 * Fallback backend that does nothing. Both capability checks report false, overriding the
 * interface defaults of true, and every lifecycle and preview call is empty. The factory returns
 * it when no accelerated backend matches, and the other backends extend it so they only override
 * the calls they use.
 */
package com.gartanix.mswbframework.acceleration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class NoOpWhiteboardAccelerationBackend implements WhiteboardAccelerationBackend {
    @Override
    public boolean prepareForDrawing() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void start(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate,
                      int outputSamplingRate, int layerIndex) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate,
                       int outputSamplingRate, int layerIndex) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void syncPreview(Bitmap sourceBitmap, RectF dirtyRect) {
    }

    @Override
    public void clearPreview() {
    }
}
