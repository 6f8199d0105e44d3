/*
 * Process-wide singleton that holds whiteboard state shared across the framework: drawer sizes, a
 * size-ready flag, user info, device and layout flags, a scale factor, the Context, a weakly held
 * acceleration host view, and the erasure runtime mode. Creation uses double-checked locking on a
 * volatile instance, so every caller of getInstance gets the same object. Flags kept in
 * AtomicBoolean or AtomicInteger give each read the latest value written by any thread, while the
 * plain int, float and reference fields have no such guarantee. The shouldUse* helpers combine the
 * erasure mode with whether the calling drawer is accelerated to choose one erasure path.
 */
package com.gartanix.mswbframework;

import android.content.Context;
import android.view.View;

import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GlobalDataManager {
    /**
     * Values stored in erasureRuntimeMode; the shouldUse* methods at the end of the class turn
     * them into a concrete erasure path.
     */
    public static final int ERASURE_RUNTIME_MODE_LEGACY_ALL = 0;
    public static final int ERASURE_RUNTIME_MODE_HYBRID_AUTO = 1;
    public static final int ERASURE_RUNTIME_MODE_OVERLAY_ALL = 2;
    private static final String TAG = "GlobalDataManager";
    /**
     * Volatile is required for the double-checked locking in getInstance, so that no thread sees
     * the reference before the constructor has finished.
     */
    private static volatile GlobalDataManager instance;
    private Context context;
    protected MSUserInfo currentUserInfo;
    protected boolean isWBStatusInitial = false;
    protected int drawerHeight;
    protected int drawerWidth;
    protected int remoteOriginDrawerHeight;
    protected int remoteOriginDrawerWidth;
    protected AtomicBoolean isSizeReady = new AtomicBoolean(false);
    protected AtomicBoolean isScreenMode = new AtomicBoolean(false);
    protected AtomicBoolean coarseRectEraseEnabled = new AtomicBoolean(true);
    protected AtomicBoolean nameLabelEnabled = new AtomicBoolean(true);
    /**
     * Defaults to hybrid: overlay erasure for non-accelerated drawers and accelerate-canvas
     * erasure for accelerated ones.
     */
    protected AtomicInteger erasureRuntimeMode = new AtomicInteger(ERASURE_RUNTIME_MODE_HYBRID_AUTO);
    /**
     * A weak reference, so keeping the view here does not keep the view or its Context alive; it
     * starts empty, so the getter returns null until a view is set or after the view is collected.
     */
    private WeakReference<View> accelerationHostView = new WeakReference<View>(null);
    protected MSDeviceType deviceType = MSDeviceType.Rooms;
    protected boolean isLocalMode = true;
    protected AtomicBoolean isPortrait = new AtomicBoolean(false);
    private float scaleFactor=1f;


    public MSDeviceType  getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(MSDeviceType deviceType ) {
        this.deviceType = deviceType;
    }

    public boolean getIsPortrait() {
        return isPortrait.get();
    }

    public void setIsPortrait(boolean mIsPortrait) {
        this.isPortrait.set( mIsPortrait);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    private GlobalDataManager() {

    }

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static GlobalDataManager getInstance() {
        if (instance == null) {
            synchronized (GlobalDataManager.class) {
                if (instance == null) {
                    instance = new GlobalDataManager();
                }
            }
        }
        return instance;
    }

    public boolean isSizeReady() {
        // Each query is logged, so frequent polling adds one log line per call.
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "size_ready_get", "query isSizeReady -> " + isSizeReady.get());
        return isSizeReady.get();
    }

    public void setSizeReady(boolean ready) {
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "size_ready_set", "set isSizeReady -> " + ready);
        this.isSizeReady.set(ready);
    }

    public int getDrawerWidth() {
        return drawerWidth;
    }

    public void setDrawerWidth(int drawerWidth) {
        this.drawerWidth = drawerWidth;
    }

    public int getDrawerHeight() {
        return drawerHeight;
    }

    public void setDrawerHeight(int drawerHeight) {
        this.drawerHeight = drawerHeight;
    }

    public int getRemoteOriginDrawerWidth() {
        return remoteOriginDrawerWidth;
    }

    public void setRemoteOriginDrawerWidth(int remoteOriginDrawerWidth) {
        this.remoteOriginDrawerWidth = remoteOriginDrawerWidth;
    }

    public int getRemoteOriginDrawerHeight() {
        return remoteOriginDrawerHeight;
    }

    public void setRemoteOriginDrawerHeight(int remoteOriginDrawerHeight) {
        this.remoteOriginDrawerHeight = remoteOriginDrawerHeight;
    }

    public MSUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setCurrentUserInfo(MSUserInfo currentUserInfo) {
        this.currentUserInfo = currentUserInfo;
    }

    public boolean isWBStatusInitial() {
        return isWBStatusInitial;
    }

    public void setWBStatusInitial(boolean WBStatusInitial) {
        isWBStatusInitial = WBStatusInitial;
    }

    public boolean isLocalMode() {
        return isLocalMode;
    }

    public void setLocalMode(boolean localMode) {
        isLocalMode = localMode;
    }

    /**
     * Returns the live AtomicBoolean rather than its value, so a caller can read or set screen
     * mode directly, bypassing setIsScreenMode.
     */
    public AtomicBoolean getIsScreenMode() {
        return isScreenMode;
    }

    public void setIsScreenMode(boolean mIsScreenMode) {
        this.isScreenMode.set( mIsScreenMode);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Held as a strong reference, unlike the acceleration host view.
        this.context = context;
    }

    public View getAccelerationHostView() {
        return this.accelerationHostView.get();
    }

    public void setAccelerationHostView(View accelerationHostView) {
        // Replaces the reference rather than updating it; passing null makes
        // getAccelerationHostView return null.
        this.accelerationHostView = new WeakReference<View>(accelerationHostView);
    }

    public boolean isCoarseRectEraseEnabled() {
        return coarseRectEraseEnabled.get();
    }

    public void setCoarseRectEraseEnabled(boolean coarseRectEraseEnabled) {
        this.coarseRectEraseEnabled.set(coarseRectEraseEnabled);
    }

    public boolean isNameLabelEnabled() {
        return nameLabelEnabled.get();
    }

    public void setNameLabelEnabled(boolean nameLabelEnabled) {
        this.nameLabelEnabled.set(nameLabelEnabled);
    }

    public int getErasureRuntimeMode() {
        return erasureRuntimeMode.get();
    }

    /**
     * No range check: a value other than 0, 1 or 2 makes shouldUseOverlayErasureMode return
     * !isAcceleratedDrawer, while shouldUseAccelerateCanvasErasureMode returns false.
     */
    public void setErasureRuntimeMode(int erasureRuntimeMode) {
        this.erasureRuntimeMode.set(erasureRuntimeMode);
    }

    public boolean shouldUseLegacyErasureMode() {
        return erasureRuntimeMode.get() == ERASURE_RUNTIME_MODE_LEGACY_ALL;
    }

    /**
     * Worked cases: mode 0 gives false, mode 2 gives true; in mode 1 a non-accelerated drawer
     * (false) gets true and an accelerated drawer (true) gets false.
     */
    public boolean shouldUseOverlayErasureMode(boolean isAcceleratedDrawer) {
        int mode = erasureRuntimeMode.get();
        if (mode == ERASURE_RUNTIME_MODE_LEGACY_ALL) {
            return false;
        }
        if (mode == ERASURE_RUNTIME_MODE_OVERLAY_ALL) {
            return true;
        }
        return !isAcceleratedDrawer;
    }

    public boolean shouldUseAccelerateCanvasErasureMode(boolean isAcceleratedDrawer) {
        // True only in hybrid mode with an accelerated drawer, so in hybrid mode exactly one of
        // this and the overlay check is true for a given drawer.
        return erasureRuntimeMode.get() == ERASURE_RUNTIME_MODE_HYBRID_AUTO && isAcceleratedDrawer;
    }

    public boolean shouldUseModernErasureMode(boolean isAcceleratedDrawer) {
        // Example: in legacy mode (0) both checks are false, so the result is false; in hybrid
        // mode (1) one check is always true, so the result is true for either kind of drawer.
        return shouldUseOverlayErasureMode(isAcceleratedDrawer)
                || shouldUseAccelerateCanvasErasureMode(isAcceleratedDrawer);
    }

}
