package com.rp.wbjni;

import android.graphics.Canvas;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

/**
 * Wrapper for JNI library
 */
public class WbJniCall {
    private static final String TAG = "WbJniCall";

    /**
     * Whether the JNI library was loaded successfully
     */
    private static boolean isLoaded;

    static {
        // A load failure is logged and swallowed so the class still initializes; the native
        // methods below then throw UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("wb_accelerate");
            isLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "jni_library_load_fail", "failed to load wb_accelerate", e, null);
            isLoaded = false;
        }
    }

    /**
     * Whether the JNI library was loaded successfully
     *
     * @return true if the library was loaded
     */
    public static boolean isLoaded() {
        // Check this before any fb call, because loading is tried only once.
        return isLoaded;
    }

    /**
     * Start the native fb
     */
    public native static void fbStart();

    /**
     * Stop the native fb
     */
    public native static void fbStop();

    /**
     * Clear the fb data
     */
    public native static void fbClear();

    /**
     * Set the fb canvas to JNI
     */
    public native static void fbSetCanvas(Canvas canvas);

}
