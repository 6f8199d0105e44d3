/*
 * Stand-in for the device's native frame-buffer library (com.ctv.Jni), which only exists on the
 * whiteboard hardware. Without the device there is no frame buffer: every call does nothing.
 */
package com.ctv.Jni;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class WbJniCall {
    public static void fbStart(int layerIndex) {
    }

    public static void drawFb(boolean enable) {
    }

    public static void fbSetCanvas(Canvas canvas, Bitmap bitmap, Rect rect) {
    }

    public static void fbClear() {
    }

    public static void fbStop() {
    }
}
