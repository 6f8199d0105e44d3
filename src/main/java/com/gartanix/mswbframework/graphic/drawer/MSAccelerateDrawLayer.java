/*
 * Holds one drawing layer as an ARGB_8888 bitmap with a canvas, and links it to an acceleration
 * backend that the factory picks from the device model. init builds the bitmap and canvas once and
 * starts the backend; calling it again only erases the bitmap. pause, resume, release and
 * clearPreview share one lock and the accelerationPaused flag, so the backend and that flag always
 * change together. setOffSet and resizeLayer keep a single saved translate-and-clip state on the
 * canvas. The preview and erasure methods pass the layer bitmap or the caller's snapshots to
 * whichever backend is current.
 */
package com.gartanix.mswbframework.graphic.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.gartanix.mswbframework.acceleration.NoOpWhiteboardAccelerationBackend;
import com.gartanix.mswbframework.acceleration.WhiteboardAccelerationBackend;
import com.gartanix.mswbframework.acceleration.WhiteboardAccelerationBackendFactory;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

public class MSAccelerateDrawLayer implements MSDrawLayer {
    private static final String TAG = "MSAccelerateDrawLayer";
    public Bitmap bitmap;
    private Canvas canvas;
    public int height;
    private int surfaceViewHeight;
    private int surfaceViewWidth;
    public int width;
    private Matrix matrix = new Matrix();

    public int layerNumber = 0;
    private int drawerX;
    private int drawerY;
    private static Object syncObject = new Object();

    /**
     * Static, so every instance shares it; init sets it to 3 before starting a backend, and start
     * and resume both receive it.
     */
    private static Integer accIndex = 4;
    /**
     * Starts as a no-op backend so that forwarding calls made before init, or after release, still
     * have an object to reach.
     */
    private WhiteboardAccelerationBackend accelerationBackend =
            new NoOpWhiteboardAccelerationBackend();
    /**
     * Guards backend replacement together with accelerationPaused; it is volatile so that reads
     * outside the lock see the latest value.
     */
    private final Object accelerationLifecycleLock = new Object();
    /**
     * Starts true, so resume before init does nothing and clearPreview skips the canvas clear.
     */
    private volatile boolean accelerationPaused = true;

    /**
     * A value of -1 means no save is pushed; otherwise the next offset or resize restores first,
     * so the save depth never goes above one.
     */
    private int saveCount = -1;

    public MSAccelerateDrawLayer(int layerNumber) {
        this.layerNumber = layerNumber;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    public int getHeight() {
        return height;
    }

    public int getLayerNumber() {
        return layerNumber;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        surfaceViewWidth = width;
        surfaceViewHeight = height;
        // On a repeat call the bitmap keeps its first size and the backend is not restarted, even
        // though the size fields take the new values.
        if (bitmap != null && canvas != null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            return;
        }
        accIndex = 3;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);
        // The new canvas has no saved state, so the next offset must not call restore.
        saveCount = -1;
        String model = Build.MODEL;
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_start", "start accelerate layer, model=" + model);
        // The factory, start and the flag change run under the lock, so a concurrent pause or
        // clearPreview never sees a new backend while the flag still reads paused.
        synchronized (accelerationLifecycleLock) {
            accelerationBackend = WhiteboardAccelerationBackendFactory.create(model);
            accelerationBackend.start(canvas, bitmap, width, height, accIndex);
            accelerationPaused = false;
        }
    }

    @Override
    public void release() {
        String model = Build.MODEL;
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_release_start", "release accelerate layer, model=" + model);
        synchronized (accelerationLifecycleLock) {
            // The stopped backend is replaced by a no-op one, so later sync calls never reach it;
            // the isRecycled check lets a second release skip recycling.
            accelerationPaused = true;
            accelerationBackend.stop();
            accelerationBackend = new NoOpWhiteboardAccelerationBackend();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            canvas = null;
        }
    }

    public void pause() {
        String model = Build.MODEL;
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_pause", "pause accelerate layer, model=" + model);
        synchronized (accelerationLifecycleLock) {
            // A repeat pause returns early, so the backend's pause runs only once for each running
            // period.
            if (accelerationPaused) {
                return;
            }
            accelerationPaused = true;
            accelerationBackend.pause();
        }
    }

