/*
 * Drives the com.rp.wbjni WbJniCall native layer through static calls. start creates a WbJniCall
 * instance, starts the layer, binds the canvas and clears it, and resume repeats start. Both
 * capability checks return true unconditionally, and previews stay as the inherited no-ops.
 */
package com.gartanix.mswbframework.acceleration;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.rp.wbjni.WbJniCall;

public class RpWhiteboardAccelerationBackend extends NoOpWhiteboardAccelerationBackend {
    private static final String TAG = "RpAccelBackend";

    @Override
    public boolean prepareForDrawing() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void start(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate,
                      int outputSamplingRate, int layerIndex) {
        new WbJniCall();
        WbJniCall.fbStart();
        WbJniCall.fbSetCanvas(canvas);
        WbJniCall.fbClear();
    }

    /**
     * pause is inherited as a no-op, so each resume reruns the full start sequence with no
     * matching stop call before it.
     */
    @Override
    public void resume(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate,
                       int outputSamplingRate, int layerIndex) {
        // resume 与 start 行为一致。
        start(canvas, orgBitmap, inputSamplingRate, outputSamplingRate, layerIndex);
    }

    /**
     * Makes no native call at all; it only logs a warning.
     */
    @Override
    public void stop() {
        // 已知问题：跳过 RP FC 释放。
        MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_release_skip",
                "skip FC release due to known issue", null);
    }
}
