/*
 * Draws laser-trace frames onto the accelerated drawing layer through a private offscreen bitmap.
 * isDealWithMessage accepts a message only when acceleration can be prepared and, if the layer
 * needs a composited preview, only when a cached background exists. doingWithMessage takes the
 * trace's dirty rect for the frame time and sizes the offscreen buffer to the layer bitmap. It
 * then rebuilds or clears that rect in the buffer, draws the trace, copies only the dirty rect
 * onto the layer canvas and syncs the preview. The buffer is reused across messages until
 * releaseResources frees it.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSLaserTrace;
import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawLaserTraceMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

public class MSActionAccelerateLaserTraceDrawer extends MSActionDrawer {
    private static final String TAG = "MSActionAccelLaser";

    private final MSSurfaceViewAccelerateDrawer accelerateDrawer;
    /**
     * Offscreen frame buffer with the same size as the layer bitmap; it is null before the first
     * frame and after a release.
     */
    private Bitmap laserFrameBitmap;
    /**
     * Canvas over laserFrameBitmap; it is always set and cleared together with the bitmap.
     */
    private Canvas laserFrameCanvas;

    public MSActionAccelerateLaserTraceDrawer(MSSurfaceViewAccelerateDrawer accelerateDrawer) {
    	super(accelerateDrawer);

        this.accelerateDrawer = accelerateDrawer;

        addActionKeys(MSWBDrawerMessageType.LASERTRACE_START);
        addActionKeys(MSWBDrawerMessageType.LASERTRACE_DRAWING);
        addActionKeys(MSWBDrawerMessageType.LASERTRACE_END);
    }

    @Override
    public boolean isAccelerateDrawer() {
        return true;
    }

    @Override
    public boolean isDealWithMessage(MSWBDrawerMessage msg) {
        boolean result = super.isDealWithMessage(msg);
        if (!result) {
            return false;
        }

        // If acceleration cannot be prepared, the message is refused before any layer is examined.
        if (!this.accelerateDrawer.prepareAccelerationForDrawing()) {
            return false;
        }

        MSAccelerateDrawLayer accelerateLayer = this.accelerateDrawer.getCurrentAccelerateLayer();
        // A null layer is accepted here because doingWithMessage returns early on it. A layer
        // needing a composited preview is accepted only if a cached background exists to restore
        // from.
        return accelerateLayer == null
                || !accelerateLayer.requiresCompositedTransientPreview()
                || hasCachedBackground();
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        MSActionDrawerManager manager = MSActionDrawerManager.getInstance();
        // The timer is reset on every laser message; only end messages start it again below.
        manager.resetTimer();

        MSAccelerateDrawLayer accelerateLayer = this.accelerateDrawer.getCurrentAccelerateLayer();
        // For an end message on a composited-preview layer, the timer start sits in the finally
        // block. It therefore runs even when the early returns below skip drawing, for example
        // when the final dirty rect is null.
        boolean huanglongLaserEnd = msg.getType() == MSWBDrawerMessageType.LASERTRACE_END
                && accelerateLayer != null
                && accelerateLayer.requiresCompositedTransientPreview();
        if (huanglongLaserEnd) {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG,
                    "huanglong_laser_end_received",
                    "received huanglong laser end; cleanup will be scheduled even when final dirty frame is empty");
        }

        try {
            MSWBDrawLaserTraceMsg laserTrace = (MSWBDrawLaserTraceMsg) msg;
            MSLaserTrace trace = laserTrace.getLaserTrace();

            // A null dirty rect means nothing to redraw at this frame time. Returning here also
            // skips the ordinary end-message timer start.
            RectF dirtyRect = trace.prepareDirtyRect(laserTrace.getFrameTime());
            if (dirtyRect == null) {
                return;
            }

            if (accelerateLayer == null || accelerateLayer.getCanvas() == null) {
                return;
            }

            if (!ensureLaserFrameBuffer(accelerateLayer)) {
                return;
            }

            boolean compositedPreview = accelerateLayer.requiresCompositedTransientPreview();
            renderLaserToFrameBuffer(trace, laserTrace.getPage(), dirtyRect, laserTrace.getFrameTime(), compositedPreview);
            presentLaserFrame(accelerateLayer.getCanvas(), dirtyRect);
            // Composited layers sync the preview over existing content; other layers use the
            // replacing sync.
            if (compositedPreview) {
                accelerateLayer.syncPreview(dirtyRect);
            } else {
                accelerateLayer.syncReplacingPreview(dirtyRect);
            }

            // The composited end case is excluded because the finally block starts the timer, so
            // the timer is started once per end message.
            if (msg.getType() == MSWBDrawerMessageType.LASERTRACE_END && !huanglongLaserEnd) {
                manager.startTimer(this.accelerateDrawer);
            }
        } finally {
            if (huanglongLaserEnd) {
                manager.startTimer(this.accelerateDrawer);
                MSWBLogger.i(MSWBLogType.WB_RENDER, TAG,
                        "huanglong_laser_cleanup_scheduled",
                        "scheduled huanglong laser framebuffer cleanup");
            }
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        releaseLaserFrameBuffer();
    }

    private boolean ensureLaserFrameBuffer(MSAccelerateDrawLayer accelerateLayer) {
        Bitmap layerBitmap = accelerateLayer.getBitmap();
        if (layerBitmap == null) {
            return false;
        }

        int width = layerBitmap.getWidth();
        int height = layerBitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }

        // Example: a 1280x720 buffer with a 1920x1080 layer fails the size check, so the old
        // buffer is recycled and a transparent 1920x1080 buffer is allocated.
        if (this.laserFrameBitmap == null
                || this.laserFrameBitmap.isRecycled()
                || this.laserFrameBitmap.getWidth() != width
                || this.laserFrameBitmap.getHeight() != height
                || this.laserFrameCanvas == null) {
            releaseLaserFrameBuffer();
            this.laserFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Erased to transparent so areas that were never drawn copy through as empty pixels.
            this.laserFrameBitmap.eraseColor(Color.TRANSPARENT);
            this.laserFrameCanvas = new Canvas(this.laserFrameBitmap);
        }
        return true;
    }

    private void renderLaserToFrameBuffer(MSLaserTrace laserTrace, MSPage page, RectF dirtyRect, long frameTime,
                                          boolean compositedPreview) {
        if (this.laserFrameCanvas == null) {
            return;
        }

        // The composited path repaints the background under the dirty rect from the cached layer
        // and overlay graphics. The other path clears the rect so the previous laser pixels
        // vanish.
        if (compositedPreview) {
            restoreCachedContent(page, dirtyRect);
        } else {
            laserTrace.clearCanvasRegion(this.laserFrameCanvas, dirtyRect);
        }
        // The trace is drawn after any clip has been restored, so it is not clipped to dirtyRect
        // here; presentLaserFrame copies only the dirty rect.
        laserTrace.draw(this.laserFrameCanvas, frameTime);
    }

    /**
     * True only when the cached layer and its bitmap exist and the bitmap has not been recycled.
     */
    private boolean hasCachedBackground() {
        return this.accelerateDrawer.getCachedLayer() != null
                && this.accelerateDrawer.getCachedLayer().getBitmap() != null
                && !this.accelerateDrawer.getCachedLayer().getBitmap().isRecycled();
    }

    private void restoreCachedContent(MSPage page, RectF dirtyRect) {
        if (this.laserFrameCanvas == null || !hasCachedBackground()) {
            return;
        }

        // Clipping limits the restore to dirtyRect. restoreToCount removes the clip before the
        // trace is drawn.
        int saveCount = this.laserFrameCanvas.save();
        this.laserFrameCanvas.clipRect(dirtyRect);
        this.laserFrameCanvas.drawBitmap(this.accelerateDrawer.getCachedLayer().getBitmap(), 0, 0, this.backgroundPaint);
        if (page != null) {
            // The second-layer and name-label-layer graphics are redrawn above the cached bitmap
            // inside the clip.
            drawIntersectingGraphics(this.laserFrameCanvas, page.getGraphicManager().getSecondLayerGraphics(), dirtyRect);
            drawIntersectingGraphics(this.laserFrameCanvas, page.getGraphicManager().getNameLabelLayerGraphics(), dirtyRect);
        }
        this.laserFrameCanvas.restoreToCount(saveCount);
    }

    /**
     * Skips unavailable graphics and graphics without bounds, and draws only those whose bound
     * crosses dirtyRect. The canvas clip still limits the pixels; an empty list draws nothing.
     */
    private void drawIntersectingGraphics(Canvas canvas, List<MSGraphic> graphics, RectF dirtyRect) {
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic graphic = graphics.get(i);
            RectF graphicBound = graphic.getBound();
            if (!graphic.isAvailable() || graphicBound == null) {
                continue;
            }

            if (MathUtils.isRectCross(dirtyRect, graphicBound)) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * Copies the buffer onto the layer canvas at the origin, clipped to dirtyRect. It does nothing
     * without a canvas or a buffer.
     */
    private void presentLaserFrame(Canvas accelerateCanvas, RectF dirtyRect) {
        if (accelerateCanvas == null || this.laserFrameBitmap == null) {
            return;
        }

        int saveCount = accelerateCanvas.save();
        accelerateCanvas.clipRect(dirtyRect);
        accelerateCanvas.drawBitmap(this.laserFrameBitmap, 0, 0, this.backgroundPaint);
        accelerateCanvas.restoreToCount(saveCount);
    }

    /**
     * The canvas is dropped first, and the isRecycled check avoids recycling twice. Nulling both
     * fields makes ensureLaserFrameBuffer allocate a fresh buffer.
     */
    private void releaseLaserFrameBuffer() {
        this.laserFrameCanvas = null;
        if (this.laserFrameBitmap != null && !this.laserFrameBitmap.isRecycled()) {
            this.laserFrameBitmap.recycle();
        }
        this.laserFrameBitmap = null;
    }
}
