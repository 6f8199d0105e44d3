/*
 * Handles the seven drawer message types for an equilateral hexagon drawing action. Each type is
 * routed to a handler that first advances the action (start, doing, end, undo, redo or invalidate)
 * or gathers name label bounds, and then turns the resulting bounds into dirty rectangles. It
 * locks the surface for those rectangles, repaints each clipped region and posts the canvas.
 * Start, Doing and NameLabel frames paint only the surface, layering content over the cached
 * layer's bitmap. End writes the hexagon into the cached and drawed layers. Undo, Redo and
 * Invalidate rebuild all three from the background layer bitmap.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawEquilateralHexagon;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawEquilateralHexagonData;

import java.util.ArrayList;
import java.util.List;

/**
 * 画正六边形绘制
 */
public class MSActionDrawEquilateralHexagonDrawer extends MSActionNormalDrawer {


    /**
     * Registers the message types this drawer accepts. doingWithMessage has a branch for exactly
     * these seven, so a new type needs a key added here and a matching branch there.
     */
    public MSActionDrawEquilateralHexagonDrawer(MSAbstraceSurfaceViewDrawer mswhiteBoardDrawEngine) {
        super(mswhiteBoardDrawEngine);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_START);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_END);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_NAMELABEL_ADD);
    }

    /**
     * 画正六边形起点
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithDrawEquilateralHexagonStart(MSWBDrawerMessage msWhiteBoardMessage) {
        // The message data must be a MSWBDrawerDrawEquilateralHexagonData carrying the hexagon
        // action, or this cast throws ClassCastException. Every handler below relies on the same
        // cast.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();

        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;
        /**取出action的待画正六边形*/
        MSGraphicHexagon equilateralHexagon = opActionEquilateralHexagon.getGraphic();
        /** 执行Action.进行perform, Graphic数据变化*/
        RectF pRect = opActionEquilateralHexagon.updateStart();
        // A null bound from updateStart means there is nothing to paint, so the handler returns
        // before any canvas is locked and before the hexagon is registered as running.
        if (pRect == null) {
            return;
        }
        // The dirty list here is built from name label bounds alone. Unavailable labels and labels
        // with a null bound are skipped.
        ArrayList<RectF> rectFs = new ArrayList<>();
        /** 把名称标签的bound加入 */
        List<MSGraphic> nameLabelGraphics = opActionEquilateralHexagon.getPage().getGraphicManager().getNameLabelLayerGraphics();
        // Only available labels with a non-null bound contribute. If there are none, an empty list
        // is passed to getCurrentDirtyRects.
        for (MSGraphic nameLabelGraphic : nameLabelGraphics) {
            if (nameLabelGraphic.isAvailable()) {
                RectF bound = nameLabelGraphic.getBound();
                if (bound != null) {
                    rectFs.add(bound);
                }
            }
        }

        /** drawRects画线操作后产生的变化Rects*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        /** 如果surface没有锁定成功, 则返回*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        // Locking can fail. Returning here leaves the frame unpainted and nothing posted.
        if (lockedCanvas == null) {
            return;
        }
        /** 需要重绘的Rect*/
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        /**获取surface的当前激活Canvas*/
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        // Each redraw rectangle is handled in save, clip, paint, restoreToCount order. This keeps
        // one rectangle's clip from narrowing the next one. The paint order also sets the
        // stacking: cached bitmap at the bottom, the hexagon preview above it, and name labels on
        // top.
        for (int i = 0; i < redrawRects.size(); i++) {
            RectF currentRect = redrawRects.get(i);
            int canvasSaveID = canvas.save();
            canvas.clipRect(currentRect);
            /** 画缓存层到canvas*/
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            /**画正六边形到canvas*/
            equilateralHexagon.draw(canvas);

            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic graphic = nameLabelGraphics.get(j);
                if (graphic.isAvailable()) {
                    graphic.draw(canvas);
                }
            }
            canvas.restoreToCount(canvasSaveID);
        }
        /** 解锁并提交surface*/
        surfaceViewDrawer.postCanvas(canvas);
        // The hexagon is added to the manager's operation-running graphics once its first frame is
        // on screen.
        opActionEquilateralHexagon.getPage().getGraphicManager().addOperationRunningGraphics(equilateralHexagon);
    }

    /**
     * 画正六边形正在画动中
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithDrawEquilateralHexagonDoing(MSWBDrawerMessage msWhiteBoardMessage) {
        // Same cast requirement as the start handler. This runs for every intermediate move, so it
        // repeats the start painting without registering anything.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();
        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;
        /** 取出action的待画正六边形*/
        MSGraphicHexagon equilateralHexagon = opActionEquilateralHexagon.getGraphic();
        /** 只updateDoing更新动作过程中的绘制操作,动作结束的绘制更新由UpdateEnd之后进行*/
        RectF pRect = opActionEquilateralHexagon.updateDoing();

        // A null bound from updateDoing skips the frame entirely.
        if (pRect == null) {
            return;
        }
        ArrayList<RectF> rectFs = new ArrayList<>();
        if (pRect != null) {
            rectFs.add(pRect);
        }
        /** 把名称标签的区域加入*/
        List<MSGraphic> nameLabelGraphics = opActionEquilateralHexagon.getPage().getGraphicManager().getNameLabelLayerGraphics();

        // Each name label's bound is appended as returned, whether or not the label is available.
        for (MSGraphic nameLabel : nameLabelGraphics) {
            rectFs.add(nameLabel.getBound());
        }
        /**获取固定格式的 待刷新Rect*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        /**加锁，获取surface canvas*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        if (lockedCanvas == null) {
            return;
        }
        /** 获取待刷新的区域 */
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        /** 获取到 surface canvas*/
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        // Nothing is written to the cached or drawed layers during this loop. The preview hexagon
        // exists only on the surface and is wiped by the next frame's cached bitmap blit.
        for (int n = 0; n < redrawRects.size(); n++) {
            /** 待刷新区域 */
            RectF currentRect = redrawRects.get(n);
            int canvasSaveID = canvas.save();

            canvas.clipRect(currentRect);
            /** surface 背景缓存层 获取bitmap 画到 surface canvas */
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            /** surface canvas 画正六边形 */
            equilateralHexagon.draw(canvas);

            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic nameLabel = nameLabelGraphics.get(j);
                if (nameLabel.isAvailable()) {
                    nameLabel.draw(canvas);
                }
            }

            canvas.restoreToCount(canvasSaveID);
        }
        /** 将surface canvas 提交到 surface view */
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * 画正六边形动作结束点
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithDrawEquilateralHexagonEnd(MSWBDrawerMessage msWhiteBoardMessage) {
        // End is the step where the finished hexagon is written into the offscreen layers. Start
        // and Doing only preview it.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();
        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;
        /**取出action的待画正六边形*/
        MSGraphicHexagon equilateralHexagon = opActionEquilateralHexagon.getGraphic();
        /** 只updateEnd更新动作结束时的绘制操作*/
        RectF pRect = opActionEquilateralHexagon.updateEnd();
        // A null bound from updateEnd returns before any layer is touched, so no hexagon is
        // committed for this message.
        if (pRect == null) {
            return;
        }
        /** 合并名称标签的bound */
        List<MSGraphic> nameLabelGraphics = opActionEquilateralHexagon.getPage().getGraphicManager().getNameLabelLayerGraphics();

        // pRect grows to cover every available label. For example, a hexagon bound of
        // (10,10,50,50) united with a label bound of (40,60,90,80) gives (10,10,90,80), which is
        // the single rectangle later passed to getCurrentDirtyRectsByRect.
        for (MSGraphic msGraphicNameLabel : nameLabelGraphics) {
            if (!msGraphicNameLabel.isAvailable()) {
                continue;
            }
            pRect.union(msGraphicNameLabel.getBound());
        }

        /** cachedSurface 设置目标Canvas surface 缓存层, 第二层*/
        equilateralHexagon.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        /** drawSurface 设置目标Canvas 当前绘画层, 第三层*/
        equilateralHexagon.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());


        // Labels are drawn after the hexagon on both layers, so they sit above it in each layer's
        // stored pixels.
        for (MSGraphic nameLabelGraphic : nameLabelGraphics) {
            if (nameLabelGraphic.isAvailable()) {
                nameLabelGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                nameLabelGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
        }

        /** drawRects画线操作后产生的变化Rects*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(pRect);
        /** 如果surface没有锁定成功，则返回*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        // If locking fails here, the hexagon has already been drawn into both layers. The surface
        // then catches up on the next frame that blits the cached layer.
        if (lockedCanvas == null) {
            return;
        }
        /** 需要重绘的Rect*/
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        /** 获取到surface canvas */
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        // Three canvases are saved and clipped per rectangle: the surface and both layers. Each is
        // restored with its own save ID at the end of the iteration so the clips do not
        // accumulate.
        for (int i = 0; i < redrawRects.size(); i++) {
            // pRect is reused as the current redraw rectangle, so the trace call below receives
            // the same rectangle that clips all three canvases.
            pRect = redrawRects.get(i);
            /** 画当前要刷新的剪切区域的待画的内容 */
            int canvasSaveID = canvas.save();
            int cachedSaveID = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveID = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            /** 设置裁切区域 矩形 to surface canvas*/
            canvas.clipRect(pRect);
            /** 设置裁切区域 矩形 to cached layer canvas*/
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRects.get(i));
            /** 设置裁切区域 矩形 to drawed Layer canvas*/
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRects.get(i));
            //只画顶层图
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), redrawRects.get(i), opActionEquilateralHexagon.getPage());
            // The top-graphics pass runs on both layers before the cached bitmap is copied to the
            // surface, so the copy already contains what was just drawn there.
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), redrawRects.get(i), opActionEquilateralHexagon.getPage());
            /** surface canvas 画背景缓存层*/
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            /** surface canvas 画遗迹层*/
            opActionEquilateralHexagon.getPage().getGraphicManager().drawTraceGraphics(canvas, pRect);
            /** surface canvas 画正在操作层*/
            opActionEquilateralHexagon.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            // All three restores run before the next rectangle. Skipping the layer restores would
            // leave their canvases clipped for every later drawing call.
            canvas.restoreToCount(canvasSaveID);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveID);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveID);
        }
        /** 将surface canvas提交到 surface view */
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * 画正六边形撤销
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithDrawEquilateralHexagonUndo(MSWBDrawerMessage msWhiteBoardMessage) {
        // Undo repaints the area the action reports as changed, rebuilding it from the background
        // layer rather than from the cached layer.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();
        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;
        /** 执行Action, Graphic数据变化. 并获取正六边形变化的bound*/
        RectF pRect = opActionEquilateralHexagon.updateUndo();
        /** 获取所有图形，包括正六边形的信息 */
        List<MSGraphic> graphics = opActionEquilateralHexagon.getPage().getGraphicManager().getGraphics();
        /** 从正六边形的bound获取 待刷新的Rect*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(pRect);
        /** 如果surface没有锁定成功，则返回*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        // A failed lock returns before any layer is modified, so the cached and drawed layers keep
        // their previous content.
        if (lockedCanvas == null) {
            return;
        }
        /** 需要重绘的Rect*/
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        /** surface 当前canvas*/
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < redrawRects.size(); i++) {
            RectF currentRect = redrawRects.get(i);
            int canvasSaveID = canvas.save();
            int cachedSaveID = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveID = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            /** 设置裁切区域 矩形 to surface canvas*/
            canvas.clipRect(currentRect);
            /** 设置裁切区域 矩形 to cached layer canvas*/
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(currentRect);
            /** 设置裁切区域 矩形 to drawed Layer canvas*/
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(currentRect);
            /** 画背景到canvas*/
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // PorterDuff.Mode.CLEAR sets pixels inside the clip to fully transparent. A plain draw
            // of Color.TRANSPARENT in the default mode would leave the old pixels visible.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            /** 画图形到各层*/
            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);
                RectF graphicBound = graphic.getBound();
                boolean judge = graphicBound != null && MathUtils.isRectCross(currentRect, graphicBound);
                if (judge && !graphic.isOperationRunning()) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            /** 重绘遗迹层和正在操作层*/
            opActionEquilateralHexagon.getPage().getGraphicManager().drawTraceGraphics(canvas, currentRect);
            opActionEquilateralHexagon.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(canvasSaveID);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveID);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveID);
        }
        // Posting after the loop submits all redrawn rectangles together.
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * 画正六边形重做
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithDrawEquilateralHexagonRedo(MSWBDrawerMessage msWhiteBoardMessage) {
        // Redo follows the same rebuild sequence as undo, using the bound returned by updateRedo
        // instead.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();
        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;
        /** 执行Action, Graphic数据变化. 并获取正六边形变化的bound*/
        RectF pRect = opActionEquilateralHexagon.updateRedo();
        /** 获取所有图形，包括正六边形的信息 */
        List<MSGraphic> graphics = opActionEquilateralHexagon.getPage().getGraphicManager().getGraphics();
        /** 从正六边形的bound获取 待刷新的Rect*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(pRect);
        /**如果surface没有锁定成功，则返回*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        // On lock failure nothing is rebuilt, and the layers keep their pre-redo pixels.
        if (lockedCanvas == null) {
            return;
        }
        // 需要重绘的Rect
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < redrawRects.size(); i++) {
            RectF currentRect = redrawRects.get(i);
            int canvasSaveID = canvas.save();
            int cachedSaveID = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveID = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            /** 设置裁切区域 矩形 to surface canvas*/
            canvas.clipRect(currentRect);
            /** 设置裁切区域 矩形 to cached layer canvas*/
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(currentRect);
            /** 设置裁切区域 矩形 to drawed Layer canvas*/
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(currentRect);
            /** 画背景到canvas*/
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // The drawed layer is cleared inside the clip for the same reason as in undo, so stale
            // pixels cannot show through transparent areas.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // 画图形到各层
            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);
                // pRect is reused for each graphic's bound. The action's bound is no longer needed
                // once drawRects has been computed.
                pRect = graphic.getBound();
                boolean judge = pRect != null && MathUtils.isRectCross(currentRect, pRect);

                // Operation-running graphics are left out of all three canvases. They are drawn on
                // the surface only through drawOperatingGraphic below.
                if (judge && !graphic.isOperationRunning()) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            // 重绘遗迹层和正在操作层
            opActionEquilateralHexagon.getPage().getGraphicManager().drawTraceGraphics(canvas, currentRect);
            opActionEquilateralHexagon.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(canvasSaveID);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveID);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveID);
        }

        // 解锁并提交surface
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * 画正六边形重绘
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithDrawEquilateralHexagonInvalidate(MSWBDrawerMessage msWhiteBoardMessage) {
        // Invalidate rebuilds the area given by updateInvalidate from the background layer, like
        // undo and redo.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();
        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;
        /** 执行Action, Graphic数据变化. 并获取正六边形变化的bound*/
        RectF pRect = opActionEquilateralHexagon.updateInvalidate();
        /** 获取所有图形，包括正六边形的信息 */
        List<MSGraphic> graphics = opActionEquilateralHexagon.getPage().getGraphicManager().getGraphics();
        /** 从正六边形的bound获取 待刷新的Rect*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(pRect);
        /** 如果surface没有锁定成功，则返回*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        if (lockedCanvas == null) {
            return;
        }

        /** 需要重绘的Rect*/
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        // Each rectangle is again saved, clipped, rebuilt and restored on all three canvases.
        for (int i = 0; i < redrawRects.size(); i++) {
            RectF currentRect = redrawRects.get(i);
            int canvasSaveID = canvas.save();
            int cachedSaveID = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveID = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            /** 设置裁切区域 矩形 to surface canvas*/
            canvas.clipRect(currentRect);
            /** 设置裁切区域 矩形 to cached layer canvas*/
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(currentRect);
            /** 设置裁切区域 矩形 to drawed Layer canvas*/
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(currentRect);
            /** 画背景到canvas*/
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // Clearing with CLEAR mode leaves the drawed layer's clip region empty before graphics
            // are redrawn into it.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // 画图形到各层
            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);
                RectF graphicBound = graphic.getBound();
                boolean judge = graphicBound != null && MathUtils.isRectCross(currentRect, graphicBound);
                // Unlike undo and redo, this test does not check isOperationRunning. Every
                // crossing graphic is drawn to all three canvases, and there is no separate trace
                // or operating pass afterwards.
                if (judge) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            canvas.restoreToCount(canvasSaveID);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveID);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveID);
        }
        // 解锁并提交surface
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * 画正六边形添加了NameLabel
     *
     * @param msWhiteBoardMessage message
     */
    private void doingWithHexagonDrawADDNameLabelMessage(MSWBDrawerMessage msWhiteBoardMessage) {
        // Repaints only the name label areas over the cached layer, leaving the hexagon and the
        // offscreen layers untouched.
        MSWBDrawerDrawEquilateralHexagonData opData = (MSWBDrawerDrawEquilateralHexagonData) msWhiteBoardMessage.getData();
        MSActionDrawEquilateralHexagon opActionEquilateralHexagon = (MSActionDrawEquilateralHexagon) opData.actionEquilateralHexagon;

        ArrayList<RectF> rectFs = new ArrayList<>();
        /** 把名称标签的bound加入 */
        List<MSGraphic> nameLabelGraphics = opActionEquilateralHexagon.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic msGraphicNameLabel : nameLabelGraphics) {
            if (!msGraphicNameLabel.isAvailable()) {
                continue;
            }
            RectF bound = msGraphicNameLabel.getBound();
            if (bound != null) {
                rectFs.add(bound);
            }
        }
        // If no available label has a bound, there is nothing to refresh, so the handler returns
        // before locking the surface.
        if (rectFs.size() <= 0) {
            return;
        }
        /** drawRects画线操作后产生的变化Rects*/
        List<RectF> drawRects = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        /** 如果surface没有锁定成功, 则返回*/
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(drawRects);
        if (lockedCanvas == null) {
            return;
        }
        /** 需要重绘的Rect*/
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        /** 获取到surface当前激活canvas*/
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < redrawRects.size(); i++) {
            RectF currentRect = redrawRects.get(i);
            int canvasSaveID = canvas.save();
            canvas.clipRect(currentRect);
            /** 画缓存层到canvas*/
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic graphic = nameLabelGraphics.get(j);
                if (graphic.isAvailable()) {
                    graphic.draw(canvas);
                }
            }
            opActionEquilateralHexagon.getPage().getGraphicManager().drawTraceGraphics(canvas, currentRect);
            opActionEquilateralHexagon.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            // Restoring per rectangle keeps each clip local to its own iteration.
            canvas.restoreToCount(canvasSaveID);
        }

        // The surface is posted once, after every redraw rectangle has been painted.
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * Dispatches on the message type. A type outside the seven registered ones matches no branch
     * and is ignored.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage msWhiteBoardMessage) {
        if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_START) {
            doingWithDrawEquilateralHexagonStart(msWhiteBoardMessage);
        } else if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_DOING) {
            doingWithDrawEquilateralHexagonDoing(msWhiteBoardMessage);
        } else if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_END) {
            doingWithDrawEquilateralHexagonEnd(msWhiteBoardMessage);
        } else if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_UNDO) {
            doingWithDrawEquilateralHexagonUndo(msWhiteBoardMessage);
        } else if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_REDO) {
            doingWithDrawEquilateralHexagonRedo(msWhiteBoardMessage);
        } else if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_INVALIDATE) {
            doingWithDrawEquilateralHexagonInvalidate(msWhiteBoardMessage);
        } else if (msWhiteBoardMessage.getType() == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_NAMELABEL_ADD) {
            doingWithHexagonDrawADDNameLabelMessage(msWhiteBoardMessage);
        }
    }

}
