/*
 * Wraps the handwrite native library behind MeetDraw, with one flag recording whether
 * accelerateInit succeeded. Init and deinit are synchronized and idempotent, and the start, stop
 * and refresh calls check the flag under the same lock. The clean, erase, FB-state, filter-rect
 * and drawing calls go straight to the library without looking at the flag.
 */
package com.white.wbspeedhelper;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.aml.handwrite.handwrite;
import com.white.wbspeedhelper.util.DrawBottomUtil;
import com.white.wbspeedhelper.util.MyLog;

/**
 * Default backend (982 boards): the handwrite library owns the device layer itself, so no RK layer
 * manager is set up. Drawing calls are refused until accelerateInit has succeeded.
 */
public class MeetDraw982Impl extends MeetDraw {
    private static final String TAG = "MeetDraw982Impl";
    /**
     * Becomes true only when the library's init reports success; accelerateDeInit clears it.
     */
    private boolean isInitSpeedStatues = false;

    @Override
    public boolean InitSpeedStatues() {
        return isInitSpeedStatues;
    }

    @Override
    public String getVersion() {
        return handwrite.getVersion();
    }

    @Override
    public synchronized boolean accelerateInit(int width, int height, String tag) {
        // A repeated init returns true without reinitialising, even when the size or tag differ.
        if (isInitSpeedStatues) {
            return true;
        }
        try {
            // Any Throwable, including an UnsatisfiedLinkError from a missing native library,
            // leaves the flag false instead of escaping.
            isInitSpeedStatues = handwrite.accelerateInit(null, width, height);
        } catch (Throwable e) {
            MyLog.e(TAG, "accelerateInit failed: " + e.getMessage());
            isInitSpeedStatues = false;
        }
        // Logged at error level even on success, so the outcome shows under error filters.
        MyLog.e(TAG, "accelerateInit " + width + "x" + height + " tag=" + tag + " result=" + isInitSpeedStatues);
        return isInitSpeedStatues;
    }

    @Override
    public synchronized boolean accelerateDeInit() {
        // Deinit without a prior init succeeds and never calls the library.
        if (!isInitSpeedStatues) {
            return true;
        }
        // The flag is cleared before the native call, so even a failed deinit leaves the object
        // needing a fresh init.
        isInitSpeedStatues = false;
        return handwrite.accelerateDeInit();
    }

    @Override
    public synchronized boolean startAccelerateDraw(String tag) {
        // Short-circuits: without init, the library is not called and false comes back.
        return isInitSpeedStatues && handwrite.startAccelerateDraw();
    }

    @Override
    public synchronized boolean stopAccelerateDraw(String tag) {
        // Stopping without init counts as success and doesn't call the library.
        return !isInitSpeedStatues || handwrite.stopAccelerateDraw();
    }

    @Override
    public synchronized boolean refreshAccelerateDraw(int left, int top, int right, int bottom, Bitmap bitmap) {
        // A null or recycled bitmap is refused before native code can read it.
        if (!isInitSpeedStatues || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // The third and fourth arguments act as width and height: (100, 50, 200, 80) becomes
        // Rect(100, 50, 300, 130) and reaches the library as 100, 50, 200, 80.
        Rect r = DrawBottomUtil.getRightRectView(left, top, right, bottom);
        return handwrite.refreshAccelerateDraw(r.left, r.top, r.width(), r.height(), bitmap);
    }

    @Override
    public synchronized boolean refreshAccelerateDrawExt(int left, int top, int right, int bottom, Bitmap bitmap) {
        if (!isInitSpeedStatues || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        Rect r = DrawBottomUtil.getRightRectView(left, top, right, bottom);
        return handwrite.refreshAccelerateDrawExt(r.left, r.top, r.width(), r.height(), bitmap);
    }

    @Override
    public void setCleanRect(int left, int top, int right, int bottom, String tag) {
        // Converted like the refresh calls, but sent even when init has not succeeded.
        Rect r = DrawBottomUtil.getRightRectView(left, top, right, bottom);
        handwrite.setCleanRect(r.left, r.top, r.width(), r.height());
    }

    @Override
    public boolean setCleanErase(int xPenStart, int yPenStart, int width, int height, int xDraw, int yDraw, Bitmap data) {
        // Reports true whatever the library does.
        handwrite.setCleanErase(xPenStart, yPenStart, width, height, xDraw, yDraw, data);
        return true;
    }

    @Override
    public boolean setCleanEraseExt(int xPenStart, int yPenStart, int xDraw, int yDraw, Bitmap mBackgroundImage, Bitmap mForegroundImage) {
        return handwrite.setCleanEraseExt(xPenStart, yPenStart, xDraw, yDraw, mBackgroundImage, mForegroundImage);
    }

    @Override
    public boolean getFBState() {
        return handwrite.getFBState();
    }

    @Override
    public int setFlitRect(int flagId, int left, int top, int right, int bottom, String tag) {
        // Unlike the other rectangle calls, the four edges reach the library unconverted.
        return handwrite.setFlitRect(flagId, left, top, right, bottom);
    }

    @Override
    public int drawline(int bgcolor, int bgsample, int bgcomponent, int ptcolor, int ptsample, int ptcomponent) {
        return handwrite.drawline(bgcolor, bgsample, bgcomponent, ptcolor, ptsample, ptcomponent);
    }

    @Override
    public int drawPath(int x1, int y1, int x2, int y2, int ctx1, int cty1, int color, int pixelsize) {
        return handwrite.drawPath(x1, y1, x2, y2, ctx1, cty1, color, pixelsize);
    }
}
