/*
 * Drives handwriting acceleration on RK boards by pairing a reflectively loaded
 * android.os.RkHandWriteManager, which hands out a HardwareBuffer layer, with the native handwrite
 * library that draws into it. The static block resolves the manager class and its four methods
 * once, and each invoke helper then falls back to null, false or a no-op when that lookup failed.
 * accelerateInit must succeed before refresh and start do real work, since they check
 * isInitSpeedStatues. accelerateDeInit, or any failed init, tears the manager and buffer down
 * through releaseManagerAndBuffer. Init, deinit, start, stop and refresh are synchronized on the
 * instance, while the clean, erase, filter and drawing calls go straight to native code.
 */
package com.white.wbspeedhelper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Build;

import com.aml.handwrite.handwrite;
import com.white.wbspeedhelper.util.DrawBottomUtil;
import com.white.wbspeedhelper.util.MyLog;

import java.lang.reflect.Method;

public class MeetDraw3576Impl extends MeetDraw {
    private static final String TAG = "MeetDraw3576Impl";

    /**
     * Filled once by initReflection; these stay null when the class or a method is absent, which
     * every helper below checks.
     */
    private static Class<?> rkHandWriteManagerClass;
    private static Method enableRkHandWriteMethod;
    private static Method getRkHandWriteLayerStatusMethod;
    private static Method disableRkHandWriteMethod;
    private static Method exitRkHandWriteMethod;
    /**
     * True only when the class and all four methods resolved; each helper tests it before touching
     * any Method.
     */
    private static boolean reflectionInitialized = false;

    static {
        // Runs at class load, so the lookup and its log line happen once per process, before the
        // first instance exists.
        initReflection();
    }

