/*
 * Adapts a SurfaceView to the DrawingSurface contract. The holder callback tracks whether the
 * surface exists and forwards create, resize and destroy events to the delegate. getCanvas locks
 * the whole surface or a dirty rectangle and postCanvas unlocks and shows it, both doing nothing
 * while the surface is absent. Lock and post failures are logged, never thrown.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

public class SurfaceViewWrapper implements DrawingSurface {
    private SurfaceView surfaceView;
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed and release; it gates every lock
     * and post.
     */
    private boolean surfaceReady = false;
    private String TAG = "SurfaceViewWrapper";

    private DrawingSurfaceCallback delegate = null;
    public SurfaceViewWrapper(SurfaceView surfaceView, DrawingSurfaceCallback delegate){
        this.surfaceView = surfaceView;
        this.delegate = delegate;
        // Requests a 32-bit RGBA buffer before the callback is attached, so the request applies to
        // the first surface created.
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG,
                        "legacy_log_i", "surfaceCreated");
                int currentFormat  = holder.getSurface().describeContents();
                MSWBLogger.d(MSWBLogType.WB_CORE, TAG,
                        "legacy_log_d",
                        "Current format: " + currentFormat);
                if(currentFormat!=PixelFormat.RGBA_8888 && holder!=null){
                    MSWBLogger.d(MSWBLogType.WB_CORE, TAG,
                            "legacy_log_d",
                            "Current format: " + currentFormat);
                }
                // The flag is set before notifying, so the delegate may lock a canvas from inside
                // this callback.
                if(delegate!=null)
                    delegate.onSurfaceCreated();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG,
                        "legacy_log_i", "surfaceChanged: " + "w=" + width + ", h=" + height);
                if(delegate!=null)
                    delegate.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared before the delegate hears of the destroy, so any draw it triggers gets a
                // null canvas instead of locking a dead surface.
                surfaceReady = false;
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG,
                        "legacy_log_i", "surfaceDestroyed");
                if(delegate!=null){
                    delegate.onSurfaceDestroyed();
                }
            }
        });
    }

    @Override
    public Canvas getCanvas(){
        // Returns null when the surface is not ready or locking throws; a non-null canvas must be
        // handed back through postCanvas.
        if(surfaceReady && surfaceView!=null){
            try{
                return surfaceView.getHolder().lockCanvas();
            } catch (Throwable t){
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                        "legacy_log_e",
                        "lockCanvas failed: " + t.getLocalizedMessage());
            }
        }
        return null;
    }

    @Override
    public Canvas getCanvas(Rect rect){
        // A null or empty rect returns null rather than falling back to a full lock; for example a
        // 100x0 rect is empty.
        if(surfaceReady && surfaceView!=null && rect!=null && !rect.isEmpty()){
            try{
                return surfaceView.getHolder().lockCanvas(rect);
            } catch (Throwable t){
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                        "legacy_log_e",
                        "lockCanvas(dirtyRect) failed: " + t.getLocalizedMessage());
            }
        }
        return null;
    }


    @Override
    public void postCanvas(Canvas canvas){
        if(surfaceReady && surfaceView!=null && canvas!=null){
            try{
                // The delegate hears of the frame only when posting succeeds.
                surfaceView.getHolder().unlockCanvasAndPost(canvas);
                if(delegate!=null){
                    delegate.onSurfaceFrameSubmitted();
                }
            } catch (Throwable t){
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                        "legacy_log_e",
                        "unlockCanvasAndPost failed: " + t.getLocalizedMessage());
            }
        }
    }

    @Override
    public void init(int w, int h) {
        // Fixes the buffer size independently of the view's layout size.
        surfaceView.getHolder().setFixedSize(w, h);
    }

    @Override
    public void release() {
        // getCanvas and postCanvas also check surfaceView, so they stay inert even if a later
        // surfaceCreated sets the flag again.
        surfaceReady = false;
        surfaceView = null;
        delegate = null;
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public boolean isAvailable() {
        return surfaceReady;
    }
}
