/*
 * Handles rectangle-eraser drawer messages on the accelerated surface path. doingWithMessage
 * routes start, doing, end, undo, redo, recreate and immediate-delete messages to one handler
 * each. In segment mode, start switches the accelerate layer, and each doing and end step redraws
 * the graphics that cross the eraser area into the drawn layer and copies that area onto the
 * accelerate canvas. In whole-object mode, only the eraser preview is painted, and deletions
 * trigger full redraws. Recreate repaints the cached and drawn layers inside the erased rect and
 * posts them, then starts a 300 ms main-looper timer that clears the accelerate preview unless a
 * later start or doing step cancels it.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic4Shape;
import com.gartanix.mswbframework.graphic.MSGraphicPathRect;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.graphic.drawer.MSSimpleDrawLayer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSErasurePreviewRenderer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBRectErasureMsg;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Inherits surfaceViewDrawer and backgroundPaint from MSActionNormalDrawer, and uses them for
 * every layer and surface operation below.
 */
public class MSActionAccelerateRectErasure extends MSActionNormalDrawer {
    private static final String TAG = "MSActionAccelerateRectErasure";
    /**
     * Delay between startTimer and onTimerExpired; the accelerate preview stays on screen for this
     * long after a recreate.
     */
    private static final long TIMER_DELAY_MS = 300; // 300ms 延迟
    /**
     * Holds the deleted graphics whose bounds were already passed to the replacing preview in the
     * current gesture. It compares by reference identity, so two distinct graphics that are equal
     * by equals() are still tracked separately. It is emptied at gesture start and after a
     * whole-mode recreate finishes the replacing preview.
     */
    private final Set<MSGraphic> presentedWholeEraseGraphics =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Bound to the main looper, so onTimerExpired always runs on the main thread, whatever thread
     * posted the runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            onTimerExpired();
        }
    };
    /**
     * True only between a postDelayed and either its cancellation or its firing; resetTimer relies
     * on it to skip removeCallbacks when nothing is pending.
     */
    private boolean isTimerRunning = false;
    private MSSurfaceViewAccelerateDrawer surfaceViewAccelerateDrawer;
    private MSSimpleDrawLayer drawedObjectLayer;

    public MSActionAccelerateRectErasure(MSAbstraceSurfaceViewDrawer abstraceSurfaceViewDrawer) {
        super(abstraceSurfaceViewDrawer);

        this.addActionKeys(MSWBDrawerMessageType.RECTERASURE_START);
        this.addActionKeys(MSWBDrawerMessageType.RECTERASURE_DOING);
        this.addActionKeys(MSWBDrawerMessageType.RECTERASURE_END);
        this.addActionKeys(MSWBDrawerMessageType.RECTERASURE_UNDO);
        this.addActionKeys(MSWBDrawerMessageType.RECTERASURE_REDO);
        this.addActionKeys(MSWBDrawerMessageType.RECEERASURE_DRAWNECREAT);
        this.addActionKeys(MSWBDrawerMessageType.RECTERASURE_DOING_OBJECT_IMMEDIATELY);
        // The cast requires the drawer passed in to be an MSSurfaceViewAccelerateDrawer; any other
        // subclass throws ClassCastException here.
        surfaceViewAccelerateDrawer = (MSSurfaceViewAccelerateDrawer) abstraceSurfaceViewDrawer;

        if (drawedObjectLayer == null)
            drawedObjectLayer = new MSSimpleDrawLayer(null);
    }

    /**
     * Cancels any pending callback first, so at most one clear is ever queued; calling it again
     * restarts the full 300 ms window.
     */
    private void startTimer() {
        resetTimer();

        isTimerRunning = true;

        handler.postDelayed(timerRunnable, TIMER_DELAY_MS);
    }

    /**
     * Cancels the pending preview clear, if any. Start, doing and releaseResources call it so a
     * stale clear cannot wipe a preview that is still in use.
     */
    private void resetTimer() {
        if (isTimerRunning) {
            handler.removeCallbacks(timerRunnable);

            isTimerRunning = false;
        }
    }

    /**
     * Clears the current accelerate layer's preview. When clearPreview returns true, it also asks
     * the drawer to resync the normal surface buffer.
     */
    private void onTimerExpired() {
        isTimerRunning = false;

        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "500毫秒倒计时结束，橡皮擦drawer清理加速画布内容");
        MSAccelerateDrawLayer msAccelerateDrawLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        boolean requiresSurfaceResync = msAccelerateDrawLayer.clearPreview();
        if (requiresSurfaceResync) {
            MSWBLogger.i(
                    MSWBLogType.WB_RENDER,
                    TAG,
                    "huanglong_erasure_surface_resync_request",
                    "request normal surface buffer resync after huanglong erasure preview release");
            surfaceViewAccelerateDrawer.requestHuanglongSurfaceBufferResync();
        }
    }

    /**
     * Returns false unconditionally.
     */
    public boolean isAccelerateDrawer() {
        return false;
    }

    /**
     * Claims a message only when the parent accepts its type and prepareAccelerationForDrawing
     * succeeds. Preparation therefore runs as a side effect of this check, and only for message
     * types registered in the constructor.
     */
    public boolean isDealWithMessage(MSWBDrawerMessage message) {
        boolean ret = super.isDealWithMessage(message);
        if (ret) {
            // 准备加速绘制，返回false则走普通画法
            if (!surfaceViewAccelerateDrawer.prepareAccelerationForDrawing()) {
                return false;
            }
        }
        return ret;

    }

    /**
     * Returns true when a graphic must not be redrawn over the erasure path, so the path stays
     * visible on it. The type must be one of the listed ones; an MSGraphic4Shape must also be
     * FULLY_TRANSPARENT, while any other graphic of those types qualifies directly. Null, unlisted
     * types and listed MSGraphic4Shape instances with other transparency return false. Example: a
     * TYPE_ELLIPSE that is an MSGraphic4Shape but not fully transparent returns false and is
     * redrawn.
     */
    private boolean shouldKeepSegmentPath(MSGraphic graphic) {
        if (graphic == null) {
            return false;
        }
        int graphicType = graphic.getType();
//      透明图形, 线，椭圆，多边形不需要重绘不属于橡皮擦范围的部分，其他图形都需要重绘
        if (graphicType == MSGraphicType.TYPE_TRACE
                || graphicType == MSGraphicType.TYPE_LINE
                || graphicType == MSGraphicType.TYPE_ARROWLINE
                || graphicType == MSGraphicType.TYPE_CIRCLE
                || graphicType == MSGraphicType.TYPE_CAPSULERECT
                || graphicType == MSGraphicType.TYPE_HEXAGON
                || graphicType == MSGraphicType.TYPE_TRIANGLE
                || graphicType == MSGraphicType.TYPE_QUADRILATERAL
                || graphicType == MSGraphicType.TYPE_PENTAGON
                || graphicType == MSGraphicType.TYPE_ELLIPSE
                || graphicType == MSGraphicType.TYPE_POLYGON
                || graphicType == MSGraphicType.TYPE_POLYLINE
        ) {
            if (graphic instanceof MSGraphic4Shape) {
                MSShapeTransparentType transparentType = ((MSGraphic4Shape)graphic).getMsShapeTransparentType();
                if (transparentType == MSShapeTransparentType.FULLY_TRANSPARENT) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * The replacing preview is used only when the accelerate-canvas preview is active and the
     * drawer also reports support for replacing it; both flags are read fresh on every call.
     */
    private boolean shouldUseReplacingErasurePreview() {
        return surfaceViewAccelerateDrawer.shouldUseAccelerateCanvasErasurePreview()
                && surfaceViewAccelerateDrawer.supportsReplacingErasurePreview();
    }

    /**
     * Pushes source bitmaps and two dirty rects to the accelerate layer's replacing preview.
     * Segment mode supplies the background layer plus the drawn layer; whole mode supplies the
     * cached layer and null. The eraser rect is the block graphic's bound, passed as a new RectF
     * copy. Without a layer or a block bound, the method does nothing.
     */
    private void syncReplacingErasurePreview(MSActionRectErasure rectErasure, RectF contentDirtyRect) {
        MSAccelerateDrawLayer currentLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        RectF eraserDirtyRect =
                rectErasure.getBlockGraphic() == null
                        ? null
                        : rectErasure.getBlockGraphic().getBound();
        if (currentLayer == null || eraserDirtyRect == null) {
            return;
        }
        currentLayer.syncReplacingErasurePreview(
                rectErasure.isSegmentErasureEnabled()
                        ? surfaceViewDrawer.getBackgroundDrawLayer().getBitmap()
                        : surfaceViewDrawer.getCachedLayer().getBitmap(),
                rectErasure.isSegmentErasureEnabled()
                        ? surfaceViewDrawer.getDrawedLayer().getBitmap()
                        : null,
                contentDirtyRect,
                new RectF(eraserDirtyRect),
                MSErasurePreviewRenderer.getCircleColor());
    }

    /**
     * Chooses bitmaps by the same rule as syncReplacingErasurePreview but sends no eraser rect.
     * contentDirtyRect may be null, as the whole-mode end step passes.
     */
    private void finishReplacingErasurePreview(MSActionRectErasure rectErasure, RectF contentDirtyRect) {
        MSAccelerateDrawLayer currentLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        if (currentLayer == null) {
            return;
        }
        currentLayer.finishReplacingErasurePreview(
                rectErasure.isSegmentErasureEnabled()
                        ? surfaceViewDrawer.getBackgroundDrawLayer().getBitmap()
                        : surfaceViewDrawer.getCachedLayer().getBitmap(),
                rectErasure.isSegmentErasureEnabled()
                        ? surfaceViewDrawer.getDrawedLayer().getBitmap()
                        : null,
                contentDirtyRect);
    }

    /**
     * Returns the union of the bounds of pending-deleted graphics not yet presented in this
     * gesture, or null when none are new. Set.add returns false for graphics already seen, so each
     * one contributes at most once per gesture. A graphic is marked as presented even when its
     * bound is null or empty and adds nothing.
     */
    private RectF collectNewWholeEraseDirtyRect(MSActionRectErasure rectErasure) {
        RectF dirtyRect = null;
        List<MSGraphic> pendingDeletedGraphics = rectErasure.getPendingDeletedGraphicsSnapshot();
        for (MSGraphic deletedGraphic : pendingDeletedGraphics) {
            if (deletedGraphic == null || !presentedWholeEraseGraphics.add(deletedGraphic)) {
                continue;
            }
            RectF graphicDirtyRect = deletedGraphic.getBound();
            if (graphicDirtyRect == null || graphicDirtyRect.isEmpty()) {
                continue;
            }
            if (dirtyRect == null) {
                dirtyRect = new RectF(graphicDirtyRect);
            } else {
                dirtyRect.union(graphicDirtyRect);
            }
        }
        if (dirtyRect != null) {
            // A negative inset grows the rect by 5 on every side. Example: bounds (10,10,50,50)
            // and (40,40,100,80) unite to (10,10,100,80), which becomes (5,5,105,85).
            dirtyRect.inset(-5.0f, -5.0f);
        }
        return dirtyRect;
    }

    // 交给加速画布处理
    private void doingWithRectErasureAccelerateDoing(MSWBDrawerMessage message) {
        // Cancels any pending preview clear from a previous recreate, so it cannot wipe the
        // preview while the eraser is still moving.
        resetTimer();

        MSActionRectErasure rectErasure = (MSActionRectErasure) message.getData();
        // A null result means this move produced nothing to draw, and the whole frame is skipped.
        RectF doingDirtyRect = rectErasure.updateDoing();
        if (doingDirtyRect == null) {
            return;
        }
        boolean useOverlayPreview = surfaceViewAccelerateDrawer.shouldUseOverlayErasurePreview();
        boolean useAccelerateCanvasCircle = surfaceViewAccelerateDrawer.shouldUseAccelerateCanvasErasurePreview();
        boolean usesReplacingPreview = shouldUseReplacingErasurePreview();
        // getCurrentAccelerateLayer is used here without a null check; only a null canvas is
        // guarded.
        Canvas canvas = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().getCanvas();
        if (canvas == null) {
            return;
        }
        MSGraphicPathRect pathGraphic = (MSGraphicPathRect) rectErasure.getErasureGraphic();
        MSGraphic blockGraphic = rectErasure.getBlockGraphic();
        RectF updateRect;
        // updateRect covers both the eraser path and the block graphic, starting from the block
        // bound when the path has none. Example: path (0,0,20,20) and block (15,15,40,40) give
        // (0,0,40,40). blockGraphic is assumed non-null.
        RectF eraserRect = pathGraphic.getBound();
        if (eraserRect == null) {
            updateRect = new RectF(blockGraphic.getBound());
        } else {
            updateRect = new RectF(eraserRect);
        }
        updateRect.union(blockGraphic.getBound());

        // 分段擦除 : 路径先绘制到已绘制图层
        if (rectErasure.isSegmentErasureEnabled()) {
            // 绘制并重置路径
            pathGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            // The path is reset only after it has been committed to the drawn layer's canvas.
            pathGraphic.reset();

            // 实时绘制图形
            int count = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            List<MSGraphic> graphics = rectErasure.getPage().getGraphicManager().getGraphics();

            // The clip keeps the redraw inside updateRect, so graphics that cross it are repainted
            // only there and the rest of the drawn layer is left as is.
            RectF redrawRect = new RectF(updateRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);
            // Skips unavailable graphics and those shouldKeepSegmentPath protects, so the freshly
            // drawn path stays visible on top of kept graphics.
            for (int index = 0; index < graphics.size(); index++) {
                MSGraphic msGraphic = graphics.get(index);
                if (!msGraphic.isAvailable()) {
                    continue;
                }
                RectF bounds = msGraphic.getBound();
//                只有当前图形与橡皮擦区域相交并且不需要保留线条，才重绘
                if (bounds != null
                        && MathUtils.isRectCross(bounds, redrawRect)
                        && !shouldKeepSegmentPath(msGraphic)
                ) {
                    msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            // Picks the eraser indicator: a circle when the accelerate-canvas preview is on
            // without replacing, otherwise the block graphic unless the overlay or replacing
            // preview draws it elsewhere. With replacing, nothing is drawn here.
            if (useAccelerateCanvasCircle && !usesReplacingPreview) {
                MSErasurePreviewRenderer.drawCircle(surfaceViewDrawer.getDrawedLayer().getCanvas(), rectErasure);
            } else if (!useOverlayPreview && !usesReplacingPreview) {
                // 橡皮擦区域动态绘制，放在其他图形之上
                blockGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
            // Restores the count saved before the clip, so the clip does not leak into later draws
            // on the shared drawn-layer canvas.
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(count);

//            分段擦除 : 加速画布显示实时图形
            int saveCount = canvas.save();
            // Only the updateRect part of the drawn layer is copied onto the accelerate canvas;
            // the rest of that canvas keeps its earlier content.
            canvas.clipRect(updateRect);
            canvas.drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
            canvas.restoreToCount(saveCount);
        } else {
            //          清除上一帧橡皮擦预览，避免橡皮擦拖影
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Same indicator choice as in segment mode, but drawn on the accelerate canvas that
            // was just cleared.
            if (useAccelerateCanvasCircle && !usesReplacingPreview) {
                MSErasurePreviewRenderer.drawCircle(canvas, rectErasure);
            } else if (!useOverlayPreview && !usesReplacingPreview) {
                // 橡皮檫区域动态绘制，放在其他图形之上
                blockGraphic.draw(canvas);
            }
            // In whole mode, the path is never drawn to any layer; it is only reset.
            pathGraphic.reset();
        }
        // In segment mode, layer content changed inside updateRect, so that rect is synced. In
        // whole mode, only the eraser moved, so only the block bound is passed.
        if (usesReplacingPreview) {
            syncReplacingErasurePreview(
                    rectErasure,
                    rectErasure.isSegmentErasureEnabled()
                            ? updateRect : rectErasure.getBlockGraphic().getBound());
        } else {
            surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().syncPreview(updateRect);
        }
    }

    /**
     * Completes a gesture. A null result from updateEnd means nothing changed, and a null
     * accelerate canvas also ends early. The timer is not touched here.
     */
    private void doingWithRectErasureAccelerateEnd(MSWBDrawerMessage message) {
        MSActionRectErasure rectErasure = (MSActionRectErasure) message.getData();
        RectF endDirtyRect = rectErasure.updateEnd();
        if (endDirtyRect == null) {
            return;
        }
        Canvas canvas = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().getCanvas();
        if (canvas == null) {
            return;
        }
        // Whole mode only clears the accelerate canvas and finishes or syncs the preview. No layer
        // content is redrawn, because deletions are drawn by the delete handler.
        if (!rectErasure.isSegmentErasureEnabled()) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (shouldUseReplacingErasurePreview()) {
                finishReplacingErasurePreview(rectErasure, null);
            } else {
                surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().syncPreview(endDirtyRect);
            }
            return;
        }

        // 实时绘制图形
        int count = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
        List<MSGraphic> graphics = rectErasure.getPage().getGraphicManager().getGraphics();

        // Inside the end rect, SRC with TRANSPARENT empties the drawn layer before the redraw. The
        // doing step instead paints over what is already there.
        surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(endDirtyRect);
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        // Uses the same filter as the doing step: available graphics that cross the end rect and
        // are not kept by shouldKeepSegmentPath.
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic msGraphic = graphics.get(i);
            if (!msGraphic.isAvailable()) {
                continue;
            }
            RectF bounds = msGraphic.getBound();
            //                只有当前图形与橡皮擦区域相交并且不需要保留线条，才重绘
            if (bounds != null
                    && MathUtils.isRectCross(bounds, endDirtyRect)
                    && !shouldKeepSegmentPath(msGraphic)
            ) {
                msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
        }
        // Restores before copying to the accelerate canvas, so the drawn layer's canvas leaves
        // this method unclipped.
        surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(count);

//        分段擦除 : 加速画布显示实时图形
        int saveCount = canvas.save();
        // Copies only the end rect of the drawn layer onto the accelerate canvas.
        canvas.clipRect(endDirtyRect);
        canvas.drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
        canvas.restoreToCount(saveCount);

        // The replacing preview gets endDirtyRect as its content rect here. In whole mode it gets
        // null.
        if (shouldUseReplacingErasurePreview()) {
            finishReplacingErasurePreview(rectErasure, endDirtyRect);
        } else {
            surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().syncPreview(endDirtyRect);
        }
    }

    /**
     * Starts a gesture: cancels any pending clear and forgets which deletions were already
     * presented. Otherwise graphics from the last gesture would be treated as already shown.
     */
    private void doingWithRectErasureAccelerateStart(MSWBDrawerMessage message) {
        resetTimer();
        presentedWholeEraseGraphics.clear();

        MSActionRectErasure rectErasure = (MSActionRectErasure) message.getData();
        // Must run before any drawing, since the preview and bound reads below depend on the state
        // it sets up.
        rectErasure.updateStart();

        boolean useOverlayPreview = surfaceViewAccelerateDrawer.shouldUseOverlayErasurePreview();
        boolean useAccelerateCanvasCircle = surfaceViewAccelerateDrawer.shouldUseAccelerateCanvasErasurePreview();
        boolean usesReplacingPreview = shouldUseReplacingErasurePreview();
        // Segment mode switches to the other accelerate layer and seeds it with the drawn layer's
        // content. Whole mode reuses the current layer and clears it.
        if (rectErasure.isSegmentErasureEnabled()) {
//          启动加速绘制，切换加速画布
            surfaceViewAccelerateDrawer.switchAccelerateLayer();
            // The canvas is read after switchAccelerateLayer, so it belongs to the newly selected
            // layer.
            Canvas accelerateCanvas = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().getCanvas();
            // A null canvas skips only the preview; the surface repaint below still runs.
            if (accelerateCanvas != null) {
                // 显示下层内容
                accelerateCanvas.drawBitmap(
                        surfaceViewDrawer.getDrawedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
                // The erasure graphic is drawn over the copy of the drawn layer, so the path
                // appears on top of existing content.
                rectErasure.getErasureGraphic().draw(accelerateCanvas);
                //            绘制可擦除范围圆圈
                if (useAccelerateCanvasCircle && !usesReplacingPreview) {
                    MSErasurePreviewRenderer.drawCircle(accelerateCanvas, rectErasure);
                } else if (!useOverlayPreview && !usesReplacingPreview) {
                    rectErasure.getBlockGraphic().draw(accelerateCanvas);
                }
                if (usesReplacingPreview) {
                    // At start, the block bound serves as both the content rect and the eraser
                    // rect.
                    syncReplacingErasurePreview(rectErasure, rectErasure.getBlockGraphic().getBound());
                }
                else {
                    // The no-argument syncPreview form is used here, in contrast to the rect-based
                    // form used by the doing and end steps.
                    surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().syncPreview();
                }
            }

//          橡皮檫背景layer刷新显示
            Canvas surfaceCanvas = surfaceViewAccelerateDrawer.lockCanvasForFullRedraw();
            // When the surface cannot be locked, the background repaint is skipped and no post
            // happens.
            if (surfaceCanvas != null) {
                // 显示，橡皮檫layer内容
                surfaceCanvas.drawBitmap(
                        surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
                // Puts the full background layer on the surface, while the accelerate layer
                // carries the drawn content and the preview.
                surfaceViewDrawer.postCanvas(surfaceCanvas);
            }
        } else {
//          使用当前加速画布
            Canvas accelerateCanvas = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().getCanvas();
            // A null canvas means no preview is drawn or synced for this start.
            if (accelerateCanvas != null) {
                //          清除上一帧橡皮擦预览，避免橡皮擦拖影
                accelerateCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (useAccelerateCanvasCircle && !usesReplacingPreview) {
                    MSErasurePreviewRenderer.drawCircle(accelerateCanvas, rectErasure);
                } else if (!useOverlayPreview && !usesReplacingPreview) {
                    rectErasure.getBlockGraphic().draw(accelerateCanvas);
                }
                if (usesReplacingPreview) {
                    syncReplacingErasurePreview(rectErasure, rectErasure.getBlockGraphic().getBound());
                }
                else {
                    surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().syncPreview();
                }
            }
        }
    }

    /**
     * Handles an immediate object deletion with a full redraw. In segment mode, it returns at
     * once. When the data is not an MSActionRectErasure, rectErasure stays null, so the full
     * redraw still runs but no replacing-preview rect is collected.
     */
    private void doingWithDeleteObject(MSWBDrawerMessage message) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "doingWithDeleteObject 111");
        MSWBRectErasureMsg msg = (MSWBRectErasureMsg) message;
        Object data = msg.getData();
        MSActionRectErasure rectErasure = null;
        if (data instanceof MSActionRectErasure) {
            rectErasure = (MSActionRectErasure) data;
            // 分段擦除模式下不在此处刷新
            if (rectErasure.isSegmentErasureEnabled()) {
                return;
            }
        }
        RectF deletedDirtyRect = null;
        // Runs before the redraw and marks the collected graphics as presented, so a later delete
        // in the same gesture reports only newly deleted graphics.
        if (rectErasure != null && shouldUseReplacingErasurePreview()) {
            deletedDirtyRect = collectNewWholeEraseDirtyRect(rectErasure);
        }
        // Returns before any layer is touched when the surface cannot be locked; newly collected
        // graphics then stay marked as presented anyway.
        Canvas canvas = surfaceViewAccelerateDrawer.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        // Graphics come from the selected page, not from rectErasure's page as in the other
        // handlers.
        List<MSGraphic> graphics =
                surfaceViewDrawer
                        .getWhiteboard()
                        .getPageManager()
                        .getSelectedPage()
                        .getGraphicManager()
                        .getGraphics();

//          重绘所有可用图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
        // The cached layer has just been reset to the background and the drawn layer is now fully
        // cleared, so every available graphic is drawn again into both.
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (MSGraphic msGraphic : graphics) {
            if (msGraphic.isAvailable() == false) {
                continue;
            }
            msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

//        发送全量更新 脏区域
        canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
        // Posts the whole cached layer, already holding every available graphic, as a full-surface
        // update.
        surfaceViewDrawer.postCanvas(canvas);

        // Non-null only for a whole-mode delete with the replacing preview; it then updates the
        // preview for the new deletions only.
        if (deletedDirtyRect != null) {
            syncReplacingErasurePreview(rectErasure, deletedDirtyRect);
        }
        // Passes the full view rectangle (0,0,width,height) to the drawer's dirty-rect
        // bookkeeping; the list it returns is not needed here.
        surfaceViewDrawer.getCurrentDirtyRectsByRect(
                new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));
    }

    /**
     * Repaints the erased area after the erasure is applied. Inside rectF, the cached layer is
     * reset to the background, the drawn layer is cleared, and every available graphic that
     * crosses rectF is redrawn into both. No shouldKeepSegmentPath filter applies here.
     */
    private void doingWithRectErasureReCreate(MSWBDrawerMessage message) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "doingWithRectErasureReCreate 111");
        MSWBRectErasureMsg msg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) msg.getData();
        RectF rectF = rectErasure.updateRectErasure();

        // Both save counts are needed because both layers are clipped to rectF and must be
        // restored separately.
        int countRedraw = surfaceViewDrawer.getCachedLayer().getCanvas().save();
        int countDrawing = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

        surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
        surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);

        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        List<MSGraphic> graphics =
                surfaceViewDrawer
                        .getWhiteboard()
                        .getPageManager()
                        .getSelectedPage()
                        .getGraphicManager()
                        .getGraphics();
        // Unlike the segment steps, kept path types are redrawn too, so the final layers show
        // every available graphic that crosses rectF.
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic msGraphic = graphics.get(i);
            RectF bounds = msGraphic.getBound();
            if (msGraphic.isAvailable() && MathUtils.isRectCross(bounds, rectF)) {
                msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
        }
        // Restores both layers in the same order they were saved, before the cached bitmap is
        // copied to the surface.
        surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(countRedraw);
        surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(countDrawing);

        // The dirty rects derived from rectF are used as the regions for the flagged surface lock
        // below.
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rectF);
        Canvas surfaceCanvas;
        // 按当前加速图层选择锁定标志
        if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
            // The lock flag depends on which accelerate layer is current: one value for layer 0
            // and another for any other layer.
            surfaceCanvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(34603008, dirtyRects);
        } else {
            surfaceCanvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(35651584, dirtyRects);
        }
        // When the lock fails, the method returns before the timer starts and before any preview
        // sync.
        if (surfaceCanvas == null) {
            return;
        }
