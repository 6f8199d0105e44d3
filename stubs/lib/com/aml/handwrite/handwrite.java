/*
 * Stand-in for the device's native handwrite acceleration library (com.aml.handwrite), which only
 * exists on the whiteboard hardware. Here no device layer is present: init and drawing calls
 * report failure, so callers fall back to the plain drawer.
 */
package com.aml.handwrite;

import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;

public class handwrite {
    public static String getVersion() {
        return "stand-in";
    }

    public static boolean accelerateInit(HardwareBuffer buffer, int width, int height) {
        return false;
    }

    public static boolean accelerateDeInit() {
        return true;
    }

    public static boolean startAccelerateDraw() {
        return false;
    }

    public static boolean stopAccelerateDraw() {
        return true;
    }

    public static boolean refreshAccelerateDraw(int left, int top, int width, int height, Bitmap bitmap) {
        return false;
    }

    public static boolean refreshAccelerateDrawExt(int left, int top, int width, int height, Bitmap bitmap) {
        return false;
    }

    public static void setCleanRect(int left, int top, int width, int height) {
    }

    public static void setCleanErase(int xStart1, int yStart1, int width, int height, int xStart2, int yStart2, Bitmap bitmap) {
    }

    public static boolean setCleanEraseExt(int xClear, int yClear, int xEraser, int yEraser, Bitmap background, Bitmap foreground) {
        return false;
    }

    public static boolean getFBState() {
        return false;
    }

    public static int setFlitRect(int flagId, int left, int top, int right, int bottom) {
        return -1;
    }

    public static int drawline(int x, int y, int color, int pointColor, int boundLeft, int boundTop) {
        return -1;
    }

    public static int drawPath(int x1, int y1, int c1x, int c1y, int x2, int y2, int color, int lineWidth) {
        return -1;
    }
}