    public void resume() {
        String model = Build.MODEL;
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_resume", "resume accelerate layer, model=" + model);
        synchronized (accelerationLifecycleLock) {
            // After release the canvas is null, so resume cannot restart anything until init
            // builds a new layer.
            if (accelerationPaused && canvas != null && bitmap != null && !bitmap.isRecycled()) {
                accelerationBackend.resume(canvas, bitmap, width, height, accIndex);
                accelerationPaused = false;
            }
        }
    }

    @Override
    public void resizeLayer(int width, int height) {
        this.surfaceViewWidth = width;
        this.surfaceViewHeight = height;
        // Before init, only the sizes are stored, and init later overwrites them with its own
        // width and height.
        if (canvas == null) {
            return;
        }

        // Example: after setOffSet(10, 20) and resizeLayer(800, 600), restore drops the old
        // transform, then the clip covers bitmap pixels 10 to 810 across and 20 to 620 down.
        if (saveCount != -1) {
            canvas.restore();
        }
        saveCount = canvas.save();
        canvas.translate(drawerX, drawerY);
        canvas.clipRect(new Rect(0, 0, surfaceViewWidth, surfaceViewHeight));
    }


    public void setMatrixMode(Matrix matrix) {

    }


    /**
     * The offset is stored even without a canvas, and a later resizeLayer applies it.
     */
    public void setOffSet(int dx, int dy) {
        drawerX = dx;
        drawerY = dy;
        if (canvas != null) {
            if (saveCount != -1) {
                canvas.restore();
            }
            saveCount = canvas.save();
            canvas.translate(drawerX, drawerY);
            canvas.clipRect(new Rect(0, 0, surfaceViewWidth, surfaceViewHeight));
        }
    }

    /**
     * Sends the whole layer bitmap; the two variants below pass only the dirty rectangle, one
     * merging it and one replacing it.
     */
    public void syncPreview() {
        accelerationBackend.syncFullPreview(bitmap);
    }

    public void syncPreview(RectF dirtyRect) {
        accelerationBackend.syncPreview(bitmap, dirtyRect);
    }

    public void syncReplacingPreview(RectF dirtyRect) {
        accelerationBackend.syncReplacingPreview(bitmap, dirtyRect);
    }

    public boolean prepareAccelerationForDrawing() {
        return accelerationBackend.prepareForDrawing();
    }

    public boolean isAccelerationAvailable() {
        return accelerationBackend.isAvailable();
    }

    public boolean supportsReplacingErasurePreview() {
        return accelerationBackend.supportsReplacingErasurePreview();
    }

    public boolean requiresCompositedTransientPreview() {
        return accelerationBackend.requiresCompositedTransientPreview();
    }

    /**
     * The backend gets a base snapshot and a frame snapshot, plus the content region and the
     * eraser footprint to redraw in eraserColor.
     */
    public void syncReplacingErasurePreview(Bitmap baseSnapshot,
                                            Bitmap frameSnapshot,
                                            RectF contentDirtyRect,
                                            RectF eraserFootprintRect,
                                            int eraserColor) {
        accelerationBackend.syncReplacingErasurePreview(baseSnapshot, frameSnapshot,
                contentDirtyRect, eraserFootprintRect, eraserColor);
    }

    public void finishReplacingErasurePreview(Bitmap baseSnapshot,
                                              Bitmap frameSnapshot,
                                              RectF contentDirtyRect) {
        accelerationBackend.finishReplacingErasurePreview(
                baseSnapshot, frameSnapshot, contentDirtyRect);
    }

    public boolean clearPreview() {
        synchronized (accelerationLifecycleLock) {
            if (!accelerationPaused && canvas != null) {
                // CLEAR sets pixels to zero only inside the current clip, which is the translated
                // surface rectangle, not the whole bitmap.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } else {
                MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "accelerate_clear_canvas_skip",
                        "skip Canvas clear because acceleration is paused");
            }
            // The backend's preview is cleared even while paused, and the caller gets the
            // backend's answer on whether a normal-surface resync is needed.
            accelerationBackend.clearPreview();
            return accelerationBackend.consumeNormalSurfaceResyncAfterClear();
        }
    }
}
