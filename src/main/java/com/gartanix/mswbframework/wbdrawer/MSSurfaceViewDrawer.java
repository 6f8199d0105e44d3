package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.gesture.MSGestureDispatcher;
import com.gartanix.mswbframework.gesture.MSGestureSelect;
import com.gartanix.mswbframework.graphic.MSAutoChangeGraphicFrameInterface;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.drawer.MSSimpleDrawLayer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionClearAllDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionCopyDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDeleteDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawArrowLineDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawCapsuleRectDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawCircleDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawEquilateralHexagonDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawEquilateralTriangleDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawLineDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawParallelogramDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawPentagonDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawPicDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawRectDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawRhombusDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawTextDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawTraceBefroeRecgDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionLaserTraceDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionModifyGraphicDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionRectErasureDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionSelectDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionShapeRecognizerDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionTextRecognizeDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionTraceDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionTraceWithRecognizeDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionTransformGraphicDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionTranslateAllDrawer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A drawer that renders the whiteboard pages onto a SurfaceView or TextureView.
 */
public class MSSurfaceViewDrawer extends MSAbstraceSurfaceViewDrawer {
    private static final String TAG = "MSSurfaceViewDrawer+robin";
    private static final boolean HUANGLONG_PACED_CONVERGENCE_TEST = false;
    /**
     * Message payload that marks a resync request as the startup prime; onDoingMessage compares
     * the message data to it with equals, and a match selects 4 frames spaced 20 ms apart instead
     * of the plain resync.
     */
    private static final String HUANGLONG_STARTUP_BUFFER_PRIME = "huanglong_startup_buffer_prime";
    /**
     * Frame count for the startup prime; requestHuanglongStartupSurfaceBufferPrime also returns it
     * to the caller.
     */
    private static final int HUANGLONG_STARTUP_BUFFER_PRIME_FRAME_COUNT = 4;
    private static final int HUANGLONG_PACED_BUFFER_PRIME_FRAME_COUNT = 12;
    private static final long HUANGLONG_STARTUP_BUFFER_PRIME_INTERVAL_MS = 20L;
    private static final long HUANGLONG_PACED_BUFFER_PRIME_INTERVAL_MS = 100L;
    /**
     * Frame count for a plain resync request, which runs with a 0 ms interval, so its three posts
     * go back to back.
     */
    private static final int SURFACE_BUFFER_RESYNC_FRAME_COUNT = 3;
    /**
     * Paint used for every bitmap copy between layers and onto the surface; each constructor
     * creates a new one.
     */
    protected Paint drawPaint;
    protected boolean isTransparent = false;
    /**
     * Raised once per finished HUANGLONG_STARTUP_PAGE_REBUILD attempt, whether it worked or not. The successful
     * counter below is then set to that same value only when the attempt worked.
     */
    private final AtomicLong huanglongStartupPageRebuildCompletedCount = new AtomicLong(0L);
    /**
     * Holds the completed-count value of the latest rebuild that worked, so a caller with a target
     * from requestHuanglongStartupPageRebuild can compare against it to tell success from a
     * finished failure.
     */
    private final AtomicLong huanglongStartupPageRebuildSuccessfulCount = new AtomicLong(0L);
    /**
     * Becomes true once the selected page has gone through unload, setDrawer and reload; it is
     * reset on failure or when the experiment is disabled, so normalization can run again.
     */
    private final AtomicBoolean huanglongStartupPageLifecycleNormalized = new AtomicBoolean(false);
    /**
     * Volatile so a value written by a setter is seen when the startup rebuild message is later
     * handled.
     */
    private volatile boolean huanglongStartupPageLifecycleNormalizationExperimentEnabled;
    /**
     * When true, a startup rebuild goes through doingWithPageChange instead of lifecycle
     * normalization followed by doingOnFistDraw.
     */
    private volatile boolean huanglongStartupExactPageChangeRenderExperimentEnabled;

