/*
 * Draws pen strokes for a surface drawer that supports acceleration. While a stroke is in
 * progress, only the newly added path segment goes onto the current accelerate layer, which is
 * synced as a preview over a merged dirty rectangle. When strokes end, each graphic is committed
 * to the cached and drawed layers. Once no stroke remains in progress, the cached layer is copied
 * to the locked surface within dirty rectangles. A stroke counter and a list of recorded graphics
 * are shared across messages: start raises the counter and records graphics, end and invalidate
 * lower it, and the full refresh happens only when it is back at zero.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionAccelerateDrawTraceWithControl;
import com.gartanix.mswbframework.action.MSActionDrawTrace;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawtraceMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 加速绘制笔迹：
 * 绘制过程中只把更新部分画到加速层上,
 * 笔迹结束时把图形画到cache层和drawed层,
 * 再按脏矩形把cache层刷新到屏幕上
 */
public class MSActionAccelerateDrawTrace extends MSActionNormalDrawer {
    private static final String TAG = "MSActionAccelerateDrawTrace";
    private Paint debugPaint = new Paint();
    /**
     * Start adds one per message, end subtracts one per ended action, and invalidate subtracts one
     * for a recorded graphic. It is clamped at zero, and zero means no stroke is in progress:
     * start then switches the accelerate layer, and end or invalidate do the full surface refresh.
     */
    private int currentTraceGraphicCount = 0;
    /**
     * The same object as the base class drawer, viewed as an accelerate drawer, so the
     * acceleration-specific layer and lock calls are reachable.
     */
    private MSSurfaceViewAccelerateDrawer surfaceViewAccelerateDrawer;
    /**
     * Graphics recorded at stroke start, plus name labels drawn when one is added. Their bounds
     * are merged into the total dirty rectangle of the final refresh, and the list is cleared
     * after that refresh is posted.
     */
    private List<MSGraphic> drawedGraphics = new ArrayList<>();

