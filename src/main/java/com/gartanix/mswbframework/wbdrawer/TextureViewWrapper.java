/*
 * Adapts a TextureView to the DrawingSurface contract. The wrapper is the view's texture listener
 * and also watches global layout; both paths report a size to the delegate only when it differs
 * from the last one reported, through the shared lastWidth and lastHeight. Canvases are always
 * full-surface, and failures during setup, lock or post are logged rather than thrown.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

class TextureViewWrapper implements DrawingSurface, TextureView.SurfaceTextureListener {
    private TextureView textureView;
    /**
     * True between texture availability and destruction or release; gates getCanvas and
     * postCanvas.
     */
    private boolean surfaceReady = false;


    private String TAG = "TextureViewWrapper";

    private DrawingSurfaceCallback delegate = null;

    public TextureViewWrapper(TextureView textureView, DrawingSurfaceCallback delegate){
        this.textureView = textureView;
        this.delegate = delegate;
        try{
            textureView.setSurfaceTextureListener(this);
            // Non-opaque so that pixels left transparent show whatever lies behind the view.
            this.textureView.setOpaque(false);
            // The size fields are declared below but are still initialized to -1 before this body
            // runs, so the first layout always reports a size.
            layoutListener =  new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int newWidth = textureView.getWidth();
                    int newHeight = textureView.getHeight();
                    if(newWidth!=lastWidth || newHeight!=lastHeight){
                        lastWidth = newWidth;
                        lastHeight = newHeight;
                        if(delegate!=null){
                            delegate.onSurfaceSizeChanged(newWidth, newHeight);
                        }
                    }
                }
            };
            this.textureView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e){
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                    "legacy_log_e",
                    "TextureView init failed: " + e.getLocalizedMessage());
        }
    }

    /**
     * -1 means nothing reported yet. Example: a layout at 800x600 reports (800,600); a later
     * texture callback with 800x600 then skips the resize and only signals creation.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceReady = true;
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG,
                "legacy_log_i",
                "onSurfaceTextureAvailable w -> " + width + " h -> " + height);
        if(delegate!=null){
            delegate.onSurfaceCreated();
            // Creation is signalled before size, and size only when it differs from what the
            // layout listener already sent.
            if(width!=lastWidth || height!=lastHeight){
                lastWidth = width;
                lastHeight = height;
                if(delegate!=null)
                    delegate.onSurfaceSizeChanged(width, height);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG,
                "legacy_log_i",
                "onSurfaceTextureSizeChanged w -> " + width + " h -> " + height);
        if(width!=lastWidth || height!=lastHeight){
            lastWidth = width;
            lastHeight = height;
            if(delegate!=null)
                delegate.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceReady = false;
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG,
                "legacy_log_i",
                "onSurfaceTextureDestroyed");
        if(delegate!=null){
            delegate.onSurfaceDestroyed();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Fires when the texture receives new content; this is a separate signal from the
        // submitted one sent by postCanvas.
        if(delegate!=null)
            delegate.onSurfaceFramePresented();
    }

    @Override
    public Canvas getCanvas() {
        if(surfaceReady && textureView!=null){
            try{
                return textureView.lockCanvas();
            } catch (Throwable t){
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG,
                        "legacy_log_e",
                        "lockCanvas failed: " + t.getLocalizedMessage());
            }
        }
        return null;
    }

    @Override
    public Canvas getCanvas(Rect rect) {
        // The rect is ignored and the whole surface is locked, so unlike SurfaceViewWrapper a null
        // or empty rect still yields a canvas.
        return getCanvas();
    }

    @Override
    public void postCanvas(Canvas canvas) {
        if(surfaceReady && textureView!=null && canvas!=null){
            try{
                textureView.unlockCanvasAndPost(canvas);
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
        // Sizes the view through its layout params, not a buffer size, and does nothing when the
        // view has no params yet; the new layout then reaches the delegate through the layout
        // listener.
        ViewGroup.LayoutParams p = textureView.getLayoutParams();
        if(p!=null){
            p.width = w;
            p.height = h;
            textureView.setLayoutParams(p);
        }
    }

    @Override
    public void release() {
        surfaceReady = false;
        if(textureView!=null){
            try{
                // Detaches both listeners so the view stops calling into this wrapper; errors here
                // are swallowed.
                textureView.setSurfaceTextureListener(null);
                textureView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } catch (Throwable t){}
            // Sizes return to -1 and the view is dropped, so later getCanvas and getView return
            // null.
            lastWidth = -1;
            lastHeight = -1;
            textureView = null;
        }
        delegate = null;
    }

    @Override
    public View getView() {
        return textureView;
    }

    @Override
    public boolean isAvailable() {
        return surfaceReady;
    }
}