//        发送刷新之前，更新一下Surface画布内容
        surfaceCanvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
        // Posts the cached layer over the locked dirty rects.
        surfaceViewDrawer.postCanvas(surfaceCanvas);
        // Drops the dirty rects of this update, then registers the full view rectangle, as the
        // delete handler does.
        surfaceViewDrawer.clearDirtyRects();
        surfaceViewDrawer.getCurrentDirtyRectsByRect(
                new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));

        // Queues the preview clear 300 ms from now. A new start or doing step cancels it, and a
        // further recreate restarts it.
        startTimer();

        MSActionRectErasure erasureAction = (MSActionRectErasure) msg.getData();
        // In whole mode with the replacing preview, finishes that preview for rectF and empties
        // the presented set. Any other case syncs the accelerate preview over rectF.
        if (!erasureAction.isSegmentErasureEnabled() && shouldUseReplacingErasurePreview()) {
            finishReplacingErasurePreview(erasureAction, rectF);
            presentedWholeEraseGraphics.clear();
        } else {
//        重画结束，同步加速画布预览
            surfaceViewAccelerateDrawer.getCurrentAccelerateLayer().syncPreview(rectF);
        }
    }

    /**
     * Redoes an erasure. It splits updateRedo's rect into dirty rects and, for each one, clears
     * the drawn layer, restores the background on the cached layer and redraws every graphic whose
     * bound crosses that rect. The cached result is copied to the locked surface. Saves and
     * restores are paired per rect, so each clip applies only to its own rect.
     */
    private void doingWithRectErasureRedo(MSWBDrawerMessage message) {
        MSWBRectErasureMsg msg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) msg.getData();

        RectF dirtyRect = rectErasure.updateRedo();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        List<MSGraphic> graphics = rectErasure.getPage().getGraphicManager().getGraphics();
        // Locking replaces the drawer's dirty rects with this list. A null canvas ends the method
        // before any layer is changed.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF rectF = dirtyRects.get(i);
            int countCanvas = canvas.save();
            int cachedCanvas = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int bgCachedCanvas = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            canvas.clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
            for (int index = 0; index < graphics.size(); index++) {
                MSGraphic msGraphic = graphics.get(index);
                RectF bounds = msGraphic.getBound();
                if (MathUtils.isRectCross(bounds, rectF)) {
                    msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }
            // Copying while the surface canvas is still clipped limits the update to this rect.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(bgCachedCanvas);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(cachedCanvas);
            canvas.restoreToCount(countCanvas);
        }
        // A single post covers all dirty rects processed in the loop.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Undoes an erasure by the same per-rect steps as redo, starting from the rect returned by
     * updateUndo, so the graphics the erasure changed are drawn back.
     */
    private void doingWithRectErasureUndo(MSWBDrawerMessage message) {
        MSWBRectErasureMsg msg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) msg.getData();
        RectF dirtyRect = rectErasure.updateUndo();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        List<MSGraphic> graphics = rectErasure.getPage().getGraphicManager().getGraphics();
        // A null canvas ends the method before any layer is changed, so the layers keep their
        // state from before the undo.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF rectF = dirtyRects.get(i);
            int countCanvas = canvas.save();
            int cachedCanvas = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int bgCachedCanvas = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            canvas.clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
            for (int index = 0; index < graphics.size(); index++) {
                MSGraphic msGraphic = graphics.get(index);
                RectF bounds = msGraphic.getBound();
                if (MathUtils.isRectCross(bounds, rectF)) {
                    msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }
            // Copies the rebuilt cached layer onto the surface while its clip still limits the
            // copy to this rect.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0.0f, 0.0f, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(bgCachedCanvas);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(cachedCanvas);
            canvas.restoreToCount(countCanvas);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Dispatches on message type by equality; types not listed here are ignored.
     */
    public void doingWithMessage(MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.RECTERASURE_START) {
            doingWithRectErasureAccelerateStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_DOING) {
            doingWithRectErasureAccelerateDoing(message);
        } else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_END) {
            doingWithRectErasureAccelerateEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_UNDO) {
            doingWithRectErasureUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_REDO) {
            doingWithRectErasureRedo(message);
        } else if (message.getType()
                == MSWBDrawerMessageType.RECEERASURE_DRAWNECREAT) {
            doingWithRectErasureReCreate(message);
        } else if (message.getType()
                == MSWBDrawerMessageType.RECTERASURE_DOING_OBJECT_IMMEDIATELY) {
            doingWithDeleteObject(message);
        }
    }

    /**
     * Cancels the timer after the parent releases its resources, so no pending onTimerExpired runs
     * later. The layer is set to null so a second call skips releasing it.
     */
    public void releaseResources() {
        super.releaseResources();
        resetTimer();
        if (drawedObjectLayer != null) {
            MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "释放 drawedObjectLayer");
            drawedObjectLayer.release();
            drawedObjectLayer = null;
        }
    }
}