    /**
     * Registers the five stroke message types this action answers.
     */
    public MSActionAccelerateDrawTrace(MSSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_DRAWING);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD);
        // Throws ClassCastException when the given drawer is not an MSSurfaceViewAccelerateDrawer,
        // so this action can only be built for an accelerate drawer.
        surfaceViewAccelerateDrawer = (MSSurfaceViewAccelerateDrawer) (surfaceViewDrawer);
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x80ffff00);
    }

    @Override
    public boolean isAccelerateDrawer() {
        return true;
    }

    /**
     * With short-circuit evaluation, prepareAccelerationForDrawing is only called for messages the
     * base class already accepts, and a false result makes this action decline the message.
     */
    @Override
    public boolean isDealWithMessage(MSWBDrawerMessage msg) {
        return super.isDealWithMessage(msg) && surfaceViewAccelerateDrawer.prepareAccelerationForDrawing();
    }

    /**
     * 每次刷新时先把当前路径画到加速层,再交换上一次和当前的路径
     *
     * @param msg
     */
    private void doingWithDrawTraceDoingMessage(MSWBDrawerMessage msg) {
        // Handles one drawing step: each action's new region is merged into one preview rectangle,
        // its new segment is drawn onto the current accelerate layer, and a single preview sync
        // follows. The manager timer is reset here and only started again by the end and
        // invalidate handlers.
        MSActionDrawerManager.getInstance().resetTimer();
        // The message must be an MSWBDrawtraceMsg whose data is a list of trace actions, otherwise
        // the cast throws.
        List<MSActionDrawTrace> traces = (List<MSActionDrawTrace>) (((MSWBDrawtraceMsg) msg).getData());
        MSAccelerateDrawLayer currentAccelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        //算出这次需要刷新的区域
        RectF previewDirtyRect = null;
        for (int i = 0; i < traces.size(); i++) {
            MSActionDrawTrace traceAction = traces.get(i);
            // A null or empty rectangle adds nothing to the preview area, because the union helper
            // returns the accumulator unchanged.
            RectF invalidRect = traceAction.updateDoing();
            //计算合并脏矩形
            previewDirtyRect = unionPreviewDirtyRect(previewDirtyRect, invalidRect);
            //画内容
            MSGraphic graphic = traceAction.getGraphic();
            // The action's graphic must be a trace graphic, otherwise this cast throws
            // ClassCastException.
            MSGraphicTrace graphicTrace = (MSGraphicTrace) (graphic);

            if (traceAction instanceof MSActionAccelerateDrawTraceWithControl) {

                MSActionAccelerateDrawTraceWithControl action = (MSActionAccelerateDrawTraceWithControl) (traceAction);
                if (action.getToEnlargeMindMap() != null) {
                    // The enlarged mind map's own update area is merged too, so the preview covers
                    // both the stroke and the enlarged node.
                    RectF enlargeRect = action.getToEnlargeMindMap().updateDoing();

                    //计算合并脏矩形
                    previewDirtyRect = unionPreviewDirtyRect(previewDirtyRect, enlargeRect);
                    //放大思维导图的情况下,需要单独画其矩形
                    if (enlargeRect != null) {
                        //清除脏矩形内的绘制内容
                        currentAccelerateLayer.getCanvas().save();
                        // Both canvases are saved because each gets a clip to the enlarge
                        // rectangle below, and each must be restored so later drawing is not
                        // confined to it.
                        surfaceViewAccelerateDrawer.getDrawedLayer().getCanvas().save();
                        //设定脏区域,裁剪区域清空
                        currentAccelerateLayer.getCanvas().clipRect(enlargeRect);
                        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
                        // Within the enlarge rectangle the drawed layer is cleared to transparent,
                        // and every page graphic whose bound crosses the rectangle is drawn again,
                        // so that area shows the page as it is now.
                        surfaceViewAccelerateDrawer.getDrawedLayer().getCanvas().clipRect(enlargeRect);
                        surfaceViewAccelerateDrawer.getDrawedLayer().getCanvas().
                                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        for (int j = 0; j < graphics.size(); j++) {
                            MSGraphic g = graphics.get(j);
                            RectF graphicRect = g.getBound();
                            if (MathUtils.isRectCross(enlargeRect, graphicRect)) {
                                g.draw(surfaceViewAccelerateDrawer.getDrawedLayer().getCanvas());
                            }
                        }
                        // The drawed clip is lifted before the current stroke is drawn, so the
                        // whole stroke lands on the drawed layer, not just the part inside the
                        // rectangle.
                        surfaceViewAccelerateDrawer.getDrawedLayer().getCanvas().restore();

                        graphic.draw(surfaceViewAccelerateDrawer.getDrawedLayer().getCanvas());
                        // The accelerate canvas is still clipped to the enlarge rectangle, so only
                        // that area of the accelerate layer is replaced with the drawed layer
                        // bitmap.
                        currentAccelerateLayer.getCanvas().drawBitmap(surfaceViewAccelerateDrawer.getDrawedLayer().getBitmap(), 0, 0, backgroundPaint);
                        currentAccelerateLayer.getCanvas().restore();
                        // After the clip is restored, the whole trace is drawn onto the accelerate
                        // layer rather than only its newest segment.
                        graphicTrace.draw(currentAccelerateLayer.getCanvas());
                    } else {
                        // Incremental case: only the current segment is drawn, then the current
                        // and last paths are swapped, as the method's own comment describes.
                        graphicTrace.drawCurrentToDrawPath(currentAccelerateLayer.getCanvas());
                        graphicTrace.swapLastAndCurrentPaths();
                    }
                } else {
                    graphicTrace.drawCurrentToDrawPath(currentAccelerateLayer.getCanvas());
                    graphicTrace.swapLastAndCurrentPaths();
                }
            } else {
                graphicTrace.drawCurrentToDrawPath(currentAccelerateLayer.getCanvas());
                graphicTrace.swapLastAndCurrentPaths();
            }

        }
        // A single sync covers the union of all actions' rectangles, rather than one sync per
        // action.
        currentAccelerateLayer.syncPreview(previewDirtyRect);

    }

    /**
     * Accumulates a dirty rectangle. Null or empty input leaves the accumulator as it is; the
     * first non-empty rectangle is copied, so later unions do not change the caller's object. For
     * example, null with (0,0,10,10) gives a new (0,0,10,10), and adding (5,5,20,8) widens it in
     * place to (0,0,20,10).
     */
    private RectF unionPreviewDirtyRect(RectF previewDirtyRect, RectF invalidRect) {
        if (invalidRect == null || invalidRect.isEmpty()) {
            return previewDirtyRect;
        }
        if (previewDirtyRect == null) {
            previewDirtyRect = new RectF(invalidRect);
        } else {
            previewDirtyRect.union(invalidRect);
        }
        return previewDirtyRect;
    }

    /**
     * Ends strokes. Each action's final segment is drawn on the accelerate layer, and its whole
     * graphic is committed to the cached and drawed layers, then name labels are redrawn on top.
     * Only when the counter reaches zero is the preview synced and the cached layer copied to the
     * surface over the recorded graphics' bounds.
     */
    private void doingWithDrawTraceEndMessage(MSWBDrawerMessage msg) {
        List<MSActionDrawTrace> actions = (List<MSActionDrawTrace>) msg.getData();

        MSAccelerateDrawLayer currentAccelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();

        RectF previewDirtyRect = null;
        //画到加速层,只画当前的笔记,前面的笔记已经画过了
        for (int i = 0; i < actions.size(); i++) {
            MSActionDrawTrace action = actions.get(i);
            // updateEnd supplies the area changed by the final step, merged like the drawing-step
            // rectangles.
            RectF tracePreviewDirtyRect = action.updateEnd();
            //计算合并脏矩形
            previewDirtyRect = unionPreviewDirtyRect(previewDirtyRect, tracePreviewDirtyRect);

            action.getPage();
            MSGraphic graphic = action.getGraphic();
            //画到加速绘制层上、表层,背景层
            MSGraphicTrace graphicTrace = (MSGraphicTrace) graphic;
            graphicTrace.drawCurrentToDrawPath(currentAccelerateLayer.getCanvas());
            graphicTrace.swapLastAndCurrentPaths();
            // One decrement per ended action, so ending two strokes in one message lowers the
            // counter by two; a negative result is clamped to zero after the loop.
            currentTraceGraphicCount--;
            // Drawing to both layers makes the finished stroke part of the committed content that
            // later refreshes copy from.
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        }
        // Reads the page from the first action, so the list must not be empty here or get(0)
        // throws.
        List<MSGraphic> nameLabelGraphics = actions.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();
        // Name labels are drawn after the strokes, so they stay above them on both layers;
        // unavailable labels are skipped.
        for (int j = 0; j < nameLabelGraphics.size(); j++) {
            MSGraphic g = nameLabelGraphics.get(j);
            if (!g.isAvailable()) {
                continue;
            }
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        if (currentTraceGraphicCount < 0) {
            currentTraceGraphicCount = 0;//防止计数为负
        }
        if (currentTraceGraphicCount == 0) {
            //画到最上层
            currentAccelerateLayer.syncPreview(previewDirtyRect);
            RectF totalDirtyRect = null;
            //得到总的脏矩形
            for (MSGraphic g : drawedGraphics) {
                if (!g.isAvailable()) {
                    continue;
                }
                RectF invalidateRect = g.getBound();
                if (invalidateRect != null) {
                    if (totalDirtyRect == null) {
                        totalDirtyRect = new RectF(invalidateRect);
                    } else {
                        totalDirtyRect.union(invalidateRect);
                    }
                }
            }
            //放大思维导图时,把其矩形范围内的图形重新画到cache层
            if (!actions.isEmpty() && actions.get(0) instanceof MSActionAccelerateDrawTraceWithControl) {
                MSActionAccelerateDrawTraceWithControl action = (MSActionAccelerateDrawTraceWithControl) (actions.get(0));
                if (action.getToEnlargeMindMap() != null) {
                    // With a mind map being enlarged, every page graphic crossing its parent bound
                    // is drawn again on the cached layer under a clip, and that bound is merged
                    // into the total area.
                    RectF enlargeRect = action.getToEnlargeMindMap().getGraphicMindMapNode().getParentBound();
                    surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().save();
                    List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
                    //设定裁剪区域
                    surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().clipRect(enlargeRect);
                    for (MSGraphic g : graphics) {
                        RectF graphicRect = g.getBound();
                        if (MathUtils.isRectCross(enlargeRect, graphicRect)) {
                            g.draw(surfaceViewAccelerateDrawer.getCachedLayer().getCanvas());
                        }
                    }
                    surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().restore();
                    totalDirtyRect = unionPreviewDirtyRect(totalDirtyRect, enlargeRect);
                }
            }

            List<RectF> currentDirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(totalDirtyRect);
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "准备锁住canvas");
            Canvas canvas;
            // The layer number selects one of two lock flag values passed to the drawer together
            // with the dirty rectangles.
            if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(34603008, currentDirtyRects);
            } else {
                canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(35651584, currentDirtyRects);
            }//获取canvas
            // When the surface cannot be locked, nothing is posted and the recorded graphics are
            // kept, but the timer is still started.
            if (canvas != null) {
                //遍历脏矩形,把cache层对应区域画到canvas
                for (RectF rect : currentDirtyRects) {

                    // Save counts let restoreToCount undo each rectangle's clip. Clips intersect,
                    // so without this, later rectangles would be clipped by earlier ones and could
                    // draw nothing.
                    int count = canvas.save();
                    int cacheTop = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                    int drawedTop = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
                    //把这个矩形的位置画在canvas上
                    canvas.clipRect(rect);
                    surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
                    surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
                    //先把原本的图像画在canvas上
                    canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                    for (int k = 0; k < nameLabelGraphics.size(); k++) {
                        MSGraphic g = nameLabelGraphics.get(k);
                        if (g.isAvailable()) {
                            g.draw(canvas);
                        }
                    }
                    canvas.restoreToCount(count);
                    surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheTop);
                    surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedTop);
                }

                MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "释放了canvas");
                surfaceViewDrawer.postCanvas(canvas);
                // The recorded list is emptied only after a successful post, so a failed lock
                // leaves it for the next refresh.
                drawedGraphics.clear();
            }
            // Restarts the manager timer that the drawing and start handlers reset.
            MSActionDrawerManager.getInstance().startTimer(surfaceViewAccelerateDrawer);
        }


    }

    /**
     * Redraws after an invalidation of the first action's graphic. A graphic on layer 2 redraws
     * recorded graphics on the accelerate layer and refreshes the surface from the cache once no
     * stroke remains. Any other layer rebuilds the affected area of the surface, cached and drawed
     * layers from the background and the selected page's graphics.
     */
    private void doingWithDrawTraceInvalidateMessage(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg traceMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> actions = (List<MSActionDrawTrace>) traceMsg.getData();
        // Only the first action in the message is used.
        MSActionDrawTrace action = actions.get(0);
        RectF invalidRect = action.updateInvalidate();
        MSGraphic graphic = action.getGraphic();
        MSAccelerateDrawLayer currentAccelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        // A null rectangle returns before the counter changes and before the timer is restarted.
        if (invalidRect == null) {
            return;
        }
        // An invalidated graphic that was recorded at stroke start counts as finished, lowering
        // the counter with the same clamp at zero.
        if (drawedGraphics.contains(graphic)) {
            currentTraceGraphicCount--;
            if (currentTraceGraphicCount < 0) {
                currentTraceGraphicCount = 0;//防止计数为负
            }
        }
        if (graphic.getLayer() == 2) {
            //在加速绘制层画出这些图形
            for (int i = 0; i < drawedGraphics.size(); i++) {
                MSGraphic g = drawedGraphics.get(i);
                if (MathUtils.isRectCross(invalidRect, g.getBound())) {
                    g.draw(currentAccelerateLayer.getCanvas());
                }
            }
            //先刷新表层（增量）
            currentAccelerateLayer.syncPreview(invalidRect);
            //最后刷新全部层 （全量）
            if (currentTraceGraphicCount == 0) {
                //画到最上层
                RectF totalDirtyRect = null;
                //得到总的脏矩形
                for (int i = 0; i < drawedGraphics.size(); i++) {
                    // Here the total area takes every recorded graphic with a non-null bound, with
                    // no availability check.
                    RectF invalidateRect = drawedGraphics.get(i).getBound();
                    if (invalidateRect != null) {
                        if (totalDirtyRect == null) {
                            totalDirtyRect = new RectF(invalidateRect);
                        } else {
                            totalDirtyRect.union(invalidateRect);
                        }
                    }
                }
                List<RectF> currentDirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(totalDirtyRect);
                //准备最后一次的刷新并且释放canvas
                Canvas canvas;
                if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(34603008, currentDirtyRects);
                } else {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(35651584, currentDirtyRects);
                }

                //放大思维导图时,把其矩形范围内的图形重新画到cache层
                if (!actions.isEmpty() && actions.get(0) instanceof MSActionAccelerateDrawTraceWithControl) {
                    MSActionAccelerateDrawTraceWithControl action1 = (MSActionAccelerateDrawTraceWithControl) (actions.get(0));
                    if (action1.getToEnlargeMindMap() != null) {
                        RectF enlargeRect = action1.getToEnlargeMindMap().getGraphicMindMapNode().getParentBound();
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().save();
                        List<MSGraphic> graphics = action1.getPage().getGraphicManager().getGraphics();
                        //设定裁剪区域
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().clipRect(enlargeRect);
                        for (MSGraphic g : graphics) {
                            RectF graphicRect = g.getBound();
                            if (MathUtils.isRectCross(enlargeRect, graphicRect)) {
                                g.draw(surfaceViewAccelerateDrawer.getCachedLayer().getCanvas());
                            }
                        }
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().restore();
                        totalDirtyRect = unionPreviewDirtyRect(totalDirtyRect, enlargeRect);
                    }
                }

                // When the lock fails, the recorded list and the drawer's dirty rectangles are
                // cleared, and the early return skips the timer restart.
                if (canvas == null) {
                    drawedGraphics.clear();
                    surfaceViewAccelerateDrawer.clearDirtyRects();
                    return;
                }

                // Each dirty rectangle is filled from the cached bitmap under its own clip, undone
                // with restoreToCount.
                for (int i = 0; i < currentDirtyRects.size(); i++) {
                    RectF rect = currentDirtyRects.get(i);
                    int count = canvas.save();
                    //准备好canvas
                    canvas.clipRect(rect);
                    //把此区域内的数据直接返回到绘制层中
                    canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                    canvas.restoreToCount(count);
                }
                surfaceViewDrawer.postCanvas(canvas);
                drawedGraphics.clear();
            }
        }
        else {
            //先画背景层
            List<MSGraphic> graphics = surfaceViewDrawer.getWhiteboard().getPageManager().getSelectedPage().getGraphicManager().getGraphics();
            List<RectF> currentDirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidRect);
            Canvas canvas;
            // With no stroke in progress, the recorded list is cleared and the surface is locked
            // with a layer-dependent flag. Otherwise the drawer's lockCanvasAndReplaceDirtyRects
            // is used instead.
            if (currentTraceGraphicCount == 0) {
                drawedGraphics.clear();
                if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(34603008, currentDirtyRects);
                } else {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(35651584, currentDirtyRects);
                }
            } else {
                canvas = surfaceViewAccelerateDrawer.lockCanvasAndReplaceDirtyRects(currentDirtyRects);
            }

            // A failed lock clears the drawer's dirty rectangles and returns without restarting
            // the timer.
            if (canvas == null) {
                surfaceViewAccelerateDrawer.clearDirtyRects();
                return;
            }
            // Each rectangle is rebuilt from scratch. The background goes onto the surface and the
            // cached layer, the drawed layer is cleared, and then every page graphic crossing the
            // rectangle is drawn on all three canvases.
            for (RectF rect : currentDirtyRects) {
                int canvasTop = canvas.save();
                int cacheTop = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int drawedTop = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
                //把这个矩形的位置画在canvas上
                canvas.clipRect(rect);
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
                //再画背景
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
                surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

                // The drawed layer is cleared rather than given the background, so it ends up
                // holding only graphics, while the cached layer holds background plus graphics.
                surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                //再画其他图像
                for (MSGraphic g : graphics) {
                    RectF invalidate = g.getBound();
                    if (invalidate != null && MathUtils.isRectCross(rect, invalidate)) {
                        g.draw(canvas);
                        g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
                canvas.restoreToCount(canvasTop);
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheTop);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedTop);
            }
            surfaceViewDrawer.postCanvas(canvas);
        }
        // Reached from both branches unless an early return was taken.
        MSActionDrawerManager.getInstance().startTimer(surfaceViewAccelerateDrawer);

    }

    /**
     * 笔迹开始时切换加速层,并把需要的区域和名字标签刷新到屏幕上
     *
     * @param msg
     */
    private void doingWithTraceDrawStartMessage(MSWBDrawerMessage msg) {
        // Starts strokes. Only the first start while the counter is zero switches the accelerate
        // layer and pushes the cache and name labels to the surface. Every start that gets past
        // its locks records the actions' graphics and raises the counter by one.
        MSActionDrawerManager.getInstance().resetTimer();
        List<MSActionAccelerateDrawTraceWithControl> actions = (List<MSActionAccelerateDrawTraceWithControl>) msg.getData();
        if (currentTraceGraphicCount == 0) {
            //只有在笔记画第一笔的时候才需要开始加速
            surfaceViewAccelerateDrawer.switchAccelerateLayer();
            // An empty action list skips the refresh, but the counter is still raised below.
            if (actions.size() > 0) {
                if (actions.get(0) instanceof MSActionAccelerateDrawTraceWithControl) {
                    MSActionAccelerateDrawTraceWithControl action = actions.get(0);
                    if (action.getToEnlargeMindMap() != null) {
                        //放大思维导图时,只需要把其矩形内容画到cached层
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().save();
                        // In the enlarge case, the parent bound area of the cached layer is
                        // overwritten with the background bitmap, clipped to that bound and
                        // restored afterwards.
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().clipRect(action.getToEnlargeMindMap().getGraphicMindMapNode().getParentBound());
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
                        surfaceViewAccelerateDrawer.getCachedLayer().getCanvas().restore();

                        MSAccelerateDrawLayer currentAccelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
                        List<RectF> currentDirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(action.getToEnlargeMindMap().getGraphicMindMapNode().getParentBound());
                        Canvas canvas;
                        //准备刷新并且锁住canvas
                        if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                            canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(android.R.raw.loaderror, currentDirtyRects);
                        } else {
                            canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(18874368, currentDirtyRects);
                        }

                        // When the lock fails, the method returns before recording graphics or
                        // raising the counter, so the next start switches layers again.
                        if (canvas == null) {
                            return;
                        }
                        //先在画布画底层
                        for (int i = 0; i < currentDirtyRects.size(); i++) {
                            int count = canvas.save();
                            currentAccelerateLayer.getCanvas().save();
                            //准备好canvas
                            canvas.clipRect(currentDirtyRects.get(i));
                            currentAccelerateLayer.getCanvas().clipRect(currentDirtyRects.get(i));
                            //把此区域内的数据直接返回到绘制层中
                            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                            // Within each dirty rectangle the surface gets the cached bitmap,
                            // while the accelerate layer gets the drawed bitmap as the base that
                            // stroke segments are drawn over.
                            currentAccelerateLayer.getCanvas().drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0, 0, backgroundPaint);
                            currentAccelerateLayer.getCanvas().restore();
                            canvas.restoreToCount(count);
                        }
                        surfaceViewDrawer.postCanvas(canvas);
                        // Records graphics and raises the counter here, because the return below
                        // skips the shared code at the end of the method.
                        for (int i = 0; i < actions.size(); i++) {
                            MSActionDrawTrace WithControl = actions.get(i);
                            MSGraphic graphic = WithControl.getGraphic();
                            drawedGraphics.add(graphic);
                        }
                        currentTraceGraphicCount++;
                        return;
                    }
                }
                //得到该画布上所有的名字标签内容
                List<MSGraphic> nameLabelGraphics = actions.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();

                //得到所有名字图像的矩形,把这些矩形的内容直接画到canvas
                ArrayList<RectF> dirtyRects = new ArrayList<>();
                // Dirty rectangles are the bounds of the available name labels that have one.
                for (MSGraphic g : nameLabelGraphics) {
                    if (!g.isAvailable()) {
                        continue;
                    }
                    RectF graphicRect = g.getBound();
                    if (graphicRect != null) {
                        dirtyRects.add(graphicRect);
                    }
                }
                //新增一个脏矩形原点
                RectF pointF = new RectF(0, 0, 0, 0);
                dirtyRects.add(pointF);

                List<RectF> currentDirtyRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
                Canvas canvas;
                //准备刷新并且锁住canvas
                if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(android.R.raw.loaderror, currentDirtyRects);
                } else {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(18874368, currentDirtyRects);
                }
                // A failed lock returns without recording graphics or changing the counter.
                if (canvas == null) {
                    return;
                }
                //先在画布画底层
                for (int i = 0; i < currentDirtyRects.size(); i++) {
                    RectF rectF = currentDirtyRects.get(i);
                    int count = canvas.save();
                    //准备好canvas
                    canvas.clipRect(rectF);
                    //把此区域内的数据直接返回到绘制层中
                    canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                    // Name labels are drawn over the cached bitmap, because the cached layer is
                    // copied to the surface without them.
                    for (int k = 0; k < nameLabelGraphics.size(); k++) {
                        MSGraphic g = nameLabelGraphics.get(k);
                        if (g.isAvailable()) {
                            g.draw(canvas);
                        }
                    }
                    canvas.restoreToCount(count);
                }
                surfaceViewDrawer.postCanvas(canvas);
            }
        }
        //记录正在绘制的图形
        for (int i = 0; i < actions.size(); i++) {
            MSActionDrawTrace action = actions.get(i);
            MSGraphic graphic = action.getGraphic();
            drawedGraphics.add(graphic);
        }
        currentTraceGraphicCount++;
    }

    /**
     * 添加名字标签时把名字标签画到屏幕上并记录下来
     *
     * @param msg
     */
    private void doingWithTraceDrawADDNameLabelMessage(MSWBDrawerMessage msg) {
        // Adds a name label: collects the bounds of available name labels, locks the surface over
        // them, and draws the cached bitmap and then the labels into each rectangle. Each label
        // drawn is added to the recorded graphics, so their bounds join the next full refresh.
        MSWBDrawtraceMsg traceMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> actions = (List<MSActionDrawTrace>) traceMsg.getData();
        List<MSGraphic> nameLabelGraphics = actions.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();
        ArrayList<RectF> dirtyRects = new ArrayList<>();
        for (MSGraphic g : nameLabelGraphics) {
            if (!g.isAvailable()) {
                continue;
            }
            if (g == null) {
                continue;
            }
            RectF bound = g.getBound();
            if (bound != null) {
                dirtyRects.add(bound);
            }
        }

        // With no usable bound there is nothing to refresh, so no lock is taken.
        if (dirtyRects.size() <= 0) {
            return;
        }
        // The surface is locked through the drawer's lockCanvasAndReplaceDirtyRects over the
        // rectangles from getCurrentDirtyRects.
        List<RectF> currentDirtyRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(currentDirtyRects);
        if (canvas == null) {
            return;
        }
        //先在画布画底层
        for (int i = 0; i < currentDirtyRects.size(); i++) {
            RectF rectF = currentDirtyRects.get(i);
            int count = canvas.save();
            //准备好canvas
            canvas.clipRect(rectF);
            //把此区域内的数据直接返回到绘制层中
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            for (int k = 0; k < nameLabelGraphics.size(); k++) {
                MSGraphic g = nameLabelGraphics.get(k);
                if (!g.isAvailable() || !g.isAvailable()) {
                    continue;
                }
                g.draw(canvas);
                // A label is added once per dirty rectangle it is drawn in, so two rectangles and
                // three labels add six entries.
                drawedGraphics.add(g);
            }
            canvas.restoreToCount(count);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Dispatches on message type to the five handlers; any other type does nothing.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_START) {
            doingWithTraceDrawStartMessage(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_DRAWING) {
            doingWithDrawTraceDoingMessage(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_END) {
            doingWithDrawTraceEndMessage(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_INVALIDATE) {
            doingWithDrawTraceInvalidateMessage(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD) {
            doingWithTraceDrawADDNameLabelMessage(msg);
        }
    }


    /**
     * Releases base resources, resets the manager timer and drops the recorded list. After this
     * call, handlers that use the list would throw NullPointerException, so no further messages
     * may be handled.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        MSActionDrawerManager.getInstance().resetTimer();
        if (this.drawedGraphics != null) {
            this.drawedGraphics.clear();
            this.drawedGraphics = null;
        }
    }

}
