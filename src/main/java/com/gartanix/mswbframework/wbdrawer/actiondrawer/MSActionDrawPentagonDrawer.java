/*
 * Renders the screen updates for a pentagon-drawing action on a surface view, driven by typed
 * drawer messages. The constructor registers seven message types, and doingWithMessage sends each
 * one to a handler. Each handler takes the action from the message data, asks it for an updated
 * rectangle, turns that into dirty rectangles through surfaceViewDrawer, locks the canvas for
 * them, repaints each rectangle under a clip and posts the canvas. Start, doing and name-label
 * messages paint onto the screen canvas only, with the cached layer bitmap as the base. End writes
 * the pentagon into the cached and drawed layers; undo, redo and invalidate rebuild both layers
 * inside the dirty area from the background layer and the page's graphics.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawPentagon;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawPentagonData;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制五边形
 */
public class MSActionDrawPentagonDrawer extends MSActionNormalDrawer {

    /**
     * The seven keys registered here match the seven branches in doingWithMessage, so a new
     * message type needs both a key here and a branch there.
     */
    public MSActionDrawPentagonDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_START);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_END);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWPENTAGON_NAMELABEL_ADD);
    }

    /**
     * Compares the message type against each registered key in turn; a type that matches none of
     * them does nothing.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_START) {
            doingWithDrawPentagonStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_DOING) {
            doingWithDrawPentagonDoing(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_END) {
            doingWithDrawPentagonEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_UNDO) {
            doingWithDrawPentagonUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_REDO) {
            doingWithDrawPentagonRedo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_INVALIDATE) {
            doingWithDrawPentagonInvalidate(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWPENTAGON_NAMELABEL_ADD) {
            // This handler reads the same MSWBDrawerDrawPentagonData and casts its action to
            // MSActionDrawPentagon, like the other handlers here.
            doingWithHexagonDrawADDNameLabelMessage(message);
        }
    }

    /**
     * updateStart supplies the pentagon's starting bound; a null result means there is nothing to
     * show, so the handler returns before building dirty rectangles or locking the canvas.
     */
    private void doingWithDrawPentagonStart(MSWBDrawerMessage message) {
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon pentagonAction = (MSActionDrawPentagon) data.actionPentagon;
        MSGraphicPentagon pentagon = pentagonAction.getGraphic();
        RectF currentBound = pentagonAction.updateStart();
        if (currentBound == null) {
            return;
        }
        //1.计算脏区
        List<RectF> dirtyRects = new ArrayList<>();
        // The dirty list is seeded only from name labels that are available and have a non-null
        // bound, so those labels are repainted above the new shape.
        List<MSGraphic> nameLabels = pentagonAction.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabel : nameLabels) {
            if (!nameLabel.isAvailable()) {
                continue;
            }
            RectF bound = nameLabel.getBound();
            if (bound != null) {
                dirtyRects.add(bound);
            }
        }
        // getCurrentDirtyRects returns a new list that replaces the one built above; only that
        // list is used to lock the canvas.
        dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        //2.锁定脏区
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        // The locked canvas reports its own redraw rectangles, and the loop repaints those rather
        // than the requested list, because only those areas were handed out for drawing.
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF dirtyRect = dirtyRects.get(i);
            // save, clipRect and restoreToCount go together for each rectangle, so one rectangle's
            // clip does not narrow the drawing of the next.
            int saveLayer = canvas.save();
            canvas.clipRect(dirtyRect);
            // Copying the cached layer bitmap first wipes any earlier preview of the pentagon
            // inside the clip; the pentagon is then drawn, and available name labels are drawn
            // after it so they stay on top.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            pentagon.draw(canvas);
            for (int j = 0; j < nameLabels.size(); j++) {
                MSGraphic graphic = nameLabels.get(j);
                if (!graphic.isAvailable()) {
                    continue;
                }
                graphic.draw(canvas);
            }
            canvas.restoreToCount(saveLayer);
        }
        // All rectangles are painted before a single post, so they appear on screen in the same
        // frame.
        surfaceViewDrawer.postCanvas(canvas);
        // Runs only when the lock and canvas succeeded; it registers the pentagon as the page's
        // operating graphic, which the end, undo, redo and name-label handlers later paint through
        // drawOperatingGraphic.
        pentagonAction.getPage().getGraphicManager().setOperatingGraphic(pentagon);
    }

    /**
     * Repeats the start compositing for each drag step, but seeds the dirty list with the bound
     * from updateDoing as well as the bound of every name label. Unlike start, it applies no
     * availability or null filter while collecting those label bounds.
     */
    private void doingWithDrawPentagonDoing(MSWBDrawerMessage message) {
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon pentagonAction = (MSActionDrawPentagon) data.actionPentagon;
        MSGraphicPentagon pentagon = pentagonAction.getGraphic();
        RectF currentBound = pentagonAction.updateDoing();
        if (currentBound == null) {
            return;
        }
        //1.计算脏区
        List<RectF> dirtyRects = new ArrayList<>();
        if (currentBound != null) {
            dirtyRects.add(currentBound);
        }
        List<MSGraphic> nameLabels = pentagonAction.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabel : nameLabels) {
            dirtyRects.add(nameLabel.getBound());
        }
        dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        //2.锁定脏区
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF drawRect = dirtyRects.get(i);
            int saveLayer = canvas.save();
            canvas.clipRect(drawRect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            // Only the cached bitmap, the live pentagon and available labels are painted; the
            // layers are untouched, so the pentagon stays a preview until the end message.
            pentagon.draw(canvas);
            for (int j = 0; j < nameLabels.size(); j++) {
                MSGraphic graphic = nameLabels.get(j);
                if (!graphic.isAvailable()) {
                    continue;
                }
                graphic.draw(canvas);
            }
            canvas.restoreToCount(saveLayer);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Commits the finished pentagon: updateEnd gives its bound, and a null result ends the handler
     * before any layer is changed.
     */
    private void doingWithDrawPentagonEnd(MSWBDrawerMessage message) {
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon pentagonAction = (MSActionDrawPentagon) data.actionPentagon;
        MSGraphicPentagon pentagon = pentagonAction.getGraphic();
        RectF currentBound = pentagonAction.updateEnd();
        if (currentBound == null) {
            return;
        }
        List<MSGraphic> nameLabels = pentagonAction.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabel : nameLabels) {
            if (!nameLabel.isAvailable()) {
                continue;
            }
            // RectF.union grows currentBound in place to cover each available label, so the
            // repaint area covers the labels as well as the pentagon.
            currentBound.union(nameLabel.getBound());
        }
        // The pentagon is drawn into both the cached and the drawed layers before the screen
        // refresh, so the cached bitmap copied to the screen below already contains it.
        pentagon.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        pentagon.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        // Here the dirty rectangles come from one combined rectangle through
        // getCurrentDirtyRectsByRect, rather than from a list of bounds.
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(currentBound);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        // currentBound is reused as the loop variable. For each redraw rectangle, the screen,
        // cached and drawed canvases are saved and clipped to the same area.
        for (int i = 0; i < dirtyRects.size(); i++) {
            currentBound = dirtyRects.get(i);
            int saveLayer = canvas.save();
            int cacheLayer = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayer = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(currentBound);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRects.get(i));
            // drawingTopGraphics, given the rectangle and the page, paints onto both layers inside
            // the clip after the pentagon was written, and before the cached bitmap is copied to
            // the screen.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), dirtyRects.get(i), pentagonAction.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), dirtyRects.get(i), pentagonAction.getPage());
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            // Trace graphics and the operating graphic go onto the screen canvas only, so they
            // never end up in the stored layers.
            pentagonAction.getPage().getGraphicManager().drawTraceGraphics(canvas, currentBound);
            pentagonAction.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            // All three canvases are restored to their saved counts; if this is left out, the
            // clips pile up on the layer canvases and limit later drawing.
            canvas.restoreToCount(saveLayer);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheLayer);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayer);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Undo repaints the area from updateUndo by rebuilding the screen, cached and drawed canvases
     * inside each dirty rectangle from the background layer and the page's graphics.
     */
    private void doingWithDrawPentagonUndo(MSWBDrawerMessage message) {
        RectF drawRect;
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon pentagonAction = (MSActionDrawPentagon) data.actionPentagon;

        drawRect = pentagonAction.updateUndo();
        // getGraphics is read once before the loop, so every rectangle is rebuilt from the same
        // list.
        List<MSGraphic> allGraphics = pentagonAction.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(drawRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            int saveLayer = canvas.save();
            int cacheLayer = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayer = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
            // The background bitmap resets the screen and the cached layer. The drawed layer is
            // cleared to transparent with PorterDuff CLEAR, so afterwards it holds only the
            // graphics redrawn below.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Graphics are drawn in list order, so later entries cover earlier ones. Entries with
            // a null bound are skipped. For example, with a rectangle from 0 to 100 and a graphic
            // bound from 50 to 150 that isRectCross reports as crossing, the clip limits the
            // change to the 50–100 overlap.
            for (int j = 0; j < allGraphics.size(); j++) {
                MSGraphic graphic = allGraphics.get(j);
                RectF graphicDrawRect = graphic.getBound();
                if (graphicDrawRect == null) {
                    continue;
                }
                if (MathUtils.isRectCross(rect, graphicDrawRect)) {
                    // A graphic with an operation running is left out of all three canvases; on
                    // the screen only, drawOperatingGraphic then paints the operating graphic
                    // after the loop.
                    if (graphic.isOperationRunning()) {
                        continue;
                    }
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            pentagonAction.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            pentagonAction.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(saveLayer);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheLayer);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayer);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Redo follows the same rebuild as undo: background reset, drawed layer cleared, crossing
     * graphics redrawn in order, then trace and operating graphics on screen. The only difference
     * is that the area comes from updateRedo.
     */
    private void doingWithDrawPentagonRedo(MSWBDrawerMessage message) {
        RectF drawRect;
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon pentagonAction = (MSActionDrawPentagon) data.actionPentagon;

        drawRect = pentagonAction.updateRedo();
        List<MSGraphic> allGraphics = pentagonAction.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(drawRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            int saveLayer = canvas.save();
            int cacheLayer = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayer = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            RectF graphicDrawRect;
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // Clearing with PorterDuff CLEAR inside the clip leaves the rest of the drawed layer
            // as it was, so only this rectangle is rebuilt.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int j = 0; j < allGraphics.size(); j++) {
                MSGraphic graphic = allGraphics.get(j);
                graphicDrawRect = graphic.getBound();
                if (graphicDrawRect == null) {
                    continue;
                }
                if (MathUtils.isRectCross(rect, graphicDrawRect)) {
                    if (graphic.isOperationRunning()) {
                        continue;
                    }
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            pentagonAction.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            pentagonAction.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(saveLayer);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheLayer);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayer);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Invalidate rebuilds the layers like undo and redo, with the area coming from
     * updateInvalidate. It differs in two ways: it does not skip graphics with an operation
     * running, and it paints no trace or operating graphic.
     */
    private void doingWithDrawPentagonInvalidate(MSWBDrawerMessage message) {
        RectF drawRect;
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon pentagon = (MSActionDrawPentagon) data.actionPentagon;
        drawRect = pentagon.updateInvalidate();

        List<MSGraphic> allGraphics = pentagon.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(drawRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            int saveLayer = canvas.save();
            int cacheLayer = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayer = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int j = 0; j < allGraphics.size(); j++) {
                MSGraphic graphic = allGraphics.get(j);
                RectF graphicDrawRect = graphic.getBound();
                if (graphicDrawRect == null) {
                    continue;
                }
                // With no isOperationRunning check here, a graphic being operated on is written
                // into the cached and drawed layers along with the rest.
                if (MathUtils.isRectCross(rect, graphicDrawRect)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(saveLayer);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cacheLayer);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayer);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }


    /**
     * Repaints only the name labels: the screen is rebuilt from the cached bitmap, the available
     * labels, the trace graphics and the operating graphic, and neither stored layer is touched.
     */
    private void doingWithHexagonDrawADDNameLabelMessage(MSWBDrawerMessage message) {
        RectF drawRect;
        MSWBDrawerDrawPentagonData data = (MSWBDrawerDrawPentagonData) message.getData();
        MSActionDrawPentagon hexagonAction = (MSActionDrawPentagon) data.actionPentagon;
        //1.计算脏区
        List<RectF> dirtyRects = new ArrayList<>();
        List<MSGraphic> nameLabels = hexagonAction.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabel : nameLabels) {
            if (!nameLabel.isAvailable()) {
                continue;
            }
            RectF bound = nameLabel.getBound();
            if (bound != null) {
                dirtyRects.add(bound);
            }
        }
        // If no available label has a bound, the handler returns without locking the canvas, so no
        // frame is posted.
        if (dirtyRects.size() <= 0) {
            return;
        }
        dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        //2.锁定脏区
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }
        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtyRects.size(); i++) {
            drawRect = dirtyRects.get(i);
            int saveLayer = canvas.save();
            canvas.clipRect(drawRect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            for (int j = 0; j < nameLabels.size(); j++) {
                MSGraphic graphic = nameLabels.get(j);
                if (!graphic.isAvailable()) {
                    continue;
                }
                graphic.draw(canvas);
            }
            // Trace and operating graphics are painted after the labels, so within each clip they
            // appear above the labels.
            hexagonAction.getPage().getGraphicManager().drawTraceGraphics(canvas, drawRect);
            hexagonAction.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(saveLayer);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

}