    /**
     * Debug output goes to the WB_RENDER log type under this class's TAG, with the scene string as
     * a sub-key.
     */
    private void logRenderDebug(String scene, String message) {
        MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, scene, message);
    }

    /**
     * Warnings pass a null throwable through to the logger.
     */
    private void logRenderWarn(String scene, String message) {
        MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, scene, message, null);
    }

    /**
     * Errors go to WB_ERROR rather than WB_RENDER, so render failures and render traces land in
     * separate log types.
     */
    private void logRenderError(String scene, String message) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, scene, message, null, null);
    }

    private void logRenderError(String scene, String message, Throwable throwable) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, scene, message, throwable, null);
    }

    /**
     * Paints the selected page's background and then each graphic straight onto one locked surface
     * canvas and posts it once, without touching any off-screen layer. onStart calls it. If no
     * canvas can be locked it returns without seeding dirty rects.
     */
    private void doingOnEnterDraw() {
        Canvas canvas = lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        //step 0 :draw background
        MSPageBgDrawable bg = whiteboard.getPageManager().getSelectedPage().getBackground();
        if (bg != null) {
            bg.draw(canvas);
        }
        //step 1:draw all the graphics in canvas
        List<MSGraphic> graphics = whiteboard.getPageManager().getSelectedPage()
                .getGraphicManager().getGraphics();
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);
            g.draw(canvas);
        }
        postCanvas(canvas);
        logRenderDebug("render_trace","doingOnEnterDraw 执行了");
        // Seeds full dirty rects after the post, as the other full-redraw paths in this class do.
        seedFullDirtyRects();
    }

    /**
     * 清空画布：连续提交三次透明帧，清除 surface 的各个缓冲区
     */
    public void clearCanvasCache() {
        // Returns before touching the surface when the whiteboard, page manager or selected page
        // is missing, even though the clear itself reads none of them.
        if (whiteboard == null) {
            logRenderError("render_error", "whiteboard对象为空");
            return;
        }
        if (whiteboard.getPageManager() == null) {
            logRenderError("render_error", "getPageManager为空");
            return;
        }
        if (whiteboard.getPageManager().getSelectedPage() == null) {
            logRenderError("render_error", "getSelectedPage为空");
            return;
        }

        try {
            Canvas canvas = lockCanvasForFullRedraw();
            if (canvas == null) {
                logRenderError("render_error", "doingOnFistDraw 锁住canvas就报错了");
                return;
            }
            // Color 0 with Mode.CLEAR sets every pixel to transparent whatever was there before.
            // If a lock returns null after the first post, the method returns without seeding
            // dirty rects.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            postCanvas(canvas);

            canvas = lockCanvasForFullRedraw();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            postCanvas(canvas);

            canvas = lockCanvasForFullRedraw();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            postCanvas(canvas);
            logRenderDebug("render_trace","clearCanvasCache 执行了");
            seedFullDirtyRects();
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            logRenderError("render_exception", "clearCanvasCache draw exception", e);
            seedFullDirtyRects();
        }
    }

    /**
     * Rebuilds backgroundDrawLayer and cachedLayer from the selected page's background only,
     * leaving drawedLayer empty, and then posts cachedLayer. The RESIZE_LAYER handler runs it
     * right after the layers are resized, so no graphics appear until a later full redraw.
     */
    private void doingOnBgDraw() {
        if (whiteboard == null) {
            logRenderError("render_error", "whiteboard对象为空");
            return;
        }

        if (whiteboard.getPageManager() == null) {
            logRenderError("render_error", "getPageManager为空");
            return;
        }

        if (whiteboard.getPageManager().getSelectedPage() == null) {
            logRenderError("render_error", "getSelectedPage为空");
            return;
        }

        //clear the caches which should be empty
        drawedLayer.getBitmap().eraseColor(0x00000000);
        cachedLayer.getBitmap().eraseColor(0x00000000);
        backgroundDrawLayer.getBitmap().eraseColor(0x00000000);

        //step 0 :draw background
        MSPageBgDrawable bg = whiteboard.getPageManager().getSelectedPage().getBackground();
        if (bg != null && backgroundDrawLayer.getCanvas() != null) {
            bg.draw(backgroundDrawLayer.getCanvas());
        }
        // cachedLayer receives the background first, so anything drawn into it later is composed
        // over that background.
        cachedLayer.getCanvas().drawBitmap(backgroundDrawLayer.getBitmap(), 0, 0, drawPaint);
        if (whiteboard == null || whiteboard.getPageManager() == null ||
                whiteboard.getPageManager().getSelectedPage() == null || whiteboard.getPageManager().getSelectedPage().getGraphicManager() == null) {
            logRenderError("render_error", "doingOnBgDraw 尝试绘制 有组件为Null");
            return;
        }
        try {
            Canvas canvas = lockCanvasForFullRedraw();
            if (canvas == null) {
                logRenderError("render_error", "doingOnBgDraw 锁住canvas就报错了");
                return;
            }

            // TextureView sequence: clear and post the cache twice, then lock a third canvas and
            // clear it. The shared drawBitmap and postCanvas below complete that third frame, so a
            // TextureView gets three cleared copies of the cache.
            if (getSurfaceView() instanceof TextureView) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas);

                Canvas textureCanvas = lockCanvasForFullRedraw();
                if (textureCanvas == null) {
                    return;
                }
                // 再次提交，刷新其余缓冲区
                textureCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                textureCanvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(textureCanvas);

                canvas = lockCanvasForFullRedraw();
                if (canvas == null) {
                    return;
                }
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }

            // On a SurfaceView this copy runs without a clear, and it is the first of three posts
            // of the same cache.
            canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
            postCanvas(canvas);

            // SurfaceView only: two more posts of the cache, so three consecutive frames carry the
            // same content.
            if (getSurfaceView() instanceof SurfaceView) {
                Canvas canvas2 = lockCanvasForFullRedraw();
                if (canvas2 == null) {
                    return;
                }
                canvas2.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas2);
                Canvas canvas3 = lockCanvasForFullRedraw();
                if (canvas3 == null) {
                    return;
                }
                canvas3.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas3);
            }
            logRenderDebug("render_trace","doingOnBgDraw 执行了");
            seedFullDirtyRects();
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            logRenderError("render_exception", "doingOnBgDraw draw exception", e);
            seedFullDirtyRects();
        }
    }

    /**
     * Reposts cachedLayer frameCount times to a SurfaceView, sleeping frameIntervalMs between
     * posts but not after the last one. For example, the startup prime passes 4 and 20, giving
     * four posts with three 20 ms sleeps, about 60 ms of waiting; a plain resync passes 3 and 0,
     * giving three posts with no sleep. On a TextureView, or with no cached layer, it returns
     * without seeding dirty rects.
     */
    private void resyncSurfaceBuffersFromCache(int frameCount, long frameIntervalMs) {
        if (!(getSurfaceView() instanceof SurfaceView) || cachedLayer == null) {
            return;
        }
        Bitmap cache = cachedLayer.getBitmap();
        if (cache == null || cache.isRecycled()) {
            logRenderError("huanglong_surface_resync_skip", "cached bitmap unavailable for huanglong surface resync");
            return;
        }
        int submittedFrames = 0;
        try {
            // A null canvas ends the loop early, and submittedFrames then records in the log how
            // many posts actually happened.
            for (int i = 0; i < frameCount; i++) {
                Canvas canvas = lockCanvasForFullRedraw();
                if (canvas == null) {
                    break;
                }
                canvas.drawBitmap(cache, 0, 0, drawPaint);
                postCanvas(canvas);
                submittedFrames++;
                // The i + 1 < frameCount test skips the sleep after the final post; a zero
                // interval skips every sleep.
                if (frameIntervalMs > 0 && i + 1 < frameCount) {
                    try {
                        Thread.sleep(frameIntervalMs);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so code further up this thread can still see
                        // it, then stops posting.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            logRenderError("huanglong_surface_resync_fail", "huanglong surface buffer resync failed", e);
        } finally {
            // Dirty rects are seeded whether the loop finished, broke early or threw.
            seedFullDirtyRects();
        }
        logRenderDebug("huanglong_surface_resync",
                "resynced normal surface buffers from cached layer, submittedFrames=" + submittedFrames
                        + ", requestedFrames=" + frameCount + ", seededFullDirtyConvergence=" + true);
    }

    /**
     * Queues a plain resync. Its data is null, so onDoingMessage chooses 3 frames with no sleep.
     */
    public void requestHuanglongSurfaceBufferResync() {
        requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.HUANGLONG_SURFACE_BUFFER_RESYNC, null));
    }

    /**
     * Queues the startup prime and returns its frame count of 4 right away. The posts happen
     * later, when the message is handled.
     */
    public int requestHuanglongStartupSurfaceBufferPrime() {
        requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.HUANGLONG_SURFACE_BUFFER_RESYNC,
                HUANGLONG_STARTUP_BUFFER_PRIME));
        return HUANGLONG_STARTUP_BUFFER_PRIME_FRAME_COUNT;
    }

    public long getHuanglongStartupPageRebuildCompletedCount() {
        return huanglongStartupPageRebuildCompletedCount.get();
    }

    public long getHuanglongStartupPageRebuildSuccessfulCount() {
        return huanglongStartupPageRebuildSuccessfulCount.get();
    }

    /**
     * Reads the completed count before queuing and returns that value plus one. For example, with
     * 2 finished attempts it returns 3, and the caller can treat its rebuild as done when the
     * completed count reaches 3 and as successful when the successful count equals 3. If other
     * rebuild requests are already queued, the count reaches 3 on an earlier attempt.
     */
    public long requestHuanglongStartupPageRebuild() {
        long targetCount = huanglongStartupPageRebuildCompletedCount.get() + 1L;
        requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.HUANGLONG_STARTUP_PAGE_REBUILD, null));
        return targetCount;
    }

    /**
     * Disabling also resets the normalized flag, so re-enabling later makes the next startup
     * rebuild normalize the page again.
     */
    public void setHuanglongStartupPageLifecycleNormalizationExperimentEnabled(boolean enabled) {
        huanglongStartupPageLifecycleNormalizationExperimentEnabled = enabled;
        if (!enabled) {
            huanglongStartupPageLifecycleNormalized.set(false);
        } else {
            logRenderDebug("huanglong_startup_page_lifecycle_experiment_enabled",
                    "selected page lifecycle normalization will run once before startup rebuild");
        }
    }

    /**
     * Only the flag is stored; the next HUANGLONG_STARTUP_PAGE_REBUILD message reads it to pick
     * its path.
     */
    public void setHuanglongStartupExactPageChangeRenderExperimentEnabled(boolean enabled) {
        huanglongStartupExactPageChangeRenderExperimentEnabled = enabled;
        if (enabled) {
            logRenderDebug("huanglong_startup_exact_page_change_render_enabled",
                    "startup will rebuild selected page through the FPAGE_CHANGE render path");
        }
    }

    public boolean isHuanglongStartupExactPageChangeRenderExperimentEnabled() {
        return huanglongStartupExactPageChangeRenderExperimentEnabled;
    }

    /**
     * Reuses the FPAGE_CHANGE handler with old set to null and new set to the selected page, after
     * first unloading that page here. doingWithPageChange then calls setDrawer and reload and
     * rebuilds every layer. Returns false when no page is selected, when doingWithPageChange
     * cannot lock a canvas, or on any Throwable, which is logged.
     */
    private boolean rebuildHuanglongStartupSelectedPageUsingPageChangeRenderPath() {
        if (whiteboard == null || whiteboard.getPageManager() == null
                || whiteboard.getPageManager().getSelectedPage() == null) {
            logRenderWarn("huanglong_startup_exact_page_change_render_skip",
                    "selected page unavailable; startup rebuild will retry");
            return false;
        }
        MSPage selectedPage = whiteboard.getPageManager().getSelectedPage();
        try {
            logHuanglongPageTransitionState("before_startup_exact_page_change_render",
                    selectedPage, selectedPage);
            // The unload is done here because doingWithPageChange unloads only an old page that
            // differs from the new one; with old set to null it would reload the page without
            // unloading it first.
            selectedPage.unload();
            // The keys must be exactly "old" and "new", because doingWithPageChange reads those
            // keys. Because of generic erasure, it can cast this Object-keyed map to its
            // String-keyed type.
            HashMap<Object, Object> map = new HashMap<>();
            map.put("old", null);
            map.put("new", selectedPage);
            boolean rebuilt = doingWithPageChange(new MSWBPageMsg(MSWBDrawerMessageType.FPAGE_CHANGE, map));
            logHuanglongPageTransitionState("after_startup_exact_page_change_render",
                    selectedPage, selectedPage);
            if (rebuilt) {
                logRenderDebug("huanglong_startup_exact_page_change_render_completed",
                        "selected page rebuilt with one full baseline submission; page index unchanged");
            }
            return rebuilt;
        } catch (Throwable throwable) {
            logRenderError("huanglong_startup_exact_page_change_render_fail",
                    "selected page FPAGE_CHANGE render path failed", throwable);
            return false;
        }
    }

    /**
     * Runs unload, setDrawer(this) and reload on the selected page once for each time the
     * experiment is enabled. Returns true at once when the experiment is off or the work is
     * already done, so the default rebuild goes straight on to doingOnFistDraw. Returns false when
     * no page is selected or on any Throwable, and a failure also resets the flag so the next
     * rebuild tries again.
     */
    private boolean normalizeHuanglongStartupSelectedPageLifecycleIfNeeded() {
        if (!huanglongStartupPageLifecycleNormalizationExperimentEnabled
                || huanglongStartupPageLifecycleNormalized.get()) {
            return true;
        }
        if (whiteboard == null || whiteboard.getPageManager() == null
                || whiteboard.getPageManager().getSelectedPage() == null) {
            logRenderWarn("huanglong_startup_page_lifecycle_skip",
                    "selected page unavailable; startup rebuild will retry");
            return false;
        }

        MSPage selectedPage = whiteboard.getPageManager().getSelectedPage();
        try {
            logHuanglongPageTransitionState("before_startup_page_lifecycle_normalization",
                    selectedPage, selectedPage);
            selectedPage.unload();
            selectedPage.setDrawer(this);
            selectedPage.reload();
            // Dirty rects are cleared before the flag is set; the doingOnFistDraw that follows in
            // the default rebuild seeds full dirty rects itself after posting.
            clearDirtyRects();
            huanglongStartupPageLifecycleNormalized.set(true);
            logHuanglongPageTransitionState("after_startup_page_lifecycle_normalization",
                    selectedPage, selectedPage);
            logRenderDebug("huanglong_startup_page_lifecycle_normalized",
                    "selected page unload/setDrawer/reload completed without changing page index");
            return true;
        } catch (Throwable throwable) {
            huanglongStartupPageLifecycleNormalized.set(false);
            logRenderError("huanglong_startup_page_lifecycle_fail",
                    "selected page lifecycle normalization failed", throwable);
            return false;
        }
    }

    /**
     * Rebuilds the selected page into all three layers and posts it to the surface, returning true
     * only when the whole post sequence completed. Before drawing it checks the whiteboard, page
     * manager, page, all three layers and their bitmaps, including recycled bitmaps. The startup
     * rebuild, ENTER_DRAW, UPDATE_CANVAS_SIZE and UPDATE_GRAPHICS_FRAME all redraw through it.
     */
    public boolean doingOnFistDraw() {
        if (whiteboard == null) {
            logRenderError("render_error", "whiteboard对象为空");
            return false;
        }

        if (whiteboard.getPageManager() == null) {
            logRenderError("render_error", "getPageManager为空");
            return false;
        }

        if (whiteboard.getPageManager().getSelectedPage() == null) {
            logRenderError("render_error", "getSelectedPage为空");
            return false;
        }

        if (drawedLayer == null || cachedLayer == null || backgroundDrawLayer == null) {
            logRenderError("render_error", "doingOnFistDraw draw layers are null");
            return false;
        }

        // The bitmaps are read once into locals, so the recycled checks and all later copies use
        // the same objects.
        Bitmap drawedLayerBitmap = drawedLayer.getBitmap();
        Bitmap cachedLayerBitmap = cachedLayer.getBitmap();
        Bitmap backgroundLayerBitmap = backgroundDrawLayer.getBitmap();
        if (drawedLayerBitmap == null || cachedLayerBitmap == null || backgroundLayerBitmap == null) {
            logRenderError("render_error", "doingOnFistDraw bitmap is null");
            return false;
        }
        if (drawedLayerBitmap.isRecycled() || cachedLayerBitmap.isRecycled() || backgroundLayerBitmap.isRecycled()) {
            logRenderError("render_error", "doingOnFistDraw bitmap recycled");
            return false;
        }

        //clear the caches which should be empty
        drawedLayerBitmap.eraseColor(0x00000000);
        cachedLayerBitmap.eraseColor(0x00000000);
        backgroundLayerBitmap.eraseColor(0x00000000);

        //step 0 :draw background
        MSPageBgDrawable bg = whiteboard.getPageManager().getSelectedPage().getBackground();
        if (bg != null && backgroundDrawLayer.getCanvas() != null) {
            bg.draw(backgroundDrawLayer.getCanvas());
        }

        cachedLayer.getCanvas().drawBitmap(backgroundLayerBitmap, 0, 0, drawPaint);

        //step 1:draw all the graphics in canvas
        if (whiteboard == null || whiteboard.getPageManager() == null ||
                whiteboard.getPageManager().getSelectedPage() == null || whiteboard.getPageManager().getSelectedPage().getGraphicManager() == null) {
            logRenderError("render_error", "doingOnFistDraw 尝试绘制 有组件为Null");
            return false;
        }

        List<MSGraphic> graphics = whiteboard.getPageManager().getSelectedPage()
                .getGraphicManager().getGraphics();
        // Each graphic is drawn into both drawedLayer and cachedLayer. Unlike doingWithPageChange
        // and doingWithRedraw, this loop applies no isAvailable filter.
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);
            //draw to each layer canvas
            g.draw(drawedLayer.getCanvas());
            g.draw(cachedLayer.getCanvas());
        }
        try {
            // A cached bitmap recycled while the graphics were being drawn is caught here, before
            // any frame is posted.
            if (cachedLayerBitmap.isRecycled()) {
                logRenderError("render_error", "doingOnFistDraw cached bitmap recycled before lock");
                return false;
            }

            Canvas canvas = lockCanvasForFullRedraw();
            if (canvas == null) {
                logRenderError("render_error", "doingOnFistDraw 锁住canvas就报错了");
                return false;
            }

            // Same three-frame sequence as doingOnBgDraw: each TextureView frame is cleared before
            // the cache is copied, and each SurfaceView frame is not.
            if (getSurfaceView() instanceof TextureView) {
                canvas.drawColor(0,PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(cachedLayerBitmap, 0, 0, drawPaint);
                postCanvas(canvas);

                Canvas textureCanvas = lockCanvasForFullRedraw();
                if (textureCanvas == null) {
                    // A failed lock partway through returns false without seeding dirty rects, and
                    // the startup rebuild then counts the attempt as failed.
                    return false;
                }
                // 再次提交，刷新其余缓冲区
                textureCanvas.drawColor(0,PorterDuff.Mode.CLEAR);
                textureCanvas.drawBitmap(cachedLayerBitmap, 0, 0, drawPaint);
                postCanvas(textureCanvas);

                canvas = lockCanvasForFullRedraw();
                if (canvas == null) {
                    return false;
                }
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            canvas.drawBitmap(cachedLayerBitmap, 0, 0, drawPaint);
            postCanvas(canvas);

            if (getSurfaceView() instanceof SurfaceView) {

                Canvas canvas2 = lockCanvasForFullRedraw();
                if (canvas2 == null) {
                    return false;
                }

                canvas2.drawBitmap(cachedLayerBitmap, 0, 0, drawPaint);
                postCanvas(canvas2);
                Canvas canvas3 = lockCanvasForFullRedraw();
                if (canvas3 == null) {
                    return false;
                }

                canvas3.drawBitmap(cachedLayerBitmap, 0, 0, drawPaint);
                postCanvas(canvas3);
            }

            logRenderDebug("render_trace", "doingOnFistDraw 执行了");
            seedFullDirtyRects();
            return true;
        } catch (Throwable e) {
            logRenderError("render_exception", "doingOnFistDraw draw exception", e);
            seedFullDirtyRects();
            return false;
        }
    }

    /**
     * 处理页切换时的绘制操作
     * 1.统一加载新页
     * 2.绘制新页到缓存层
     */
    protected boolean doingWithPageChange(MSWBDrawerMessage msg) {
        // Posts cachedLayer just once, with no clear and no extra frames, unlike doingOnFistDraw.
        // Returns false when the new page is null or no canvas can be locked, and true after the
        // post.
        logRenderDebug("render_trace", "doingWithPageChange -> 开始进入");
        // The message data must be a map with "old" and "new" keys. A missing key reads as null,
        // and a null "new" ends the method before any page or layer is touched.
        HashMap<String, MSPage> pageData = (HashMap<String, MSPage>) msg.getData();
        MSPage oldPage = pageData.get("old");
        MSPage newPage = pageData.get("new");
        if (newPage == null) {
            logRenderWarn("page_change_render_skip", "target page is null");
            return false;
        }
        // The old page is unloaded only when it is a different object from the new page, so
        // switching to the same page reloads it without an unload.
        if (oldPage != null && oldPage != newPage) {
            oldPage.unload();
        }
        if (newPage != null) {
            newPage.setDrawer(this);
            newPage.reload();
        }
        // UPDATE_CANVAS_SIZE flags every page, so each page's graphics are fitted to the current
        // drawer size when that page is next shown here.
        if (newPage.isNeedUpdateGraphicSize()) {
            newPage.updateGraphicSizeAfterCanvasSizeChanged(drawerWidth, drawerHeight);
        }

        logRenderDebug("render_trace", "doingWithPageChange -> 三个缓存清零");

        //清空三个缓存的图层数据
        drawedLayer.getBitmap().eraseColor(0x00000000);
        cachedLayer.getBitmap().eraseColor(0x00000000);
        backgroundDrawLayer.getBitmap().eraseColor(0x00000000);

        // 将新页面的背景图层整个绘制到背景缓存图层的canvas中
        MSPageBgDrawable backGround = newPage.getBackground();
        if (backGround != null) {
            backGround.draw(backgroundDrawLayer.getCanvas());
        }

        //将背景图层的bitmap绘制到绘制的缓存图层的canvas中
        cachedLayer.getCanvas().drawBitmap(backgroundDrawLayer.getBitmap(), 0, 0, drawPaint);

        //step 1:draw all the graphics in canvas
        List<MSGraphic> graphics = newPage.getGraphicManager().getGraphics();
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);
            // Graphics whose isAvailable is false are left out of both layers.
            if (g.isAvailable()) {
                g.draw(drawedLayer.getCanvas());
                g.draw(cachedLayer.getCanvas());
            }
        }

        // The canvas is locked only after every layer has been rebuilt, so the single post copies
        // a finished page.
        Canvas canvas = lockCanvasForFullRedraw();

        if (canvas == null) {
            return false;
        }

        canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
        postCanvas(canvas);
        seedFullDirtyRects();
        logRenderDebug("render_trace", "doingWithPageChange -> 结束");
        return true;
    }

    /**
     * Rebuilds all three layers from the page carried as message data rather than from the
     * selected page, then posts the cache with the same three-frame sequence as doingOnFistDraw.
     * The background step is skipped when the page, its background or the background canvas is
     * null.
     */
    protected void doingWithRedraw(MSWBDrawerMessage msg) {
        logRenderDebug("render_trace","doingWithRedraw 开始执行");
        MSPage page = (MSPage) msg.getData();

        //清空三个缓存的图层数据
        drawedLayer.getBitmap().eraseColor(0x00000000);
        cachedLayer.getBitmap().eraseColor(0x00000000);
        backgroundDrawLayer.getBitmap().eraseColor(0x00000000);


        // 加个null判断
        if (page != null && page.getBackground() != null && backgroundDrawLayer.getCanvas() != null) {
            MSPageBgDrawable backGround = page.getBackground();
            backGround.draw(backgroundDrawLayer.getCanvas());

        }
        cachedLayer.getCanvas().drawBitmap(backgroundDrawLayer.getBitmap(), 0, 0, drawPaint);

        //step 1:draw all the graphics in canvas
        List<MSGraphic> graphics = page.getGraphicManager().getGraphics();
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);
            if (g.isAvailable()) {
                g.draw(drawedLayer.getCanvas());
                g.draw(cachedLayer.getCanvas());
            }
        }
        try {
            Canvas canvas = lockCanvasForFullRedraw();

            if (canvas == null) {
                logRenderError("render_error", "doingWithRedraw 锁住canvas就报错了");
                return;
            }

            if (getSurfaceView() instanceof TextureView) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas);

                canvas = lockCanvasForFullRedraw();
                if (canvas == null) {
                    return;
                }
                // 再次提交，刷新其余缓冲区
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);

                canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas);

                canvas = lockCanvasForFullRedraw();
                if (canvas == null) {
                    return;
                }
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }



            canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);

            postCanvas(canvas);

            if (getSurfaceView() instanceof SurfaceView) {
                logRenderWarn("render_warn","如果是surfaceView才多次重复绘制");
                Canvas canvas2 = lockCanvasForFullRedraw();
                if (canvas2 == null) {
                    return;
                }
                canvas2.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas2);
                Canvas canvas3 = lockCanvasForFullRedraw();
                if (canvas3 == null) {
                    return;
                }
                canvas3.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
                postCanvas(canvas3);
            }

            logRenderDebug("render_trace","doingWithRedraw 执行了");
            seedFullDirtyRects();
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            logRenderError("render_exception", "doingWithRedraw draw exception", e);
            seedFullDirtyRects();
        }
    }

    /**
     * Repaints only backgroundDrawLayer. cachedLayer and the surface keep the old background until
     * a full redraw, which the BG_CHANGED handler issues right after this when a graphic manager
     * is present.
     */
    protected void doingWithChangeBG(MSWBDrawerMessage msg) {
        MSPageBgDrawable backGround = whiteboard.getPageManager().getSelectedPage().getBackground();
        logRenderDebug("render_trace","doingWithChangeBG 进入了");
        // 加个null判断
        if (backGround != null) {
            logRenderDebug("render_trace","doingWithChangeBG 进入了3333");
            if (backgroundDrawLayer != null) {
                logRenderDebug("render_trace","doingWithChangeBG 进入了444444");
                //进来先清除背景层的背景
                backgroundDrawLayer.getBitmap().eraseColor(0x00000000);
                backGround.draw(backgroundDrawLayer.getCanvas());
            }
        }
        seedFullDirtyRects();
    }

    /**
     * Shows only the selected page's background: all three layers are erased, the background is
     * painted into backgroundDrawLayer and posted once, and cachedLayer stays empty. Dirty rects
     * are cleared rather than seeded.
     */
    public void firstDrawWithBg() {
        //clear the caches which should be empty
        drawedLayer.getBitmap().eraseColor(0x00000000);
        cachedLayer.getBitmap().eraseColor(0x00000000);
        backgroundDrawLayer.getBitmap().eraseColor(0x00000000);

        //step 0 :draw background
        MSPageBgDrawable bg = whiteboard.getPageManager().getSelectedPage().getBackground();
        if (bg != null && backgroundDrawLayer.getCanvas() != null) {
            bg.draw(backgroundDrawLayer.getCanvas());
        }
        Canvas canvas = lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(backgroundDrawLayer.getBitmap(),
                0, 0, drawPaint);
        postCanvas(canvas);
        clearDirtyRects();
    }

    public MSSimpleDrawLayer getBackgroundDrawLayer() {
        return backgroundDrawLayer;
    }

    public MSSimpleDrawLayer getCachedLayer() {
        return cachedLayer;
    }

    /**
     * Returns null once onStop has released and cleared the cached layer.
     */
    @Override
    public Bitmap getCurrentOnDrawCache() {
        return (getCachedLayer() == null ? null : getCachedLayer().getBitmap());
    }

    public MSSimpleDrawLayer getDrawedLayer() {
        return drawedLayer;
    }

    public MSSimpleDrawLayer getDeleteCachedLayer() {
        return deleteCachedLayer;
    }

    /**
     * Replaces the reference without releasing the previous layer; onStop releases whichever layer
     * is set at that time.
     */
    public void setDeleteCachedLayer(MSSimpleDrawLayer deleteCachedLayer) {
        this.deleteCachedLayer = deleteCachedLayer;
    }

    //background draw layer
    private MSSimpleDrawLayer backgroundDrawLayer;
    //drawed layer(for some action)
    private MSSimpleDrawLayer drawedLayer;
    //draw action layer when the graphics is not moving
    private MSSimpleDrawLayer cachedLayer;
    //draw the delete action
    private MSSimpleDrawLayer deleteCachedLayer;



    protected DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Registers one action drawer per action kind, each bound to this drawer. Both constructors
     * add the same 26 drawers in the same order.
     */
    public MSSurfaceViewDrawer() {
        drawPaint = new Paint();
        isTransparent = false;
        actionDrawers.add(new MSActionTraceDrawer(this));
        actionDrawers.add(new MSActionDrawLineDrawer(this));
        actionDrawers.add(new MSActionClearAllDrawer(this));
        actionDrawers.add(new MSActionDrawArrowLineDrawer(this));
        actionDrawers.add(new MSActionRectErasureDrawer(this));
        actionDrawers.add(new MSActionDeleteDrawer(this));
        actionDrawers.add(new MSActionDrawCircleDrawer(this));
        actionDrawers.add(new MSActionDrawEquilateralTriangleDrawer(this));
        actionDrawers.add(new MSActionDrawRectDrawer(this));
        actionDrawers.add(new MSActionDrawEquilateralHexagonDrawer(this));
        actionDrawers.add(new MSActionDrawPentagonDrawer(this));
        actionDrawers.add(new MSActionDrawParallelogramDrawer(this));
        actionDrawers.add(new MSActionDrawRhombusDrawer(this));
        actionDrawers.add(new MSActionDrawCapsuleRectDrawer(this));
        actionDrawers.add(new MSActionDrawTextDrawer(this));
        actionDrawers.add(new MSActionSelectDrawer(this));
        actionDrawers.add(new MSActionTransformGraphicDrawer(this));
        actionDrawers.add(new MSActionModifyGraphicDrawer(this));
        actionDrawers.add(new MSActionCopyDrawer(this));
        actionDrawers.add(new MSActionTraceWithRecognizeDrawer(this));
        actionDrawers.add(new MSActionTextRecognizeDrawer(this));
        actionDrawers.add(new MSActionTranslateAllDrawer(this));
        actionDrawers.add(new MSActionDrawPicDrawer(this));

        actionDrawers.add(new MSActionShapeRecognizerDrawer(this));
        // 添加一个预识别的画笔
        actionDrawers.add(new MSActionDrawTraceBefroeRecgDrawer(this));

        actionDrawers.add(new MSActionLaserTraceDrawer(this));
    }
    /**
     * Takes the transparency flag from the argument and registers the same 26 action drawers as
     * the no-argument constructor.
     */
    public MSSurfaceViewDrawer(boolean isTransparent) {
        this.drawPaint = new Paint();
        this.isTransparent = false;

        this.isTransparent = isTransparent;
        if (isTransparent) {
            this.drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
        this.drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.actionDrawers.add(new MSActionTraceDrawer(this));
        this.actionDrawers.add(new MSActionDrawLineDrawer(this));
        this.actionDrawers.add(new MSActionClearAllDrawer(this));
        this.actionDrawers.add(new MSActionDrawArrowLineDrawer(this));
        this.actionDrawers.add(new MSActionRectErasureDrawer(this));
        this.actionDrawers.add(new MSActionDeleteDrawer(this));
        this.actionDrawers.add(new MSActionDrawCircleDrawer(this));
        this.actionDrawers.add(new MSActionDrawEquilateralTriangleDrawer(this));
        this.actionDrawers.add(new MSActionDrawRectDrawer(this));
        this.actionDrawers.add(new MSActionDrawEquilateralHexagonDrawer(this));
        this.actionDrawers.add(new MSActionDrawPentagonDrawer(this));
        this.actionDrawers.add(new MSActionDrawParallelogramDrawer(this));
        this.actionDrawers.add(new MSActionDrawRhombusDrawer(this));
        this.actionDrawers.add(new MSActionDrawCapsuleRectDrawer(this));
        this.actionDrawers.add(new MSActionDrawTextDrawer(this));
        this.actionDrawers.add(new MSActionSelectDrawer(this));
        this.actionDrawers.add(new MSActionTransformGraphicDrawer(this));
        this.actionDrawers.add(new MSActionModifyGraphicDrawer(this));
        this.actionDrawers.add(new MSActionCopyDrawer(this));
        this.actionDrawers.add(new MSActionTraceWithRecognizeDrawer(this));
        this.actionDrawers.add(new MSActionTextRecognizeDrawer(this));
        this.actionDrawers.add(new MSActionTranslateAllDrawer(this));

        this.actionDrawers.add(new MSActionDrawPicDrawer(this));

        this.actionDrawers.add(new MSActionShapeRecognizerDrawer(this));

        this.actionDrawers.add(new MSActionDrawTraceBefroeRecgDrawer(this));

        this.actionDrawers.add(new MSActionLaserTraceDrawer(this));
    }

    @Override
    protected boolean onDoingMessage(MSWBDrawerMessage msg) {
        // The superclass sees each message first; only messages it does not consume reach the
        // handlers below.
        if (super.onDoingMessage(msg)) {
            return true;
        }
        // 重新提交缓存层内容到 surface 缓冲区
        if (msg.getType() == MSWBDrawerMessageType.HUANGLONG_SURFACE_BUFFER_RESYNC) {
            // Calling equals on the constant handles null data safely, and null data selects the
            // plain resync.
            boolean startupPrime = HUANGLONG_STARTUP_BUFFER_PRIME.equals(msg.getData());
            resyncSurfaceBuffersFromCache(
                    startupPrime ? HUANGLONG_STARTUP_BUFFER_PRIME_FRAME_COUNT : SURFACE_BUFFER_RESYNC_FRAME_COUNT,
                    startupPrime ? HUANGLONG_STARTUP_BUFFER_PRIME_INTERVAL_MS : 0L);
            return true;
        }
        // 启动时按页面模型重建当前页
        if (msg.getType() == MSWBDrawerMessageType.HUANGLONG_STARTUP_PAGE_REBUILD) {
            boolean rebuilt;
            // Either path produces a single success flag. The completed count rises on every
            // attempt, and the successful count is set to that same value only on success. For
            // example, a failed first attempt leaves completed 1 and successful 0, and a
            // successful second attempt makes both 2.
            if (huanglongStartupExactPageChangeRenderExperimentEnabled) {
                rebuilt = rebuildHuanglongStartupSelectedPageUsingPageChangeRenderPath();
            } else {
                boolean pageLifecycleReady = normalizeHuanglongStartupSelectedPageLifecycleIfNeeded();
                // The short-circuit && skips doingOnFistDraw when normalization fails, and the
                // attempt counts as failed.
                rebuilt = pageLifecycleReady && doingOnFistDraw();
            }
            long completedRebuildCount = huanglongStartupPageRebuildCompletedCount.incrementAndGet();
            if (rebuilt) {
                huanglongStartupPageRebuildSuccessfulCount.set(completedRebuildCount);
                logRenderDebug("huanglong_startup_page_rebuild",
                        "rebuilt selected page from page model, completedRebuildCount=" + completedRebuildCount);
            } else {
                logRenderWarn("huanglong_startup_page_rebuild_fail",
                        "failed to rebuild selected page from page model, completedRebuildCount="
                                + completedRebuildCount + "; startup guard remains active");
            }
            return true;
        }
        if (msg.getType() == MSWBDrawerMessageType.FPAGE_CHANGE) {
            // The boolean result is ignored on this path; the message counts as handled either
            // way.
            doingWithPageChange(msg);
            return true;
        }

        if (msg.getType() == MSWBDrawerMessageType.FIRST_DRAW) {
            doingOnFistDraw();
        }
        if (msg.getType() == MSWBDrawerMessageType.REDRAW) {
            doingWithRedraw(msg);
            return true;
        }
        if (msg.getType() == MSWBDrawerMessageType.BG_CHANGED) {
            doingWithChangeBG(msg);
            // When the graphic manager is present, updateAutoColorGraphics runs before the redraw,
            // and doingWithRedraw then rebuilds every layer and the surface from the selected
            // page, which picks up the background painted just above.
            if (whiteboard != null && whiteboard.getPageManager() != null &&
                    whiteboard.getPageManager().getSelectedPage() != null && whiteboard.getPageManager().getSelectedPage().getGraphicManager() != null) {
                whiteboard.getPageManager().getSelectedPage().getGraphicManager().updateAutoColorGraphics();
                logRenderDebug("render_trace", "doingWithChangeBG 进入了2");
                doingWithRedraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.REDRAW, whiteboard.getPageManager()
                        .getSelectedPage()));
            }


            return true;
        }

        //update all the caches according to whiteboard background
        if (msg.getType() == MSWBDrawerMessageType.ENTER_DRAW) {
            doingOnFistDraw();
            return true;
        }
        // Resizes each existing layer to the drawer size that the surface callbacks stored before
        // queuing this message. doingOnBgDraw then repaints the background-only content, and the
        // size is marked ready.
        if (msg.getType() == MSWBDrawerMessageType.RESIZE_LAYER) {
            //需要等画板尺寸修改完成
            if (getBackgroundDrawLayer() != null) {
                getBackgroundDrawLayer().resizeLayer(drawerWidth, drawerHeight);
            }
            if (getDrawedLayer() != null) {
                getDrawedLayer().resizeLayer(drawerWidth, drawerHeight);
            }
            if (getCachedLayer() != null) {
                getCachedLayer().resizeLayer(drawerWidth, drawerHeight);
            }
            if (getDeleteCachedLayer() != null) {
                getDeleteCachedLayer().resizeLayer(drawerWidth,
                        drawerHeight);
            }

            logRenderDebug("render_trace", "RESIZE_LAYER 打印一下是否要等待 -> " + GlobalDataManager.getInstance().isSizeReady());
            doingOnBgDraw();
            GlobalDataManager.getInstance().setSizeReady(true);
            return true;
        }
        if (msg.getType() == MSWBDrawerMessageType.UPDATE_CANVAS_SIZE) {
            // Every page gets the new size and the update flag, so doingWithPageChange resizes a
            // page's graphics when that page is shown. The selected page has its name labels
            // cleared and is resized at once. doingOnFistDraw runs even when these null checks
            // fail.
            if (whiteboard != null && whiteboard.getPageManager() != null &&
                    whiteboard.getPageManager().getSelectedPage() != null && whiteboard.getPageManager().getSelectedPage().getGraphicManager() != null) {
                //update each page size
                for (MSPage p : whiteboard.getPageManager().getPages()) {
                    p.setSize(drawerWidth, drawerHeight);
                    p.setNeedUpdateGraphicSize(true);
                }
                whiteboard.getPageManager().getSelectedPage().getGraphicManager().clearAllNameLabel();
                whiteboard.getPageManager().getSelectedPage()
                        .updateGraphicSizeAfterCanvasSizeChanged(drawerWidth, drawerHeight);
            }


            logRenderDebug("render_trace", "UPDATE_CANVAS_SIZE 打印一下是否要等待 -> " + GlobalDataManager.getInstance().isSizeReady());
            doingOnFistDraw();
            return true;
        }

        if (msg.getType() == MSWBDrawerMessageType.UPDATE_GRAPHICS_FRAME) {

            // Returns false without touching the data when no dispatchers exist. Otherwise each
            // active MSGestureSelect is stopped before any frame changes.
            if (whiteboard.getGestureDispatchers() == null) {
                return false;
            }
            for (MSGestureDispatcher dispatcher : whiteboard.getGestureDispatchers()) {
                if (dispatcher.getActiveGesture() instanceof MSGestureSelect) {
                    dispatcher.getActiveGesture().stop();
                }
            }
            // 检查 msg.getData() 是否是 HashMap 类型
            if (msg.getData() instanceof HashMap) {
                HashMap<Object, Object> data = (HashMap<Object, Object>) msg.getData();

                // 获取并检查 "w" 和 "h" 是否为 Integer 类型
                Object wObj = data.get("w");
                Object hObj = data.get("h");

                if (wObj instanceof Integer && hObj instanceof Integer) {
                    int w = (Integer) wObj;
                    int h = (Integer) hObj;
                    logRenderDebug("render_trace", "取到宽度：" + w + "，高度：" + h);

                    if (whiteboard != null && whiteboard.getPageManager() != null &&
                            whiteboard.getPageManager().getSelectedPage() != null && whiteboard.getPageManager().getSelectedPage().getGraphicManager() != null) {
                        whiteboard.getPageManager().getSelectedPage().getGraphicManager().clearAllNameLabel();
                        // Walks every page, not only the selected one, so graphics and actions on
                        // pages not shown also take the new w and h.
                        for (MSPage p : whiteboard.getPageManager().getPages()) {
                            for (MSGraphic msGraphic : p.getGraphicManager().getGraphics()) {
                                if (msGraphic instanceof MSAutoChangeGraphicFrameInterface) {
                                    // 先更新变换矩阵，再按新的画板尺寸更新图形的框
                                    msGraphic.updateTransformMatrix();
                                    ((MSAutoChangeGraphicFrameInterface) msGraphic).updateFrame4CanvasSizeChanged(w, h);
                                    msGraphic.transformEnd();
                                }
                            }
                            // 先重置全部动作的变换状态，再统一按新尺寸更新
                            for (MSAction msAction : p.getActionManager().getActions()) {
                                if (msAction instanceof MSAutoChangeGraphicFrameInterface) {
                                    ((MSAutoChangeGraphicFrameInterface) msAction).resetTransformState();
                                }
                            }
                            for (MSAction msAction : p.getActionManager().getActions()) {
                                if (msAction instanceof MSAutoChangeGraphicFrameInterface) {
                                    ((MSAutoChangeGraphicFrameInterface) msAction).updateFrame4CanvasSizeChanged(w, h);
                                }
                            }

                        }
                    }
                    doingOnFistDraw();
                } else {
                    logRenderDebug("render_trace", "w 或 h 不是 Integer 类型");
                }
            } else {
                logRenderDebug("render_trace", "对象不是 HashMap，无法处理");
            }

            return true;
        }

        // Consumed with no work, so the message counts as handled.
        if (msg.getType() == MSWBDrawerMessageType.UPDATE_PAGE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        // Creates only the layers that are missing, each at the current drawer size, then paints
        // the page straight onto the surface through doingOnEnterDraw.
        if (backgroundDrawLayer == null) {
            backgroundDrawLayer = new MSSimpleDrawLayer(null);
            backgroundDrawLayer.init(drawerWidth, drawerHeight);
        }
        if (drawedLayer == null) {
            drawedLayer = new MSSimpleDrawLayer(null);
            drawedLayer.init(drawerWidth, drawerHeight);
        }
        if (cachedLayer == null) {
            cachedLayer = new MSSimpleDrawLayer(null);
            cachedLayer.init(drawerWidth, drawerHeight);
        }
        if (deleteCachedLayer == null) {
            deleteCachedLayer = new MSSimpleDrawLayer(null);
            deleteCachedLayer.init(drawerWidth, drawerHeight);
        }
        doingOnEnterDraw();
    }

    @Override
    public void onStop() {
        // Releases and nulls all four layers, so the next onStart creates new ones; dirty rects
        // are cleared as well.
        logRenderDebug("render_trace","fsurfaceview drawer释放了");
        if (backgroundDrawLayer != null) {
            backgroundDrawLayer.release();
            backgroundDrawLayer = null;
        }
        if (drawedLayer != null) {
            drawedLayer.release();
            drawedLayer = null;
        }
        if (cachedLayer != null) {
            cachedLayer.release();
            cachedLayer = null;
        }
        if (deleteCachedLayer != null) {
            deleteCachedLayer.release();
            deleteCachedLayer = null;
        }
        clearDirtyRects();
    }

    /**
     * No-op in this drawer: the matrix, offset and immediate start/stop hooks below do nothing
     * here.
     */
    @Override
    public void setMatrixMode(Matrix matrix) {

    }

    @Override
    public void setOffSet(int x, int y) {

    }

    @Override
    public void onStartImmediately() {

    }

    @Override
    public void onStopImmediately() {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               final int w, final int h) {
        // Both branches store w and h in the fields and in GlobalDataManager, start messageQueue,
        // set isReady and mark the size ready; they differ only in the message they queue. An
        // unchanged size queues ENTER_DRAW, which rebuilds through doingOnFistDraw. A new size
        // queues RESIZE_LAYER so the layers are resized first; for example, going from 1920x1080
        // to 1080x1920 takes that branch.
        logRenderDebug("surface_changed", "surfaceChanged -> w=" + w + ", h=" + h);
        if (drawerWidth == w && drawerHeight == h) {
            drawerWidth = w;
            drawerHeight = h;
            GlobalDataManager.getInstance().setDrawerWidth(drawerWidth);
            GlobalDataManager.getInstance().setDrawerHeight(drawerHeight);

            messageQueue.start();
            isReady.set(true);
            GlobalDataManager.getInstance().setSizeReady(true);

            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENTER_DRAW, null));
        } else {
            drawerWidth = w;
            drawerHeight = h;
            GlobalDataManager.getInstance().setDrawerWidth(drawerWidth);
            GlobalDataManager.getInstance().setDrawerHeight(drawerHeight);

            messageQueue.start();
            isReady.set(true);
            GlobalDataManager.getInstance().setSizeReady(true);

            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.RESIZE_LAYER, null));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        int format = holder.getSurface().describeContents();
        MSWBLogger.d(MSWBLogType.WB_RENDER, "SurfaceFormat", "surface_format",  "Current format: " + format);
        if (format != PixelFormat.TRANSLUCENT) {
            // 设置支持透明的像素格式
            if (holder != null) {
                MSWBLogger.d(MSWBLogType.WB_RENDER, "SurfaceFormat", "surface_format",  "Current format: " + format);
                // TRANSLUCENT gives the surface an alpha channel, so transparent pixels in posted
                // frames let the content behind the surface show.
                holder.setFormat(PixelFormat.TRANSLUCENT);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        // Pending messages are cleared after the superclass handles the destruction, so draws
        // queued for the old surface are dropped.
        if (messageQueue != null) {
            messageQueue.clear();
        }
    }

    @Override
    public void onSurfaceDrawerCreated() {
        super.onSurfaceDrawerCreated();
    }

    //TODO: 这里的代码重复量很高，需要尝试精简代码
    @Override
    public void onSurfaceDrawerSizeChanged(int w, int h) {
        // Same flow as surfaceChanged, but the resize branch does not mark the size ready here;
        // the RESIZE_LAYER handler sets it after the layers have been resized.
        logRenderDebug("surface_size_changed", "onSurfaceDrawerSizeChanged -> w=" + w + ", h=" + h);

        if (drawerWidth == w && drawerHeight == h) {
            drawerWidth = w;
            drawerHeight = h;
            GlobalDataManager.getInstance().setDrawerWidth(drawerWidth);
            GlobalDataManager.getInstance().setDrawerHeight(drawerHeight);

            messageQueue.start();
            isReady.set(true);
            GlobalDataManager.getInstance().setSizeReady(true);

            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENTER_DRAW, null));
        } else {
            drawerWidth = w;
            drawerHeight = h;
            GlobalDataManager.getInstance().setDrawerWidth(drawerWidth);
            GlobalDataManager.getInstance().setDrawerHeight(drawerHeight);

            messageQueue.start();
            isReady.set(true);

            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.RESIZE_LAYER, null));
        }
    }

    @Override
    public void onSurfaceDrawerDestroyed() {
        super.onSurfaceDrawerDestroyed();

        // Clears pending messages after the superclass handles the destruction, as
        // surfaceDestroyed does.
        if (messageQueue != null) {
            messageQueue.clear();
        }

    }

    @Override
    public void releaseResources() {
        // Delegates and logs only; the four layers are released in onStop, not here.
        super.releaseResources();

        logRenderDebug("render_trace", "releaseResource 调用了 释放两个图层");

    }
}
