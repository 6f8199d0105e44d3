/*
 * Mirrors the whiteboard's drawing into a MeetDraw accelerated layer by pushing bitmap patches.
 * start opens the native session, and every later call checks the started flag and the MeetDraw
 * handle under nativeLock, so calls before a successful start or after stop do nothing. Plain
 * previews submit a crop of the caller's bitmap with refreshAccelerateDraw, and replacing previews
 * use refreshAccelerateDrawExt. Eraser previews composite background and strokes into temporary
 * patches and add a circle of the background color. lastEraserRect carries the previous eraser
 * position between erasure calls, so each update can restore what the last circle covered.
 */
package com.gartanix.mswbframework.acceleration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.white.wbspeedhelper.MeetDraw;

public class RkHandwriteWhiteboardAccelerationBackend extends NoOpWhiteboardAccelerationBackend {
    private static final String TAG = "RkHandwriteBackend";
    /**
     * Guards all mutable state and every MeetDraw call; the private helpers assume the caller
     * already holds it.
     */
    private final Object nativeLock = new Object();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared fill paint for the eraser circle, recolored on each createEraserPatch call; that call
     * only runs with nativeLock held.
     */
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Non-null only from a successful start until stop or a failed start clears it.
     */
    private MeetDraw meetDraw;
    /**
     * Width and height taken from start or resume. They bound every patch rectangle and the area
     * clearPreview cleans, and they stay 0 until start runs, so resolveDirtyRect returns null
     * before then.
     */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Screen rectangle of the last eraser circle that setCleanEraseExt accepted, restored on the
     * next erasure update; null means there is no circle to restore.
     */
    private Rect lastEraserRect;
    /**
     * Set only after both accelerateInit and startAccelerateDraw succeed; pause leaves it true so
     * resume can restart drawing.
     */
    private boolean started;

