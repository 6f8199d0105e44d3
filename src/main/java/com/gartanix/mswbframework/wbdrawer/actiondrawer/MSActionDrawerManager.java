/*
 * Holds one app-wide debounce timer that clears the preview on an accelerated surface drawer's
 * current accelerate layer 300 ms after the last start. startTimer stores the drawer and reposts
 * the countdown, so repeated calls keep pushing expiry back, and resetTimer cancels a pending
 * countdown. On expiry, the layer's clearPreview result decides whether the drawer is asked to
 * resync its normal surface buffer.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.os.Handler;
import android.os.Looper;

import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;

public class MSActionDrawerManager {

	private static final String TAG = "MSActionDrawerManager";


    private static final long TIMER_DELAY_MS = 300L; // 倒计时时间，单位：毫秒

    /**
     * Bound to the main looper, so onTimerExpired always runs on the main thread whichever thread
     * calls startTimer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            onTimerExpired(); // 倒计时结束回调
        }
    };
    /**
     * Tracks whether timerRunnable is pending, so resetTimer only removes callbacks when a run is
     * actually scheduled.
     */
    private boolean isTimerRunning = false;
    private MSSurfaceViewAccelerateDrawer surfaceViewAccelerateDrawer;
    // 私有构造函数，防止外部直接 new
    private MSActionDrawerManager() { }

    // 静态内部类，保证线程安全且懒加载
    private static class Holder {
        private static final MSActionDrawerManager INSTANCE = new MSActionDrawerManager();
    }

    // 提供获取单例的方法
    public static MSActionDrawerManager getInstance() {
        return Holder.INSTANCE;
    }



    /**
     * 启动倒计时
     */
    public void startTimer(MSSurfaceViewAccelerateDrawer accelerateDrawer) {
        if(surfaceViewAccelerateDrawer != null){
            surfaceViewAccelerateDrawer = null;
        }
        surfaceViewAccelerateDrawer = accelerateDrawer;
        // Cancelling first keeps at most one pending run; for example, starts at 0 ms and 200 ms
        // produce a single expiry at 500 ms.
        resetTimer(); // 每次启动前先取消旧的
        isTimerRunning = true;
        handler.postDelayed(timerRunnable, TIMER_DELAY_MS);
    }

    /**
     * 取消正在进行的倒计时
     */
    public void resetTimer() {

        if (isTimerRunning) {
            handler.removeCallbacks(timerRunnable);
            isTimerRunning = false;
        }
    }

    /**
     * 倒计时结束时的具体实现
     */
    private void onTimerExpired() {
        isTimerRunning = false;
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "500毫秒倒计时结束，清理加速画布内容");
        // Uses whichever drawer the most recent startTimer stored.
        MSAccelerateDrawLayer accelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        boolean requiresSurfaceResync = accelerateLayer.clearPreview();
        // A true result from clearPreview means the normal surface buffer must be resynced after
        // the layer is cleared.
        if (requiresSurfaceResync) {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_surface_resync_request",
                    "request normal surface buffer resync after huanglong framebuffer release");
            surfaceViewAccelerateDrawer.requestHuanglongSurfaceBufferResync();
        }
    }
}
