/*
 * Renders handwriting strokes through an accelerated drawing layer. doingWithMessage routes start,
 * drawing, end, invalidate and name-label messages to separate handlers. A start message records
 * the stroke graphics and, when no stroke is pending, switches the accelerated layer and repaints
 * the surface from the cached layer plus name labels. Drawing messages paint incremental path
 * segments onto the accelerated layer and preview the union of the changed areas. End and
 * invalidate messages commit or repair pixels, and once the shared counter
 * currentTraceGraphicCount falls to zero they repaint the surface over the bounds collected in
 * drawedGraphics and restart the manager timer. Start must therefore precede drawing and end for
 * the same traces.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawTraceWithRecognize;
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
import com.gartanix.mswbframework.wbdrawer.MSWBDrawtraceRecognizeMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Message-driven drawer that needs an MSSurfaceViewAccelerateDrawer. Its handlers share two pieces
 * of state: the in-progress stroke count and the list of graphics drawn since the last full
 * surface refresh.
 */
public class MSActionAccelerateDrawTraceWithRecognize extends MSActionNormalDrawer {

    /**
     * Log tag used by the end handler around locking and posting the surface canvas.
     */
    private static final String TAG = "MSActionAccelerateDrawTraceWithRecognize";

    /**
     * The same object as the drawer passed to the constructor, cast once so the accelerated-layer
     * methods are reachable; the cast throws ClassCastException for any other drawer type.
     */
    private MSSurfaceViewAccelerateDrawer surfaceViewAccelerateDrawer;
    /**
     * Set up in the constructor as a translucent yellow fill.
     */
    private Paint debugPaint = new Paint();
    /**
     * Strokes in progress: start adds one per message, end subtracts one per trace, invalidate
     * subtracts one for a recorded graphic, and it is clamped at zero; zero triggers the full
     * surface refresh and lets the next start switch layers.
     */
    private int currentTraceGraphicCount = 0;

    /**
     * Graphics drawn since the last full refresh; the union of their bounds decides which surface
     * area is repainted when the count reaches zero, and it is cleared after a successful post.
     */
    private List<MSGraphic> drawedGraphics = new ArrayList<MSGraphic>();