    /**
     * Repeat calls are ignored while started. The two sizes are stored as width and height before
     * init, so they are kept even when init fails. A failed accelerateInit needs no release, but a
     * failed startAccelerateDraw must undo the init. Any exception tears everything down through
     * safeReleaseAfterFailure so the caller can fall back to normal drawing.
     */
    @Override
    public void start(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate,
                      int outputSamplingRate, int layerIndex) {
        synchronized (nativeLock) {
            if (started) {
                return;
            }
            cachedWidth = inputSamplingRate;
            cachedHeight = outputSamplingRate;
            try {
                meetDraw = MeetDraw.getInstance();
                MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "backend_create",
                        "MeetDraw impl=" + meetDraw.getClass().getSimpleName()
                                + ", version=" + meetDraw.getVersion());
                if (!meetDraw.accelerateInit(inputSamplingRate, outputSamplingRate,
                        "MSAccelerateDrawLayer#start")) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_init_fail",
                            "direct RK accelerateInit returned false", null, null);
                    meetDraw = null;
                    return;
                }
                boolean drawStarted = meetDraw.startAccelerateDraw("layer_start");
                if (!drawStarted) {
                    meetDraw.accelerateDeInit();
                    meetDraw = null;
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_start_fail",
                            "direct RK startAccelerateDraw returned false", null, null);
                    return;
                }
                started = true;
                MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "accelerate_start_ok",
                        "direct RK bitmap-patch acceleration started");
            } catch (Throwable e) {
                safeReleaseAfterFailure();
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_start_exception",
                        "direct RK acceleration unavailable; use normal drawer", e, null);
            }
        }
    }

    /**
     * 暂停时只停止 RK 高速层绘制；不设任何暂停标志，不拦 prepareForDrawing/syncPreview。
     * 之后可以 resume，也可以 stop 释放加速资源。
     */
    @Override
    public void pause() {
        synchronized (nativeLock) {
            // A failed stopAccelerateDraw is only logged, and started stays true.
            if (!started || meetDraw == null) return;
            try {
                meetDraw.stopAccelerateDraw("pause");
            } catch (Throwable e) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_pause_fail",
                        "stopAccelerateDraw failed", e, null);
            }
        }
    }

    /**
     * 恢复时重新拉起 RK 高速层。
     */
    @Override
    public void resume(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate,
                       int outputSamplingRate, int layerIndex) {
        synchronized (nativeLock) {
            // Restarts only a session that start already opened; if start never succeeded, this
            // returns and start has to be called instead.
            if (!started || meetDraw == null) return;
            // resume 时尺寸可能变化，更新缓存。
            cachedWidth = inputSamplingRate;
            cachedHeight = outputSamplingRate;
            try {
                boolean drawStarted = meetDraw.startAccelerateDraw("resume");
                // A refused restart is only logged and started stays true, so prepareForDrawing
                // still reports true.
                if (!drawStarted) {
                    MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "accelerate_resume_fail",
                            "startAccelerateDraw returned false", null);
                }
            } catch (Throwable e) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_resume_exception",
                        "startAccelerateDraw failed", e, null);
            }
        }
    }

    /**
     * accelerateDeInit runs whenever a handle exists, even if stopAccelerateDraw threw. The inner
     * finally resets the fields even if deInit throws, so start can open a fresh session
     * afterwards.
     */
    @Override
    public void stop() {
        synchronized (nativeLock) {
            if (meetDraw == null) {
                started = false;
                return;
            }
            try {
                if (started) {
                    meetDraw.stopAccelerateDraw("stop");
                }
            } catch (Throwable e) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_stop_fail",
                        "stopAccelerateDraw failed", e, null);
            } finally {
                try {
                    meetDraw.accelerateDeInit();
                } catch (Throwable e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_deinit_fail",
                            "accelerateDeInit failed", e, null);
                } finally {
                    started = false;
                    meetDraw = null;
                    lastEraserRect = null;
                }
            }
        }
    }

    @Override
    public void syncPreview(Bitmap sourceBitmap, RectF dirtyRect) {
        // Null is dropped here, although submitBitmap would read it as the whole bitmap; a full
        // refresh goes through syncFullPreview.
        if (dirtyRect == null) {
            return;
        }
        submitBitmap(sourceBitmap, dirtyRect, false);
    }

    @Override
    public void syncFullPreview(Bitmap sourceBitmap) {
        submitBitmap(sourceBitmap, null, false);
    }

    @Override
    public void syncReplacingPreview(Bitmap sourceBitmap, RectF dirtyRect) {
        // Takes the same path as syncPreview but submits through refreshAccelerateDrawExt; a null
        // rect here covers the whole clamped area.
        submitBitmap(sourceBitmap, dirtyRect, true);
    }

    /**
     * The changed content is pushed first; if that fails, the eraser state does not advance. One
     * setCleanEraseExt call then restores the old eraser area from a fresh composite and draws the
     * new circle. For example, moving from (10,10,30,30) to (20,20,40,40) sends a 20x20 composite
     * at (10,10) and a 20x20 circle of radius 10 at (20,20). On the first call the clean area is
     * the current rect itself.
     */
    @Override
    public void syncReplacingErasurePreview(Bitmap backgroundBitmap, Bitmap strokeBitmap,
                                            RectF dirtyRect, RectF eraseRect, int backgroundColor) {
        synchronized (nativeLock) {
            if (!started || meetDraw == null) {
                return;
            }
            if (!isUsableBitmap(backgroundBitmap)) {
                return;
            }
            // An erase rect that clamps to nothing draws nothing and keeps lastEraserRect.
            Rect currentEraseRect = resolveDirtyRect(backgroundBitmap, eraseRect);
            if (currentEraseRect == null) {
                return;
            }
            // Null here means the content did not change, so no content patch is sent.
            Rect contentRect = resolveOptionalDirtyRect(backgroundBitmap, dirtyRect);
            // 内容有变化时先用 refreshAccelerateDrawExt 补上合成后的内容。
            if (contentRect != null
                    && !submitCompositedReplacingPatch(backgroundBitmap, strokeBitmap, contentRect)) {
                return;
            }
            Rect cleanRect = lastEraserRect == null ? currentEraseRect : lastEraserRect;
            Bitmap fullPatch = null;
            Bitmap cleanPatch = null;
            try {
                fullPatch = createCompositedPatch(backgroundBitmap, strokeBitmap, cleanRect);
                cleanPatch = createEraserPatch(currentEraseRect, backgroundColor);
                if (fullPatch == null || cleanPatch == null) {
                    return;
                }
                // setCleanEraseExt 有两份 patch：第一份是上次橡皮区域的合成内容，用于还原；第二份是当前橡皮形状。
                boolean submitted = meetDraw.setCleanEraseExt(cleanRect.left, cleanRect.top,
                        currentEraseRect.left, currentEraseRect.top, fullPatch, cleanPatch);
                if (submitted) {
                    // Only an accepted submit moves the remembered position; after a refusal the
                    // next call restores the same old area again.
                    lastEraserRect = new Rect(currentEraseRect);
                } else {
                    MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "erasure_preview_submit_fail",
                            "setCleanEraseExt returned false", null);
                }
            } catch (Throwable e) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "erasure_preview_submit_exception",
                        "failed to submit RK replacing erasure preview", e, null);
            } finally {
                // Both patches are temporary and are recycled whether the submit succeeded, was
                // refused or threw.
                recycle(fullPatch);
                recycle(cleanPatch);
            }
        }
    }

    /**
     * Repaints the union of the final dirty area and the last eraser rect with composited content,
     * which also covers the leftover circle. For example, dirty (0,0,10,10) and last eraser
     * (5,5,20,20) give (0,0,20,20). lastEraserRect is cleared on every path, including an inactive
     * backend or an unusable background.
     */
    @Override
    public void finishReplacingErasurePreview(Bitmap backgroundBitmap, Bitmap strokeBitmap, RectF dirtyRect) {
        synchronized (nativeLock) {
            if (!started || meetDraw == null || !isUsableBitmap(backgroundBitmap)) {
                lastEraserRect = null;
                return;
            }
            Rect finishDirtyRect = resolveOptionalDirtyRect(backgroundBitmap, dirtyRect);
            Rect cleanRect = lastEraserRect;
            if (cleanRect != null) {
                if (finishDirtyRect == null) {
                    finishDirtyRect = new Rect(lastEraserRect);
                } else {
                    finishDirtyRect.union(cleanRect);
                }
            }
            if (finishDirtyRect != null) {
                submitCompositedReplacingPatch(backgroundBitmap, strokeBitmap, finishDirtyRect);
            }
            lastEraserRect = null;
        }
    }

    /**
     * Shared by the three non-erasure sync methods. A null dirtyRect resolves to the whole area,
     * clamped to both the cached size and the bitmap, and each patch is placed at its rect's
     * top-left corner.
     */
    private void submitBitmap(Bitmap sourceBitmap, RectF dirtyRect, boolean replacing) {
        synchronized (nativeLock) {
            if (!started || meetDraw == null) {
                return;
            }
            if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                return;
            }
            Rect targetRect = resolveDirtyRect(sourceBitmap, dirtyRect);
            if (targetRect == null) {
                return;
            }
            Bitmap patchBitmap = null;
            boolean shouldRecycleCrop = false;
            try {
                // 完整尺寸直接复用；局部区域才裁出 Bitmap。
                if (targetRect.left == 0 && targetRect.top == 0
                        && targetRect.width() == sourceBitmap.getWidth()
                        && targetRect.height() == sourceBitmap.getHeight()) {
                    patchBitmap = sourceBitmap;
                } else {
                    patchBitmap = Bitmap.createBitmap(sourceBitmap, targetRect.left, targetRect.top,
                            targetRect.width(), targetRect.height());
                    shouldRecycleCrop = true;
                }
                boolean submitted;
                if (replacing) {
                    submitted = meetDraw.refreshAccelerateDrawExt(targetRect.left, targetRect.top,
                            targetRect.width(), targetRect.height(), patchBitmap);
                } else {
                    submitted = meetDraw.refreshAccelerateDraw(targetRect.left, targetRect.top,
                            targetRect.width(), targetRect.height(), patchBitmap);
                }
                if (!submitted) {
                    MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "bitmap_patch_submit_fail",
                            "refresh failed: replacing=" + replacing + " dirty=" + targetRect, null);
                }
            } catch (Throwable e) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "bitmap_patch_submit_exception",
                        "failed to crop or submit RK bitmap patch: " + targetRect, e, null);
            } finally {
                // Only the crop is recycled; the caller's source bitmap is never recycled here,
                // even when it went to MeetDraw directly.
                if (shouldRecycleCrop && patchBitmap != null && !patchBitmap.isRecycled()) {
                    patchBitmap.recycle();
                }
            }
        }
    }

    /**
     * Forgets the eraser position even when inactive, then cleans the cached area rather than any
     * bitmap's size.
     */
    @Override
    public void clearPreview() {
        synchronized (nativeLock) {
            lastEraserRect = null;
            if (!started || meetDraw == null) return;
            try {
                meetDraw.setCleanRect(0, 0, cachedWidth, cachedHeight, "clearPreview");
            } catch (Throwable e) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "clear_preview_fail",
                        "setCleanRect failed", e, null);
            }
        }
    }

    /**
     * Also asks MeetDraw through InitSpeedStatues, so it can be false while prepareForDrawing is
     * true.
     */
    @Override
    public boolean isAvailable() {
        synchronized (nativeLock) {
            return started && meetDraw != null && meetDraw.InitSpeedStatues();
        }
    }

    @Override
    public boolean prepareForDrawing() {
        synchronized (nativeLock) {
            return started && meetDraw != null;
        }
    }

    /**
     * Both capability answers override the interface defaults of false.
     */
    @Override
    public boolean supportsReplacingErasurePreview() {
        return true;
    }

    @Override
    public boolean requiresCompositedTransientPreview() {
        return true;
    }

    /**
     * Turns a float rect into integer pixels clamped to the smaller of the cached size and the
     * bitmap size. Edges widen outward with floor and ceil, so partly covered pixels count:
     * (2.4,3.6,10.1,8.0) becomes (2,3,11,8), and a 10x10 bound trims it in place to (2,3,10,8).
     * Null means the whole bound. A non-finite, empty or fully outside rect, or a zero bound
     * before start, gives null.
     */
    private Rect resolveDirtyRect(Bitmap sourceBitmap, RectF dirtyRect) {
        int safeWidth = Math.min(cachedWidth, sourceBitmap.getWidth());
        int safeHeight = Math.min(cachedHeight, sourceBitmap.getHeight());
        if (safeWidth <= 0 || safeHeight <= 0) {
            return null;
        }
        Rect targetRect;
        if (dirtyRect == null) {
            targetRect = new Rect(0, 0, safeWidth, safeHeight);
        } else {
            // Non-finite edges are rejected before the casts, because Java turns NaN into 0 and
            // infinity into Integer.MAX_VALUE.
            if (!isFinite(dirtyRect.left) || !isFinite(dirtyRect.top)
                    || !isFinite(dirtyRect.right) || !isFinite(dirtyRect.bottom)
                    || dirtyRect.isEmpty()) {
                return null;
            }
            targetRect = new Rect((int) Math.floor(dirtyRect.left), (int) Math.floor(dirtyRect.top),
                    (int) Math.ceil(dirtyRect.right), (int) Math.ceil(dirtyRect.bottom));
            if (!targetRect.intersect(0, 0, safeWidth, safeHeight)) {
                return null;
            }
        }
        if (targetRect.isEmpty()) {
            return null;
        }
        return targetRect;
    }

    /**
     * Keeps null meaning nothing to refresh, instead of the whole-area meaning resolveDirtyRect
     * gives it.
     */
    private Rect resolveOptionalDirtyRect(Bitmap sourceBitmap, RectF dirtyRect) {
        return dirtyRect == null ? null : resolveDirtyRect(sourceBitmap, dirtyRect);
    }

    /**
     * Needs nativeLock held and meetDraw non-null, since meetDraw is used unchecked. It returns
     * false if the composite can't be built, the submit is refused or anything throws, and it
     * always recycles the patch.
     */
    private boolean submitCompositedReplacingPatch(Bitmap backgroundBitmap, Bitmap strokeBitmap, Rect dirtyRect) {
        Bitmap patchBitmap = null;
        try {
            patchBitmap = createCompositedPatch(backgroundBitmap, strokeBitmap, dirtyRect);
            if (patchBitmap == null) {
                return false;
            }
            boolean submitted = meetDraw.refreshAccelerateDrawExt(dirtyRect.left, dirtyRect.top,
                    dirtyRect.width(), dirtyRect.height(), patchBitmap);
            if (!submitted) {
                MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "erasure_content_submit_fail",
                        "refreshAccelerateDrawExt returned false, dirty=" + dirtyRect, null);
            }
            return submitted;
        } catch (Throwable e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "erasure_content_submit_exception",
                    "failed to submit RK erasure content patch: " + dirtyRect, e, null);
            return false;
        } finally {
            recycle(patchBitmap);
        }
    }

    /**
     * Copies the sourceRect region of the background into a new bitmap of that size. The stroke
     * bitmap is laid over it only when it matches the background's size; otherwise the patch holds
     * the background alone. The caller recycles the result.
     */
    private Bitmap createCompositedPatch(Bitmap backgroundBitmap, Bitmap strokeBitmap, Rect sourceRect) {
        if (!isUsableBitmap(backgroundBitmap) || sourceRect == null || sourceRect.isEmpty()) {
            return null;
        }
        Bitmap patchBitmap = Bitmap.createBitmap(sourceRect.width(), sourceRect.height(), Bitmap.Config.ARGB_8888);
        Canvas patchCanvas = new Canvas(patchBitmap);
        Rect destinationRect = new Rect(0, 0, sourceRect.width(), sourceRect.height());
        patchCanvas.drawBitmap(backgroundBitmap, sourceRect, destinationRect, bitmapPaint);
        if (isSameSizeUsableBitmap(strokeBitmap, backgroundBitmap)) {
            patchCanvas.drawBitmap(strokeBitmap, sourceRect, destinationRect, bitmapPaint);
        }
        return patchBitmap;
    }

    /**
     * Fills a circle of the background color inscribed in a bitmap the size of eraseRect; for a
     * 20x12 rect the center is (10,6) and the radius 6. The caller recycles the result.
     */
    private Bitmap createEraserPatch(Rect eraseRect, int backgroundColor) {
        if (eraseRect == null || eraseRect.isEmpty()) {
            return null;
        }
        Bitmap patchBitmap = Bitmap.createBitmap(eraseRect.width(), eraseRect.height(), Bitmap.Config.ARGB_8888);
        Canvas patchCanvas = new Canvas(patchBitmap);
        eraserPaint.setStyle(Paint.Style.FILL);
        eraserPaint.setColor(backgroundColor);
        float cx = patchBitmap.getWidth() / 2f;
        float cy = patchBitmap.getHeight() / 2f;
        float radius = Math.min(patchBitmap.getWidth(), patchBitmap.getHeight()) / 2f;
        patchCanvas.drawCircle(cx, cy, radius, eraserPaint);
        return patchBitmap;
    }

    private boolean isUsableBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * referenceBitmap is not null-checked; callers pass one that already passed isUsableBitmap.
     */
    private boolean isSameSizeUsableBitmap(Bitmap bitmap, Bitmap referenceBitmap) {
        return isUsableBitmap(bitmap)
                && bitmap.getWidth() == referenceBitmap.getWidth()
                && bitmap.getHeight() == referenceBitmap.getHeight();
    }

    private void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Runs from start's catch with nativeLock held. A second failure from accelerateDeInit is
     * swallowed so the original exception is the one logged, and the fields reset as in stop.
     */
    private void safeReleaseAfterFailure() {
        if (meetDraw != null) {
            try {
                meetDraw.accelerateDeInit();
            } catch (Throwable ignored) {
                // ignore secondary failure
            }
        }
        started = false;
        meetDraw = null;
        lastEraserRect = null;
    }
}
