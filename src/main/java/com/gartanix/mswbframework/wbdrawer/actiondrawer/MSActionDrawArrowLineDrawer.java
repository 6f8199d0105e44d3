/*
 * Renders a whiteboard arrow line onto a surface view across seven drawer message types, which the
 * constructor registers and doingWithMessage routes to one private handler each. Every handler
 * asks the action for a changed rectangle, turns it into dirty rectangles, locks the surface
 * canvas, then for each redraw rectangle saves, clips, paints and restores before posting the
 * canvas. Start, doing and name-label messages paint a preview: the cached layer bitmap with the
 * line and name labels on top. End writes the line and labels into the cached and drawed layers.
 * Undo, redo and invalidate rebuild the area from the background layer and redraw the intersecting
 * graphics.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawArrowLineData;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer for the arrow-line action: it shares surfaceViewDrawer and backgroundPaint with its
 * superclass and keeps no per-stroke state of its own, reading the current graphic from the action
 * carried in each message.
 */
public class MSActionDrawArrowLineDrawer extends MSActionNormalDrawer {
    /**
     * Fill-style paint whose colour is set in the constructor.
     */
    private Paint debugPaint = new Paint();

    /**
     * Registers the start, doing, end, undo, redo, invalidate and name-label-add types through
     * addActionKeys; doingWithMessage only acts on these seven types.
     */
    public MSActionDrawArrowLineDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);

        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWARROWLINE_NAMELABEL_ADD);

        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x55ff0000);
    }

    /**
     * Shows the first frame of a new arrow line and then marks its graphic as the page's operating
     * graphic.
     */
    private void doingWithDrawArrowLineStart(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData drawArrowLineData = (MSWBDrawerDrawArrowLineData) message.getData();
        MSActionDrawArrowLine actionDrawArrowLine = (MSActionDrawArrowLine) drawArrowLineData.actionDrawArrowLine;
        MSGraphicArrowLine graphicDrawArrowLine = actionDrawArrowLine.getGraphic();
        // A null rectangle from updateStart ends the call before any locking, and the operating
        // graphic is then left unchanged.
        RectF drawArrowLineRectF = actionDrawArrowLine.updateStart();
        if (drawArrowLineRectF == null) {
            return;
        }

        // Only the bounds of available name labels are collected here; the line itself is not
        // added, so the dirty area comes from the labels plus whatever getCurrentDirtyRects adds.
        List<RectF> updateBounds = new ArrayList<>();
        List<MSGraphic> nameLabelGraphics = actionDrawArrowLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabelGraphic : nameLabelGraphics) {
            if (!nameLabelGraphic.isAvailable()) {
                continue;
            }
            RectF graphicRect = nameLabelGraphic.getBound();
            if (graphicRect != null) {
                updateBounds.add(graphicRect);
            }
        }

        // If the lock fails or yields no canvas, the method returns and setOperatingGraphic below
        // is skipped.
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRects(updateBounds);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }

        // The loop uses the rectangles reported by the locked canvas, which may differ from the
        // list that was requested.
        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();

        if (canvas == null) {
            return;
        }

        for (int i = 0; i < rects.size(); i++) {
            RectF rect = rects.get(i);
            // The save count is kept so restoreToCount removes this rectangle's clip before the
            // next rectangle is clipped.
            int count = canvas.save();
            canvas.clipRect(rect);

            // The cached layer bitmap is drawn first to paint over the previous preview; the line
            // goes above it and the name labels on top, so labels stay visible over the new line.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            graphicDrawArrowLine.draw(canvas);
            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic graphic = nameLabelGraphics.get(j);
                if (!graphic.isAvailable()) {
                    continue;
                }
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }

        // The canvas is posted once, after every redraw rectangle has been painted.
        surfaceViewDrawer.postCanvas(canvas);

        // Runs only after a successful post. The end, undo, redo and name-label handlers later
        // paint this graphic through drawOperatingGraphic.
        actionDrawArrowLine.getPage().getGraphicManager().setOperatingGraphic(graphicDrawArrowLine);
    }

    /**
     * Repaints the in-progress arrow line while it is dragged, using the same layering as the
     * start handler.
     */
    private void doingWithDrawArrowLineDoing(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData msWBDrawerDrawLineData = (MSWBDrawerDrawArrowLineData) message.getData();
        MSActionDrawArrowLine actionDrawArrowLine = (MSActionDrawArrowLine) msWBDrawerDrawLineData.actionDrawArrowLine;
        MSGraphicArrowLine graphicDrawArrowLine = actionDrawArrowLine.getGraphic();
        // The line rectangle from updateDoing comes first in the update list, followed by the
        // bounds of the available name labels.
        RectF drawLineRectF = actionDrawArrowLine.updateDoing();
        List<RectF> updateBounds = new ArrayList<>();
        if (drawLineRectF != null) {
            updateBounds.add(drawLineRectF);
        }

        List<MSGraphic> nameLabelGraphics = actionDrawArrowLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabelGraphic : nameLabelGraphics) {
            if (!nameLabelGraphic.isAvailable()) {
                continue;
            }
            RectF graphicRect = nameLabelGraphic.getBound();
            updateBounds.add(graphicRect);
        }

        // The check comes after the labels are collected, so a null line rectangle discards that
        // work and nothing is locked or drawn.
        if (null == drawLineRectF) {
            return;
        }

        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRects(updateBounds);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }

        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();

        if (canvas == null) {
            return;
        }

        for (int k = 0; k < rects.size(); k++) {
            RectF rectF = rects.get(k);
            int count = canvas.save();
            canvas.clipRect(rectF);

            // Start and doing draw the line on the surface canvas and not into the cached layer,
            // so each move paints the cached bitmap again to wipe out the line's earlier position.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            graphicDrawArrowLine.draw(canvas);
            for (MSGraphic graphic: nameLabelGraphics) {
                if (!graphic.isAvailable()) {
                    continue;
                }
                graphic.draw(canvas);
            }

            canvas.restoreToCount(count);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Completes the arrow line: it is drawn into both offscreen layers, then the surface is
     * repainted from the cached layer.
     */
    private void doingWithDrawArrowLineEnd(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData drawArrowLineData = (MSWBDrawerDrawArrowLineData) message.getData();
        MSActionDrawArrowLine actionDrawArrowLine = (MSActionDrawArrowLine) drawArrowLineData.actionDrawArrowLine;
        MSGraphicArrowLine graphicDrawArrowLine = actionDrawArrowLine.getGraphic();
        // The rectangle from updateEnd is widened in place by each available label's bound, so one
        // dirty region covers both. For example, a line at (10,10,50,50) and a label at
        // (40,60,80,70) give the union (10,10,80,70).
        RectF rect = actionDrawArrowLine.updateEnd();
        List<MSGraphic> nameLabelGraphics = actionDrawArrowLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic graphic : nameLabelGraphics) {
            if (!graphic.isAvailable()) {
                continue;
            }
            rect.union(graphic.getBound());
        }

        if (rect == null) {
            return;
        }

        // These draws are not clipped, so the whole line goes into both the cached and the drawed
        // layers before the surface is repainted.
        graphicDrawArrowLine.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        graphicDrawArrowLine.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        for (int j = 0; j < nameLabelGraphics.size(); j++) {
            MSGraphic graphic = nameLabelGraphics.get(j);
            if (!graphic.isAvailable()) {
                continue;
            }
            // Labels are drawn after the line on both layers, so they sit above it in the stored
            // bitmaps.
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        // Unlike start and doing, the dirty rectangles come from one combined rectangle rather
        // than a list of bounds.
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }

        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < rects.size(); i++) {
            RectF rectF = rects.get(i);
            int count = canvas.save();
            // The surface, cached and drawed canvases are all saved and clipped to the same
            // rectangle, so drawingTopGraphics only touches that area in each layer.
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rects.get(i));

            // Both layers are updated before the cached bitmap is copied to the surface, so the
            // surface shows what drawingTopGraphics added.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), rects.get(i), actionDrawArrowLine.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), rects.get(i), actionDrawArrowLine.getPage());
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // Trace graphics and the operating graphic are painted on the surface canvas alone and
            // are not written into either layer.
            actionDrawArrowLine.getPage().getGraphicManager().drawTraceGraphics(canvas, rectF);
            actionDrawArrowLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            // All three canvases go back to their saved counts so the clip does not carry over to
            // the next rectangle or a later message.
            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Rebuilds the area returned by updateUndo from the background layer and redraws the page
     * graphics that overlap it.
     */
    private void doingWithDrawArrowLineUndo(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData drawArrowLineData = (MSWBDrawerDrawArrowLineData) message.getData();
        MSActionDrawArrowLine actionDrawArrowLine = (MSActionDrawArrowLine) drawArrowLineData.actionDrawArrowLine;
        RectF rect = actionDrawArrowLine.updateUndo();

        // This is the page's full graphic list, not only the name-label layer used by start, doing
        // and end.
        List<MSGraphic> graphics = actionDrawArrowLine.getPage().getGraphicManager().getGraphics();

        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }

        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < rects.size(); i++) {
            RectF rectF = rects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);

            // Inside the clip, the surface and cached canvases are reset to the background layer
            // bitmap, while the drawed layer is cleared to transparent with PorterDuff CLEAR; the
            // drawed layer therefore holds graphics only, and the cached layer holds background
            // plus graphics.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Graphics are drawn in list order, so a later entry covers an earlier one where they
            // overlap.
            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);

                RectF graphicRect = graphic.getBound();
                if (graphicRect == null) {
                    continue;
                }

                // Graphics with no bound, no overlap with this rectangle, or an operation running
                // are skipped; a running one appears through drawOperatingGraphic on the surface
                // instead.
                if (MathUtils.isRectCross(rectF, graphicRect) && !graphic.isOperationRunning()) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            // Trace and operating graphics are added after the layers are rebuilt, and on the
            // surface canvas only.
            actionDrawArrowLine.getPage().getGraphicManager().drawTraceGraphics(canvas, rectF);
            actionDrawArrowLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Works like the undo handler, but the area to rebuild comes from updateRedo.
     */
    private void doingWithDrawArrowLineRedo(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData drawArrowLineData = (MSWBDrawerDrawArrowLineData) message.getData();
        MSActionDrawArrowLine actionDrawArrowLine = (MSActionDrawArrowLine) drawArrowLineData.actionDrawArrowLine;
        // The returned rectangle decides which graphics are redrawn, since only those crossing a
        // redraw rectangle are painted again.
        RectF rect = actionDrawArrowLine.updateRedo();

        List<MSGraphic> graphics = actionDrawArrowLine.getPage().getGraphicManager().getGraphics();

        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }

        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < rects.size(); i++) {
            RectF rectF = rects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);

            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);

                RectF graphicRect = graphic.getBound();
                if (graphicRect == null) {
                    continue;
                }

                if (MathUtils.isRectCross(rectF, graphicRect) && !graphic.isOperationRunning()) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            actionDrawArrowLine.getPage().getGraphicManager().drawTraceGraphics(canvas, rectF);
            actionDrawArrowLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Rebuilds the action's area, widened by its name label's bound when it has one, from the
     * background layer and the available graphics.
     */
    private void doingWithDrawArrowLineInvalidate(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData drawArrowLineData = (MSWBDrawerDrawArrowLineData) message.getData();
        MSActionDrawArrowLine actionDrawArrowLine = (MSActionDrawArrowLine) drawArrowLineData.actionDrawArrowLine;
        RectF rect = actionDrawArrowLine.updateInvalidate();
        MSGraphicNameLabel msGraphicNameLabel = actionDrawArrowLine.getGraphicNameLabel();
        RectF nameLabelBound = null;
        // With no name label, or a label with a null bound, the rectangle from updateInvalidate is
        // used unchanged.
        if (msGraphicNameLabel != null) {
            nameLabelBound = actionDrawArrowLine.getGraphicNameLabel().getBound();
            if (nameLabelBound != null) {
                rect.union(nameLabelBound);
            }
        }

        // Like undo and redo, this redraws from the full page graphic list.
        List<MSGraphic> graphics = actionDrawArrowLine.getPage().getGraphicManager().getGraphics();

        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }

        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < rects.size(); i++) {
            RectF rectF = rects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);

            // The same three-layer reset as undo: background bitmap on the surface and cached
            // canvases, transparent clear on the drawed canvas.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);

                RectF graphicRect = graphic.getBound();
                if (graphicRect != null) {
                    // The filter here is isAvailable rather than isOperationRunning, and no trace
                    // or operating graphic is painted afterwards, so only the available stored
                    // graphics appear in the rebuilt area.
                    if (graphic.isAvailable() && MathUtils.isRectCross(rectF, graphicRect)) {
                        graphic.draw(canvas);
                        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
            }

            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints the regions of the available name labels over the cached layer, for example after a
     * label has been added to the name-label layer.
     */
    private void doingWithTraceDrawADDNameLabelMessage(MSWBDrawerMessage message) {
        MSWBDrawerDrawArrowLineData drawAddNameLabelMessageData=(MSWBDrawerDrawArrowLineData)message.getData();
        MSActionDrawArrowLine actionDrawArrowLine=(MSActionDrawArrowLine)drawAddNameLabelMessageData.actionDrawArrowLine;
        List<RectF> updateBounds = new ArrayList<>();
        List<MSGraphic> nameLabelGraphics = actionDrawArrowLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabelGraphic : nameLabelGraphics) {
            if (!nameLabelGraphic.isAvailable()) {
                continue;
            }
            // A label without a bound adds no region, so it is not repainted.
            RectF graphicRect = nameLabelGraphic.getBound();
            if (graphicRect != null) {
                updateBounds.add(graphicRect);
            }
        }
        // With no available, bounded labels there is nothing to repaint, and the surface is not
        // locked.
        if (updateBounds.size() <= 0) {
            return;
        }
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRects(updateBounds);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(rects);
        if (lockedCanvas == null) {
            return;
        }
        rects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null) {
            return;
        }
        for (int k = 0; k < rects.size(); k++) {
            RectF rectF = rects.get(k);
            int count = canvas.save();
            canvas.clipRect(rectF);
            // Layer order is cached bitmap, then trace graphics, then the operating graphic, then
            // the labels, so labels stay above a line still being drawn.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            actionDrawArrowLine.getPage().getGraphicManager().drawTraceGraphics(canvas, rectF);
            actionDrawArrowLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            for (int i = 0; i < nameLabelGraphics.size(); i++) {
                MSGraphic graphic=nameLabelGraphics.get(i);
                if (!graphic.isAvailable()) {
                    continue;
                }
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }
        // Posting happens once, after every rectangle has been repainted.
        surfaceViewDrawer.postCanvas(canvas);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_START) {
            doingWithDrawArrowLineStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_DOING) {
            doingWithDrawArrowLineDoing(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_END) {
            doingWithDrawArrowLineEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_UNDO) {
            doingWithDrawArrowLineUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_REDO) {
            doingWithDrawArrowLineRedo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_INVALIDATE) {
            doingWithDrawArrowLineInvalidate(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWARROWLINE_NAMELABEL_ADD) {
            doingWithTraceDrawADDNameLabelMessage(message);
        }
    }
}