    public MSActionAccelerateDrawTraceWithRecognize(MSSurfaceViewDrawer drawer) {
        super(drawer);
        // Registers the four stroke message types this drawer answers; the name-label type is
        // dispatched in doingWithMessage but not registered here.
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_DRAWING);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_INVALIDATE);

        surfaceViewAccelerateDrawer = (MSSurfaceViewAccelerateDrawer) drawer;

        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x80ffff00);
    }

    @Override
    public boolean isAccelerateDrawer() {
        return true;
    }

    /**
     * Short-circuit order matters: prepareAccelerationForDrawing runs only when the superclass
     * already accepts the message, so unrelated messages never prepare acceleration.
     */
    @Override
    public boolean isDealWithMessage(MSWBDrawerMessage message) {
        return super.isDealWithMessage(message) && surfaceViewAccelerateDrawer.prepareAccelerationForDrawing();
    }

    /**
     * doing消息
     *
     * @param message
     */
    private void doingWithDrawTraceDoingMessage(MSWBDrawerMessage message) {
        // Pairs with the startTimer calls at the end of the end and invalidate handlers, resetting
        // the manager timer while strokes are still being extended.
        MSActionDrawerManager.getInstance().resetTimer();

        MSWBDrawtraceRecognizeMsg traceDrawingMsg = (MSWBDrawtraceRecognizeMsg) message;
        List<MSActionDrawTraceWithRecognize> actionDrawTraceList = (List<MSActionDrawTraceWithRecognize>) traceDrawingMsg.getData();

        MSAccelerateDrawLayer accelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();

        RectF previewRect = null;
        // For each trace: updateDoing yields the minimal changed area, that area joins the preview
        // union, the current segment is painted on the accelerated canvas, and the paths are
        // swapped so the next update continues from this segment.
        for (int i = 0; i < actionDrawTraceList.size(); i++) {
            MSActionDrawTraceWithRecognize actionDrawTrace = actionDrawTraceList.get(i);

            RectF rectF = actionDrawTrace.updateDoing(); //获取到了最小绘图区域
            previewRect = unionPreviewDirtyRect(previewRect, rectF);

            MSGraphic graphic = actionDrawTrace.getGraphic();
            MSGraphicTrace graphicTrace = (MSGraphicTrace) graphic;
            graphicTrace.drawCurrentToDrawPath(accelerateLayer.getCanvas());
            graphicTrace.swapLastAndCurrentPaths();
        }
        // previewRect stays null when every trace returned a null or empty area.
        accelerateLayer.syncPreview(previewRect); //增量更新预览
    }

    /**
     * Grows the preview union without touching the traces' own rects. Null or empty input is
     * skipped so a zero-size rect never seeds the union. Example: null plus (0,0,10,10) gives a
     * copy (0,0,10,10); adding (5,5,20,20) then yields (0,0,20,20).
     */
    private RectF unionPreviewDirtyRect(RectF previewRect, RectF rectF) {
        if (rectF == null || rectF.isEmpty()) {
            return previewRect;
        }
        if (previewRect == null) {
            return new RectF(rectF);
        }
        previewRect.union(rectF);
        return previewRect;
    }

    /**
     * end消息 处理
     *
     * @param message
     */
    private void doingWithDrawTraceEndMessage(MSWBDrawerMessage message) {
        // End handler: commits finished strokes to the persistent layers and, once nothing is
        // pending, refreshes the surface.
        List<MSActionDrawTraceWithRecognize> actionDrawTraces = (List<MSActionDrawTraceWithRecognize>) message.getData();

        MSAccelerateDrawLayer accelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        RectF previewRect = null;

        for (int i = 0; i < actionDrawTraces.size(); i++) {
            MSActionDrawTraceWithRecognize actionDrawTrace = actionDrawTraces.get(i);


            // updateEnd returns the final changed area, merged into the preview union just as in
            // the drawing handler.
            RectF rect = actionDrawTrace.updateEnd();
            previewRect = unionPreviewDirtyRect(previewRect, rect);
            actionDrawTrace.getPage();
            MSGraphic graphic = actionDrawTrace.getGraphic();


            MSGraphicTrace graphicTrace = (MSGraphicTrace) graphic;
            graphicTrace.drawCurrentToDrawPath(accelerateLayer.getCanvas());
            graphicTrace.swapLastAndCurrentPaths();
            // Subtracted once per trace, while start added only one per message, so a multi-trace
            // end can push the count below zero; the clamp further down handles that.
            currentTraceGraphicCount--;



            // The full graphic goes onto both the cached and the drawn layer so later repaints
            // from the cached bitmap include the finished stroke.
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        // Name labels come from the first trace's page, so the list must be non-empty or get(0)
        // throws IndexOutOfBoundsException.
        List<MSGraphic> lstNameLabelGraphics = actionDrawTraces.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();

        for (int i = 0; i < lstNameLabelGraphics.size(); i++) {
            MSGraphic graphic = lstNameLabelGraphics.get(i);
            // Unavailable labels are skipped; available ones are painted onto the cached and drawn
            // layers after the strokes so they stay on top.
            if (graphic.isAvailable()) {
                //重绘到 cacheLayer上面去
                graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                //重绘到 绘图层上面去
                graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
        }


        // Example: one start with one trace gives a count of 1; an end carrying two traces leaves
        // -1, reset here to 0.
        if (currentTraceGraphicCount < 0) {
            currentTraceGraphicCount = 0;
        }
        //所有笔迹都结束后统一刷新
        if (currentTraceGraphicCount == 0) {
            // The preview sync and surface refresh happen only after the last pending stroke ends,
            // so overlapping strokes cause a single repaint.
            accelerateLayer.syncPreview(previewRect); //加速过程预览
            RectF unionDirtyRect = null;
            //1.求所有涂鸦区域的并集
            for (MSGraphic graphic : drawedGraphics) {
                if (!graphic.isAvailable()) {
                    continue;
                }


                RectF unionRectF = graphic.getBound();
                if (unionRectF == null) {
                    continue;
                }
                if (unionDirtyRect == null) {
                    unionDirtyRect = new RectF(unionRectF);
                } else {
                    unionDirtyRect.union(unionRectF);
                }
            }

            // The returned list is used both to lock the surface and as the clip areas for the
            // repaint loop below.
            List<RectF> dirtyRectFs = surfaceViewDrawer.getCurrentDirtyRectsByRect(unionDirtyRect);

            Canvas canvas = null;
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "准备锁住canvas");
            // The lock flag is chosen by whether the accelerated drawer's current layer number is
            // 0.
            if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                        34603008,
                        dirtyRectFs);
            } else {
                canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                        35651584,
                        dirtyRectFs);
            }


            // When the lock fails, drawedGraphics is kept and the timer below still starts.
            if (canvas != null) {
                //循环遍历dirtyRectFs列表进行重绘
                for (RectF dirtyRect : dirtyRectFs) {

                    // 保存画布状态
                    int canvasSaveCount = canvas.save();

                    // The layer canvases are saved and clipped alongside the surface canvas and
                    // restored per rect, so they leave each iteration unclipped for later
                    // full-size draws.
                    int cacheLayerCanvasSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                    int drawLayerCanvasSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();


                    // 把脏矩形裁剪到canvas上
                    canvas.clipRect(dirtyRect);

                    // 把脏矩形裁剪到缓存层上
                    surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
                    surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

                    // 将kCachedLayer中已绘制好的内容贴在画布上，达到刷新目的
                    canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);


                    //重绘姓名标签
                    for (int i = 0; i < lstNameLabelGraphics.size(); i++) {
                        MSGraphic msGraphic = lstNameLabelGraphics.get(i);
                        if (!msGraphic.isAvailable()) {
                            continue;
                        }
                        //仅仅画到这里，其它的图层都没有呀，使用另一套画法
                        msGraphic.draw(canvas);
                    }


                    // 恢复画布状态
                    canvas.restoreToCount(canvasSaveCount);

                    // 恢复缓存canvas的绘制状态
                    surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheLayerCanvasSaveCount);
                    surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawLayerCanvasSaveCount);

                }
                MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "释放了canvas");
                // The recorded graphics are cleared only after the canvas is posted, so the next
                // refresh covers only strokes started later.
                surfaceViewDrawer.postCanvas(canvas);
                drawedGraphics.clear();
            }
            MSActionDrawerManager.getInstance().startTimer(surfaceViewAccelerateDrawer);
        }
    }


    /**
     * 擦除
     *
     * @param message
     */
    private void doingWithDrawTraceInvalidateMessage(MSWBDrawerMessage message) {
        // Invalidate handler: only the first trace in the message is used.
        MSWBDrawtraceRecognizeMsg traceInvalidMsg = (MSWBDrawtraceRecognizeMsg) message;
        List<MSActionDrawTraceWithRecognize> actionDrawTraceList = (List<MSActionDrawTraceWithRecognize>) traceInvalidMsg.getData();
        MSActionDrawTraceWithRecognize actionDrawTrace = actionDrawTraceList.get(0);


        //更新影响区域
        RectF updateRectF = actionDrawTrace.updateInvalidate();

        MSGraphic graphic = actionDrawTrace.getGraphic();

        MSAccelerateDrawLayer accelerateDrawLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();

        // A null affected area returns before any counter, layer or timer change.
        if (updateRectF == null) {
            return;
        }
        // The count drops only when the invalidated graphic was recorded by a start message, and
        // it is clamped at zero.
        if (drawedGraphics.contains(graphic)) {
            currentTraceGraphicCount--;
            if (currentTraceGraphicCount < 0) {
                currentTraceGraphicCount = 0;
            }
        }

        //remove 笔迹和文本涂改（图层2）
        if (graphic.getLayer() == 2) {

            for (int i = 0; i < drawedGraphics.size(); i++) {
                MSGraphic graphicInDrawedGraphics = drawedGraphics.get(i);
                RectF traceBoundRect = graphicInDrawedGraphics.getBound();
                if (MathUtils.isRectCross(updateRectF, traceBoundRect)) {
                    graphicInDrawedGraphics.draw(accelerateDrawLayer.getCanvas());
                }
            }


            accelerateDrawLayer.syncPreview(updateRectF);// 预览

            if (currentTraceGraphicCount == 0) {
                RectF unionDirtyRect = null;
                // Unlike the end handler, this union includes every recorded graphic that has a
                // bound, whether or not it is available.
                for (int i = 0; i < drawedGraphics.size(); i++) {
                    RectF boundRect = drawedGraphics.get(i).getBound();
                    if (boundRect == null) {
                        continue;
                    }
                    if (unionDirtyRect == null) {
                        unionDirtyRect = new RectF(boundRect);
                    } else {
                        unionDirtyRect.union(boundRect);
                    }
                }
                List<RectF> dirtyRectFs = surfaceViewDrawer.getCurrentDirtyRectsByRect(unionDirtyRect);
                Canvas canvas = null;
                if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                            34603008
                            , dirtyRectFs);
                } else {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                            35651584
                            , dirtyRectFs);
                }
                // On lock failure the recorded graphics and the accelerated drawer's dirty rects
                // are dropped and the method returns without starting the timer.
                if (canvas == null) {
                    drawedGraphics.clear();
                    surfaceViewAccelerateDrawer.clearDirtyRects();
                    return;
                }
                for (RectF dirtyRect : dirtyRectFs) {
                    // 保存画布状态
                    int canvasSaveCount = canvas.save();
                    canvas.clipRect(dirtyRect);
                    // 把kCachedLayer上的图像画到canvas上
                    canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                    // 恢复画布状态
                    canvas.restoreToCount(canvasSaveCount);
                }
                surfaceViewDrawer.postCanvas(canvas);
                drawedGraphics.clear();
            }
        } else {
            // Other layers: the affected area is rebuilt from the background bitmap plus every
            // page graphic crossing it, and the cached and drawn layers are rebuilt the same way.
            List<MSGraphic> graphicsInCurrentPage = surfaceViewDrawer.getWhiteboard().getPageManager().getSelectedPage().getGraphicManager().getGraphics();
            List<RectF> dirtyRectFs = surfaceViewDrawer.getCurrentDirtyRectsByRect(updateRectF);
            Canvas canvas = null;
            // With nothing pending, the recorded list is cleared and the surface is locked with
            // the layer-dependent flag; otherwise lockCanvasAndReplaceDirtyRects is used and the
            // recorded graphics of the ongoing strokes are kept.
            if (currentTraceGraphicCount == 0) {
                drawedGraphics.clear();
                if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                            34603008
                            , dirtyRectFs);
                } else {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                            35651584
                            , dirtyRectFs);
                }
            } else {
                canvas = surfaceViewAccelerateDrawer.lockCanvasAndReplaceDirtyRects(dirtyRectFs);
            }
            if (canvas == null) {
                surfaceViewAccelerateDrawer.clearDirtyRects();
                return;
            }


            for (int i = 0; i < dirtyRectFs.size(); i++) {
                RectF rect = dirtyRectFs.get(i);


                // 保存画布状态
                int canvasSaveCount = canvas.save();

                // The layer canvases get the same save, clip and restore as the surface canvas so
                // the reset below stays inside this dirty rect.
                int cacheLayerCanvasSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int drawLayerCanvasSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();


                // 把脏矩形裁剪到canvas上
                canvas.clipRect(rect);

                // 把脏矩形裁剪到缓存层上
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);


                // 直接使用kBackgroundLayer设置canvas
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

                // 用背景重置缓存层，并清空绘图层
                surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
                surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);


                //重画当前页中与脏矩形相交的graphic
                for (MSGraphic graphicInPage : graphicsInCurrentPage) {
                    // Graphics without a bound are skipped; each one that crosses the rect is
                    // painted onto all three canvases so they stay consistent inside the rect.
                    RectF boundGraphicInPage = graphicInPage.getBound();
                    if (boundGraphicInPage == null) {
                        continue;
                    }
                    if (MathUtils.isRectCross(rect, boundGraphicInPage)) {
                        graphicInPage.draw(canvas);
                        // 同步画到绘图层和缓存层
                        graphicInPage.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        graphicInPage.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }

                // 恢复画布状态
                canvas.restoreToCount(canvasSaveCount);

                // 恢复缓存canvas的绘制状态
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheLayerCanvasSaveCount);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawLayerCanvasSaveCount);
            }


            surfaceViewDrawer.postCanvas(canvas);
        }

        // Reached by both branches unless an early return happened, restarting the timer that the
        // start and drawing handlers reset.
        MSActionDrawerManager.getInstance().startTimer(surfaceViewAccelerateDrawer);
    }


    /**
     * 涂鸦即笔迹，绘制
     *
     * @param message
     */
    private void doingWithTraceDrawStartMessage(MSWBDrawerMessage message) {
        // Start handler: the refresh below runs only when no stroke is pending; the graphics are
        // then recorded and the count increased.
        MSActionDrawerManager.getInstance().resetTimer();

        List<MSActionDrawTraceWithRecognize> lstActionDrawTrace = (List<MSActionDrawTraceWithRecognize>) message.getData();


        // Switching the accelerated layer only at zero keeps strokes that overlap in time on the
        // same layer.
        if (currentTraceGraphicCount == 0) {

            //切换当前的SurfaceViewAccelerateDrawer的绘图层
            surfaceViewAccelerateDrawer.switchAccelerateLayer();
            //1.新开始绘图时将缓存层的图像绘制到指定区域中，用于刷新清除原来内容的作用
            //2.拿到准备刷新的脏矩阵

            if (lstActionDrawTrace.size() > 0) {
                // Collects the bounds of available labels that have one, so the first repaint also
                // covers the label areas.
                List<MSGraphic> lstNameLabelGraphics = lstActionDrawTrace.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();
                ArrayList<RectF> graphicNameLabelBounds = new ArrayList<>();
                for (MSGraphic graphic : lstNameLabelGraphics) {
                    if (!graphic.isAvailable()) {
                        continue;
                    }
                    RectF unionRectF = graphic.getBound();
                    if (unionRectF == null) {
                        continue;
                    }
                    graphicNameLabelBounds.add(unionRectF);
                }

                // Appending a zero-size rect keeps the list passed on non-empty even when no label
                // has bounds.
                RectF zeroRectF = new RectF(0, 0, 0, 0);
                graphicNameLabelBounds.add(zeroRectF);


                List<RectF> dirtyRectFs = surfaceViewDrawer.getCurrentDirtyRects(graphicNameLabelBounds);

                Canvas canvas = null;
                // Layer-dependent lock flag, chosen the same way as in the other handlers.
                if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                            android.R.raw.loaderror
                            , dirtyRectFs);
                } else {
                    canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(
                            18874368
                            , dirtyRectFs);
                }

                // A failed lock returns before the graphics are recorded and the count is
                // increased, so such a stroke is never counted as pending.
                if (canvas == null) {
                    return;
                }
                for (int i = 0; i < dirtyRectFs.size(); i++) {
                    RectF rect = dirtyRectFs.get(i);
                    // 保存画布状态
                    int saveCount = canvas.save();
                    // 裁剪画布到 请求的 dirtyRectF
                    canvas.clipRect(rect);
                    // Each dirty rect is restored from the cached bitmap, which clears leftover
                    // accelerated pixels there, and then the available name labels are painted
                    // over it.
                    canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                    //重绘姓名标签
                    for (int j = 0; j < lstNameLabelGraphics.size(); j++) {
                        MSGraphic msGraphic = lstNameLabelGraphics.get(j);
                        if (!msGraphic.isAvailable()) {
                            continue;
                        }
                        //仅仅画到这里，其它的图层都没有呀，使用另一套画法
                        msGraphic.draw(canvas);
                    }
                    // 恢复画布状态
                    canvas.restoreToCount(saveCount);
                }
                surfaceViewDrawer.postCanvas(canvas);
            }
        }

        // Every trace's graphic is recorded so the refresh union covers it; the count then rises
        // by one per message, even for an empty list.
        for (int i = 0; i < lstActionDrawTrace.size(); i++) {
            MSActionDrawTraceWithRecognize actionDrawTrace = lstActionDrawTrace.get(i);
            MSGraphic graphic = actionDrawTrace.getGraphic();
            // 添加当前的
            drawedGraphics.add(graphic);
        }

        // 记录进行中的笔迹数量
        currentTraceGraphicCount++;

    }


    /**
     * 添加姓名标签后重绘
     *
     * @param message
     */
    private void doingWithTraceDrawADDNameLabelMessage(MSWBDrawerMessage message) {

        // Name-label handler: it repaints the label areas from the cached bitmap plus the labels
        // and records the labels for the next refresh.
        MSWBDrawtraceRecognizeMsg traceDrawingMsg = (MSWBDrawtraceRecognizeMsg) message;
        List<MSActionDrawTraceWithRecognize> lstActionDrawTrace = (List<MSActionDrawTraceWithRecognize>) traceDrawingMsg.getData();

        List<MSGraphic> lstNameLabelGraphics = lstActionDrawTrace.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();

        ArrayList<RectF> graphicNameLabelBounds = new ArrayList<>();
        for (MSGraphic graphic : lstNameLabelGraphics) {
            if (!graphic.isAvailable() || graphic == null) {
                continue;
            }
            RectF unionRectF = graphic.getBound();
            if (unionRectF == null) {
                continue;
            }
            graphicNameLabelBounds.add(unionRectF);
        }

        // If no label has bounds there is nothing to repaint, and the method returns before
        // locking.
        if (graphicNameLabelBounds.size() <= 0) {
            return;
        }
        List<RectF> dirtyRectFs = surfaceViewDrawer.getCurrentDirtyRects(graphicNameLabelBounds);
        // Locks with lockCanvasAndReplaceDirtyRects instead of a layer flag, so it does not depend
        // on the stroke count.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRectFs);

        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRectFs.size(); i++) {
            RectF rect = dirtyRectFs.get(i);
            // 保存画布状态
            int saveCount = canvas.save();
            // 裁剪画布到 请求的 dirtyRectF
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            //重绘姓名标签
            for (int j = 0; j < lstNameLabelGraphics.size(); j++) {
                // Labels are added to drawedGraphics once per dirty rect, so one label may appear
                // several times; the union of bounds is unchanged by repeats.
                MSGraphic msGraphic = lstNameLabelGraphics.get(j);
                if (!msGraphic.isAvailable() || msGraphic == null) {
                    continue;
                }
                //仅仅画到这里，其它的图层都没有呀，应该只有这个图层使用这种画法
                msGraphic.draw(canvas);
                // 添加当前姓名标签
                drawedGraphics.add(msGraphic);
            }
            // 恢复画布状态
            canvas.restoreToCount(saveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);

    }


    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        // Dispatches on the message type; any other type is ignored.
        if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_START) {
            doingWithTraceDrawStartMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_DRAWING) {
            doingWithDrawTraceDoingMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_END) {
            doingWithDrawTraceEndMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_INVALIDATE) {
            doingWithDrawTraceInvalidateMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD) {
            doingWithTraceDrawADDNameLabelMessage(message);
        }
    }


    /**
     * Resets the manager timer and empties the recorded graphics, then sets the list to null.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        MSActionDrawerManager.getInstance().resetTimer();
        if (drawedGraphics != null) {
            drawedGraphics.clear();
            drawedGraphics = null;
        }
    }
}
