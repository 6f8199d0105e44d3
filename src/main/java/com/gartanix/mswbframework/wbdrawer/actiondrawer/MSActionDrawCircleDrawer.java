/*
 * Repaints a whiteboard surface for a circle-drawing action in response to drawer messages: start,
 * doing, end, undo, redo, invalidate and name-label add. Each handler gets the changed region,
 * usually by asking the action, and turns it into dirty rects through surfaceViewDrawer. It then
 * locks the surface canvas for those rects, redraws each returned rect under its own clip and
 * posts the canvas. Start and doing paint only the screen, over the cached layer bitmap, so the
 * cached and drawed layers stay unchanged while the circle is dragged; end writes the circle into
 * both layers. Undo, redo and invalidate rebuild the affected rects from the background layer and
 * the page's graphic list, writing the screen, cached and drawed layers together.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawCircleData;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers only the message types registered in its constructor; surfaceViewDrawer and
 * backgroundPaint are inherited from MSActionNormalDrawer.
 */
public class MSActionDrawCircleDrawer extends MSActionNormalDrawer {

    /**
     * Registers the seven DRAWCIRCLE message types this drawer answers to; doingWithMessage
     * branches on the same seven, so a type added here also needs a branch there.
     */
    public MSActionDrawCircleDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_NAMELABEL_ADD);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_START) {
            doingWithDrawCircleStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_DOING) {
            doingWithDrawCircleDoing(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_END) {
            doingWithDrawCircleEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_UNDO) {
            doingWithDrawCircleUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_REDO) {
            doingWithDrawCircleRedo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_INVALIDATE) {
            doingWithDrawCircleInvalidate(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.DRAWCIRCLE_NAMELABEL_ADD){
            doingWithCircleDrawADDNameLabelMessage(message);
        }
    }

    /**
     * Returns early, posting nothing, if the action, its graphic or the bound from updateStart is
     * null. After the repaint it registers the circle as the page's operating graphic.
     */
    private void doingWithDrawCircleStart(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        if (action == null)
            return;
        MSGraphicCircle currentGraphicRectangle = action.getGraphic();
        if (currentGraphicRectangle == null)
            return;

        // updateStart is called before any drawing; a null result stops the handler before the
        // canvas is locked, so no lock is left open.
        RectF bound = action.updateStart();
        if (bound == null) {
            return;
        }
        // The dirty list is built from name-label bounds only, skipping labels that are
        // unavailable or have no bound; the bound above serves only as the go/no-go check.
        ArrayList<RectF> dirtyRect = new ArrayList<>();
        List<MSGraphic> labelGraphicList = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic msGraphic : labelGraphicList) {
            if (!msGraphic.isAvailable())
                continue;
            RectF labelBound = msGraphic.getBound();
            if (labelBound != null)
                dirtyRect.add(labelBound);
        }
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRects(dirtyRect);
        // A null locked canvas ends the handler without drawing or posting.
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        // From here on, the rects redrawn are the ones reported by the lock, replacing the
        // requested list.
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            // save, clipRect and restoreToCount bracket each rect, so one rect's clip never limits
            // drawing in the next.
            int count = canvas.save();
            canvas.clipRect(rect);
            // Draw order sets stacking: the cached layer bitmap at the origin as the base, then
            // the circle, then the available labels on top.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            currentGraphicRectangle.draw(canvas);

            for (int j = 0; j < labelGraphicList.size(); ++j) {
                MSGraphic graphic = labelGraphicList.get(j);
                if (!graphic.isAvailable())
                    continue;
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }
        surfaceViewDrawer.postCanvas(canvas);
        // Set after the canvas is posted; later handlers that call drawOperatingGraphic, such as
        // end, undo and redo, will paint this circle on the screen.
        action.getPage().getGraphicManager().setOperatingGraphic(currentGraphicRectangle);
    }

    /**
     * Redraws the screen for each drag step. The action and graphic are used without the null
     * checks that start makes, and the bound from updateDoing is the only early exit before
     * locking.
     */
    private void doingWithDrawCircleDoing(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        MSGraphicCircle currentGraphicCircle = action.getGraphic();
        ArrayList<RectF> dirtyRect = new ArrayList<>();
        RectF bound = action.updateDoing();
        if (bound == null) {
            return;
        }
        if (bound != null) {
            dirtyRect.add(bound);
        }
        // Every label's bound goes into the dirty list whether or not the label is available, but
        // only available labels are drawn below.
        List<MSGraphic> labelGraphicList = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic msGraphic : labelGraphicList) {
            dirtyRect.add(msGraphic.getBound());
        }
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRects(dirtyRect);
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        // The per-rect repaint matches start: cached bitmap, the circle at its current size, then
        // available labels.
        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            int count = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            currentGraphicCircle.draw(canvas);
            for (int j = 0; j < labelGraphicList.size(); ++j) {
                MSGraphic graphic = labelGraphicList.get(j);
                if (!graphic.isAvailable())
                    continue;
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Commits the finished circle. It grows the bound from updateEnd to cover the labels, draws
     * circle and labels into the cached and drawed layers, then refreshes the screen from the
     * cached layer.
     */
    private void doingWithDrawCircleEnd(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        MSGraphicCircle currentGraphicCircle = action.getGraphic();
        RectF bound = action.updateEnd();
        if (bound == null)
            return;
        List<MSGraphic> labelGraphicList = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        // RectF.union grows bound in place to cover each available label; for example a circle
        // bound (10,10,50,50) and a label (40,60,80,70) give (10,10,80,70), so a single region
        // covers both.
        for (MSGraphic msGraphic : labelGraphicList) {
            if (!msGraphic.isAvailable())
                continue;
            bound.union(msGraphic.getBound());
        }
        // The layers are written before the screen lock, so they already hold the circle and
        // labels even if the lock below returns null.
        currentGraphicCircle.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        currentGraphicCircle.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        for (MSGraphic msGraphic : labelGraphicList) {
            if (!msGraphic.isAvailable())
                continue;
            msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(bound);
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            // The screen canvas and both layer canvases are saved and clipped to the same rect,
            // then each is restored to its own count, so layer writes stay inside the rect being
            // refreshed.
            int countCanvas = canvas.save();
            int countCachedLayerCanvas = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int countDrawedLayerCanvas = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectFList.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectFList.get(i));
            // drawingTopGraphics runs on both layers for this rect before the cached bitmap is
            // copied, so whatever it paints reaches the screen in the same pass.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), rectFList.get(i), action.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), rectFList.get(i), action.getPage());
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            // Trace graphics and the operating graphic go on the screen only; the layers never
            // receive them here.
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(countCanvas);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(countCachedLayerCanvas);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(countDrawedLayerCanvas);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Rebuilds the region returned by updateUndo from scratch. The screen and cached layer start
     * from the background bitmap, the drawed layer starts transparent, and every intersecting
     * graphic is drawn into all three in list order.
     */
    private void doingWithDrawCircleUndo(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        RectF updateRect = action.updateUndo();
        List<MSGraphic> graphicList = action.getPage().getGraphicManager().getGraphics();
        // updateRect is passed on as returned; there is no null check on it before the rects are
        // computed.
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(updateRect);
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            int canvasCount = canvas.save();
            int cachedLayerCanvasCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCanvasCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
            // The background layer, not the cached layer, is the base here, because the cached
            // layer is itself being rebuilt in this rect.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // Color 0 with PorterDuff.Mode.CLEAR erases the drawed layer within the clip, so that
            // layer ends up holding only graphics, with no background.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            for (int j = 0; j < graphicList.size(); ++j) {
                MSGraphic msGraphic = graphicList.get(j);
                RectF graphicUpdateRect = msGraphic.getBound();
                // Only graphics whose bound crosses this rect are drawn; graphics with a null
                // bound are never drawn.
                if (graphicUpdateRect != null && MathUtils.isRectCross(rect, graphicUpdateRect)) {
                    // Graphics with a running operation are left out of all three canvases;
                    // drawOperatingGraphic below paints the operating one on the screen only.
                    if (msGraphic.isOperationRunning())
                        continue;
                    msGraphic.draw(canvas);
                    msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(canvasCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCanvasCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCanvasCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Same rebuild as undo, driven by the region from updateRedo: background base, cleared drawed
     * layer, intersecting idle graphics into all three canvases, then trace and operating graphics
     * on the screen.
     */
    private void doingWithDrawCircleRedo(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        RectF updateRect = action.updateRedo();
        List<MSGraphic> graphicList = action.getPage().getGraphicManager().getGraphics();
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(updateRect);
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            int canvasCount = canvas.save();
            int cachedLayerCanvasCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCanvasCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            for (int j = 0; j < graphicList.size(); ++j) {
                MSGraphic msGraphic = graphicList.get(j);
                RectF graphicUpdateRect = msGraphic.getBound();
                if (graphicUpdateRect != null && MathUtils.isRectCross(rect, graphicUpdateRect)) {
                    if (msGraphic.isOperationRunning())
                        continue;
                    msGraphic.draw(canvas);
                    msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(canvasCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCanvasCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCanvasCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Same rebuild as undo for the region from updateInvalidate, with two differences: graphics
     * with running operations are drawn too, and no trace or operating graphics are painted
     * afterwards.
     */
    private void doingWithDrawCircleInvalidate(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        RectF updateRect = action.updateInvalidate();
        List<MSGraphic> graphicList = action.getPage().getGraphicManager().getGraphics();
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(updateRect);
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            int canvasCount = canvas.save();
            int cachedLayerCanvasCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCanvasCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Graphics are drawn into all three canvases in list order, so later entries in
            // getGraphics cover earlier ones where they overlap.
            for (int j = 0; j < graphicList.size(); ++j) {
                MSGraphic msGraphic = graphicList.get(j);
                RectF graphicUpdateRect = msGraphic.getBound();
                if (graphicUpdateRect != null && MathUtils.isRectCross(rect, graphicUpdateRect)) {
                    msGraphic.draw(canvas);
                    msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(canvasCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCanvasCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCanvasCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
    /**
     * Refreshes the screen where name labels sit. It starts from the cached bitmap, adds trace and
     * operating graphics, then puts the available labels on top; the cached and drawed layers are
     * not changed.
     */
    private void doingWithCircleDrawADDNameLabelMessage(MSWBDrawerMessage message) {
        MSWBDrawerDrawCircleData data = (MSWBDrawerDrawCircleData) message.getData();
        MSActionDrawCircle action = data.actionDrawCircle;
        ArrayList<RectF> dirtyRect = new ArrayList<>();
        List<MSGraphic> labelGraphicList = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic msGraphic : labelGraphicList) {
            if (!msGraphic.isAvailable())
                continue;
            RectF labelBound = msGraphic.getBound();
            if (labelBound != null)
                dirtyRect.add(labelBound);
        }
        // With no available label that has a bound, there is no region to repaint, so the canvas
        // is never locked.
        if (dirtyRect.size() <= 0)
            return;
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRects(dirtyRect);
        final MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rectFList);
        if (lockedCanvas == null)
            return;
        rectFList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); ++i) {
            RectF rect = rectFList.get(i);
            int count = canvas.save();
            canvas.clipRect(rect);
            // The cached layer bitmap is the base, so everything already committed there reappears
            // under the labels without redrawing each graphic.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            for (int j = 0; j < labelGraphicList.size(); ++j) {
                MSGraphic graphic = labelGraphicList.get(j);
                if (!graphic.isAvailable())
                    continue;
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
}