    private static void initReflection() {
        try {
            rkHandWriteManagerClass = Class.forName("android.os.RkHandWriteManager");
            enableRkHandWriteMethod = rkHandWriteManagerClass.getMethod("enableRkHandWrite", int.class);
            getRkHandWriteLayerStatusMethod = rkHandWriteManagerClass.getMethod("getRkHandWriteLayerStatus");
            disableRkHandWriteMethod = rkHandWriteManagerClass.getMethod("disableRkHandWrite");
            exitRkHandWriteMethod = rkHandWriteManagerClass.getMethod("exitRkHandWrite");
            reflectionInitialized = true;
            MyLog.i(TAG, "RkHandWriteManager reflection initialized successfully");
        } catch (ClassNotFoundException e) {
            MyLog.w(TAG, "RkHandWriteManager not found (non-RK ROM): " + e.getMessage());
        } catch (NoSuchMethodException e) {
            MyLog.w(TAG, "RkHandWriteManager method not found: " + e.getMessage());
        } catch (Throwable e) {
            MyLog.e(TAG, "RkHandWriteManager reflection init failed: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh manager through its public no-argument constructor; null on lookup failure or
     * a throw, which accelerateInit treats as a hard failure.
     */
    private static Object createRkHandWriteManager() {
        if (!reflectionInitialized || rkHandWriteManagerClass == null) return null;
        try {
            return rkHandWriteManagerClass.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            MyLog.e(TAG, "Failed to create RkHandWriteManager instance: " + e.getMessage());
            return null;
        }
    }

    /**
     * Any throw, including a result that is not a HardwareBuffer, is logged and turned into null.
     */
    private static HardwareBuffer invokeEnableRkHandWrite(Object instance, int layer) {
        if (!reflectionInitialized || enableRkHandWriteMethod == null || instance == null) return null;
        try {
            return (HardwareBuffer) enableRkHandWriteMethod.invoke(instance, layer);
        } catch (Throwable e) {
            MyLog.e(TAG, "enableRkHandWrite invoke failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * False on lookup failure, a null instance or a throw, so the polling loop in accelerateInit
     * just keeps waiting until its limit.
     */
    private static boolean invokeGetLayerStatus(Object instance) {
        if (!reflectionInitialized || getRkHandWriteLayerStatusMethod == null || instance == null) return false;
        try {
            return (boolean) getRkHandWriteLayerStatusMethod.invoke(instance);
        } catch (Throwable e) {
            MyLog.e(TAG, "getRkHandWriteLayerStatus invoke failed: " + e.getMessage());
            return false;
        }
    }

    private static void invokeExitRkHandWrite(Object instance) {
        if (!reflectionInitialized || exitRkHandWriteMethod == null || instance == null) return;
        try {
            exitRkHandWriteMethod.invoke(instance);
        } catch (Throwable e) {
            MyLog.e(TAG, "exitRkHandWrite invoke failed: " + e.getMessage());
        }
    }

    /**
     * Both teardown helpers ignore a null instance, so releaseManagerAndBuffer can run after a
     * half-finished init.
     */
    private static void invokeDisableRkHandWrite(Object instance) {
        if (!reflectionInitialized || disableRkHandWriteMethod == null || instance == null) return;
        try {
            disableRkHandWriteMethod.invoke(instance);
        } catch (Throwable e) {
            MyLog.e(TAG, "disableRkHandWrite invoke failed: " + e.getMessage());
        }
    }

    /**
     * Passed to enableRkHandWrite as the layer argument; nothing in this class changes it from -1.
     */
    private int mLayer = -1;
    /**
     * Set only after native init succeeds and cleared by accelerateDeInit; InitSpeedStatues,
     * start, stop and refresh all read it.
     */
    boolean isInitSpeedStatues = false;

    private Object rkHandWriteManagerInstance;
    private HardwareBuffer hardwareBuffer;
    /**
     * Number of 50 ms polls made during the latest accelerateInit, also used for the waited time
     * in the log.
     */
    private int initWaitCount = 0;
    /**
     * Counts init attempts that reached the native call, whether that call then succeeded or not;
     * it is never reset.
     */
    private int initTimes = 0;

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
        MyLog.e("CDL", "isInitSpeedStatues=" + isInitSpeedStatues + " tag=" + tag);
        if (isInitSpeedStatues) {
            MyLog.e("CDL", "isInitSpeedStatues = return true (already initialized)");
            return true;
        }

        rkHandWriteManagerInstance = createRkHandWriteManager();
        if (rkHandWriteManagerInstance == null) {
            MyLog.e("CDL", "accelerateInit failed: RkHandWriteManager unavailable");
            return false;
        }

        hardwareBuffer = invokeEnableRkHandWrite(rkHandWriteManagerInstance, mLayer);
        if (hardwareBuffer == null) {
            MyLog.e("CDL", "accelerateInit failed: HardwareBuffer is null");
            releaseManagerAndBuffer();
            return false;
        }

        // Polls every 50 ms for at most 80 rounds, about 4 s; if the layer reports ready after
        // three sleeps, initWaitCount ends at 3 and the log shows waitedMs=150.
        initWaitCount = 0;
        while (!invokeGetLayerStatus(rkHandWriteManagerInstance) && initWaitCount < 80) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption after
                // this returns false.
                Thread.currentThread().interrupt();
                MyLog.e("CDL", "accelerateInit interrupted while waiting for RK layer");
                releaseManagerAndBuffer();
                return false;
            }
            initWaitCount++;
        }

        // Checked once more because the loop can also stop on its count; only a ready layer may go
        // on.
        if (!invokeGetLayerStatus(rkHandWriteManagerInstance)) {
            MyLog.e("CDL", "accelerateInit failed: RK layer not ready after 4s");
            releaseManagerAndBuffer();
            return false;
        }

        // The native side is sized from the buffer itself, and the requested width and height are
        // only logged.
        int bufferWidth = hardwareBuffer.getWidth();
        int bufferHeight = hardwareBuffer.getHeight();
        MyLog.e("CDL", "accelerateInit HardwareBuffer=" + bufferWidth + "x" + bufferHeight
                + " requested=" + width + "x" + height
                + " waitedMs=" + (initWaitCount * 50));
        initTimes++;

        boolean initResult;
        try {
            // Native errors are caught so a throwing library call still ends with the manager and
            // buffer released.
            initResult = handwrite.accelerateInit(hardwareBuffer, bufferWidth, bufferHeight);
        } catch (Throwable e) {
            MyLog.e("CDL", "native accelerateInit failed: " + e.getMessage());
            releaseManagerAndBuffer();
            return false;
        }
        if (!initResult) {
            releaseManagerAndBuffer();
            return false;
        }

        isInitSpeedStatues = true;
        logSurfaceInfo("direct RK accelerateInit success tag=" + tag);
        return true;
    }

    private void logSurfaceInfo(String tag) {
        MyLog.e("CDL", "加速状态-硬件加速==" + tag);
    }

    @Override
    public synchronized boolean accelerateDeInit() {
        boolean result = true;
        if (isInitSpeedStatues) {
            try {
                result = handwrite.accelerateDeInit();
            } catch (Throwable e) {
                MyLog.e("CDL", "accelerateDeInit native failed: " + e.getMessage());
                result = false;
            }
        }
        isInitSpeedStatues = false;
        releaseManagerAndBuffer();
        logSurfaceInfo("==accelerateDeInit=销毁=");
        return result;
    }

    /**
     * Disables the layer before exiting the manager; the buffer is closed only on API 26 and
     * later, where HardwareBuffer is available.
     */
    private void releaseManagerAndBuffer() {
        invokeDisableRkHandWrite(rkHandWriteManagerInstance);
        invokeExitRkHandWrite(rkHandWriteManagerInstance);
        rkHandWriteManagerInstance = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hardwareBuffer != null) {
            try { hardwareBuffer.close(); } catch (Throwable e) {
                MyLog.e("CDL", "HardwareBuffer close failed: " + e.getMessage());
            }
            hardwareBuffer = null;
        }
    }

    @Override
    public synchronized boolean startAccelerateDraw(String tag) {
        if (!isInitSpeedStatues) return false;
        logSurfaceInfo("==startAccelerateDraw=开启硬件加速==" + tag);
        return handwrite.startAccelerateDraw();
    }

    @Override
    public synchronized boolean stopAccelerateDraw(String tag) {
        if (!isInitSpeedStatues) return true;
        logSurfaceInfo("==stopAccelerateDraw=停止硬件加速=" + tag);
        return handwrite.stopAccelerateDraw();
    }

    @Override
    public synchronized boolean refreshAccelerateDraw(int left, int top, int right, int bottom, Bitmap bitmap) {
        if (!isValidPatch(right, bottom, bitmap)) {
            return false;
        }

        // The Rect from DrawBottomUtil, not the raw arguments, gives the origin and size sent to
        // native code.
        Rect rightRectView = DrawBottomUtil.getRightRectView(left, top, right, bottom);
        boolean result = handwrite.refreshAccelerateDraw(rightRectView.left, rightRectView.top, rightRectView.width(),
                rightRectView.height(), bitmap);
        if (!result) {
            MyLog.e(TAG, "refreshAccelerateDraw failed: " + left + "/" + top + "/" + (left + right) + "/" + (top + bottom));
        }
        return result;
    }

    @Override
    public synchronized boolean refreshAccelerateDrawExt(int left, int top, int right, int bottom, Bitmap bitmap) {
        if (!isValidPatch(right, bottom, bitmap)) {
            return false;
        }

        Rect rightRectView = DrawBottomUtil.getRightRectView(left, top, right, bottom);
        boolean result = handwrite.refreshAccelerateDrawExt(rightRectView.left, rightRectView.top,
                rightRectView.width(), rightRectView.height(), bitmap);
        if (!result) {
            MyLog.e(TAG, "refreshAccelerateDrawExt failed: " + left + "/" + top + "/" + (left + right) + "/" + (top + bottom));
        }
        return result;
    }

    /**
     * Rejects the patch before any native call when acceleration is off, the bitmap is null or
     * recycled, either size is not positive, or the bitmap size differs from the given width and
     * height.
     */
    private boolean isValidPatch(int width, int height, Bitmap bitmap) {
        if (!isInitSpeedStatues || bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return false;
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            MyLog.e(TAG, "reject mismatched bitmap patch: bitmap="
                    + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " args=" + width + "x" + height);
            return false;
        }
        return true;
    }

    @Override
    public void setCleanRect(int left, int right, int top, int bottom, String tag) {
        Rect rightRectView = DrawBottomUtil.getRightRectView(left, right, top, bottom);
        logSurfaceInfo("=====setCleanRect==000=" + left + "/" + right + "/" + top + " / " + bottom + " tag=" + tag);
        handwrite.setCleanRect(rightRectView.left, rightRectView.top, rightRectView.width(), rightRectView.height());
        logSurfaceInfo("=====setCleanRect==111=" + left + "/" + right + "/" + top + " / " + bottom);
    }

    @Override
    public boolean setCleanErase(int xStartPc1, int yStartPc1, int xEndPc1, int yEndPc1, int xStartPc2, int yStartPc2, Bitmap bitmap) {
        logSurfaceInfo("setCleanErase==( " + xStartPc1 + " " + yStartPc1 + " " + (xStartPc1 + xEndPc1) + " " + (yStartPc1 + yEndPc1) + " ) ( " + xStartPc2 + " " + yStartPc2 + " " + (xStartPc2 + xEndPc1) + " " + (yStartPc2 + yEndPc1) + " )");
        handwrite.setCleanErase(xStartPc1, yStartPc1, xEndPc1, yEndPc1, xStartPc2, yStartPc2, bitmap);
        return true;
    }

    @Override
    public boolean setCleanEraseExt(int xStartPc1, int yStartPc1, int xStartPc2, int yStartPc2, Bitmap mBackgroundImage, Bitmap mForegroundImage) {
        boolean result = handwrite.setCleanEraseExt(xStartPc1, yStartPc1, xStartPc2, yStartPc2, mBackgroundImage, mForegroundImage);
        if (!result) {
            MyLog.e(TAG, "setCleanEraseExt failed: clear=" + xStartPc1 + "/" + yStartPc1
                    + " eraser=" + xStartPc2 + "/" + yStartPc2);
            return false;
        }
        return true;
    }


    @Override
    public boolean getFBState() {
        return handwrite.getFBState();
    }

    @Override
    public int setFlitRect(int flag_id, int rect_left, int rect_top, int rect_right, int rect_bottom, String tag) {
        logSurfaceInfo("setFlitRect==" + flag_id + "/" + rect_left + "/" + rect_top + "/" + rect_right + "/" + rect_bottom + " tag=" + tag);
        return handwrite.setFlitRect(flag_id, rect_left, rect_top, rect_right, rect_bottom);
    }

    @Override
    public int drawline(int xDraw, int yDraw, int mcolor, int mpointcolor, int mBoundingRectLeft, int mBoundingRectTop) {
        return handwrite.drawline(xDraw, yDraw, mcolor, mpointcolor, mBoundingRectLeft, mBoundingRectTop);
    }

    @Override
    public int drawPath(int x1, int y1, int c1x, int c1y, int x2, int y2, int color, int linewidth) {
        return handwrite.drawPath(x1, y1, c1x, c1y, x2, y2, color, linewidth);
    }
}
