/*
 * Repaints a whiteboard surface for each stage of drawing a rectangle, as messages come in.
 * doingWithMessage sends each message type to its own handler. Each handler takes a changed area
 * from the MSActionDrawRect, turns it into dirty rectangles, locks the surface canvas for them,
 * repaints each rectangle under its own clip and posts the canvas. Start, doing and name-label
 * messages show a preview on screen only. End draws the shape into the cached and drawed layers,
 * while undo, redo and invalidate rebuild those layers from the background layer.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawRect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawRectData;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the DRAWRECT_* messages for one surface drawer, using the surfaceViewDrawer and
 * backgroundPaint from MSActionNormalDrawer.
 */
public class MSActionDrawRectDrawer extends MSActionNormalDrawer {
    /**
     * Registers the seven DRAWRECT message types with addActionKeys; these are the same seven
     * types that doingWithMessage sends to a handler.
     */
    public MSActionDrawRectDrawer(MSAbstraceSurfaceViewDrawer drawer) {
        super(drawer);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_START);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_END);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWRECT_NAMELABEL_ADD);
    }
    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if(message.getType() == MSWBDrawerMessageType.DRAWRECT_START) {
            doingWithDrawRectStart(message);
        } else if(message.getType() == MSWBDrawerMessageType.DRAWRECT_DOING) {
            doingWithDrawRectDoing(message);
        } else if(message.getType() == MSWBDrawerMessageType.DRAWRECT_END) {
            doingWithDrawRectEnd(message);
        } else if(message.getType() == MSWBDrawerMessageType.DRAWRECT_UNDO) {
            doingWithDrawRectUndo(message);
        } else if(message.getType() == MSWBDrawerMessageType.DRAWRECT_REDO) {
            doingWithDrawRectRedo(message);
        } else if(message.getType() == MSWBDrawerMessageType.DRAWRECT_INVALIDATE) {
            doingWithDrawRectInvalidate(message);
        } else if(message.getType() == MSWBDrawerMessageType.DRAWRECT_NAMELABEL_ADD) {
            doingWithRectDrawADDNameLabelMessage(message);
        }
    }
    /**
     * Shows the first frame of a new rectangle on screen over the cached layer, then marks the
     * rectangle as the page's operating graphic.
     */
    private void doingWithDrawRectStart(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect)data.actionDrawRect;
        MSGraphicQuadrilateral msGraphicQuadrilateral = action.getGraphic();
        RectF start = action.updateStart();
        // When updateStart gives no area, nothing is repainted and the operating graphic stays
        // unchanged.
        if(start == null) {
            return;
        }
        // Name labels that are unavailable or have a null bound add nothing to the area to
        // repaint.
        ArrayList<RectF> extraDirtyRects = new ArrayList<>();
        List<MSGraphic> list = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic graphic : list) {
            if(!graphic.isAvailable()) {
                continue;
            }
            RectF bound = graphic.getBound();
            if(bound != null) {
                extraDirtyRects.add(bound);
            }
        }
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(extraDirtyRects);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(mslc == null) {
            return;
        }
        // The locked canvas can return rectangles different from those asked for, so the loop
        // repaints the returned ones.
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if(canvas == null) {
            return;
        }
        for(int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            // Save, clip and restoreToCount wrap each rectangle, so one rectangle's clip never
            // narrows the next.
            int save1 = canvas.save();
            canvas.clipRect(rect);
            // The cached layer bitmap is the base, so the preview shape is drawn only on the
            // screen canvas and no layer is changed.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            msGraphicQuadrilateral.draw(canvas);
            // Labels are drawn after the quadrilateral, so they stay visible on top of the
            // preview.
            for(int j = 0; j < list.size(); j++) {
                MSGraphic graphic = list.get(j);
                if(graphic.isAvailable()) {
                    graphic.draw(canvas);
                }
            }
            canvas.restoreToCount(save1);
        }
        surfaceViewDrawer.postCanvas(canvas);
        // Set only after a successful post; the end, undo, redo and name-label handlers later call
        // drawOperatingGraphic.
        action.getPage().getGraphicManager().setOperatingGraphic(msGraphicQuadrilateral);
    }
    /**
     * Repaints the preview while the rectangle is being dragged, in the same way as the start
     * frame, but does not set the operating graphic.
     */
    private void doingWithDrawRectDoing(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect)data.actionDrawRect;
        MSGraphicQuadrilateral msGraphicQuadrilateral = action.getGraphic();
        RectF doing = action.updateDoing();
        ArrayList<RectF> extraDirtyRects = new ArrayList<>();
        if(doing != null) {
            extraDirtyRects.add(doing);
        }
        List<MSGraphic> list = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic graphic : list) {
            extraDirtyRects.add(graphic.getBound());
        }
        // A null area from updateDoing means this move needs no repaint, so the rectangles
        // gathered above are discarded.
        if(doing == null) {
            return;
        }
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(extraDirtyRects);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(mslc == null) {
            return;
        }
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if(canvas == null) {
            return;
        }
        for(int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            int save1 = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            msGraphicQuadrilateral.draw(canvas);
            for(int j = 0; j < list.size(); j++) {
                MSGraphic graphic = list.get(j);
                if(graphic.isAvailable()) {
                    graphic.draw(canvas);
                }
            }
            canvas.restoreToCount(save1);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
    /**
     * Finishes the rectangle: draws it and the name labels into the cached and drawed layers, then
     * refreshes the screen over the combined area.
     */
    private void doingWithDrawRectEnd(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect)data.actionDrawRect;
        MSGraphicQuadrilateral msGraphicQuadrilateral = action.getGraphic();
        // updateEnd gives the area to refresh.
        RectF end = action.updateEnd();
        if(end == null) {
            return;
        }
        List<MSGraphic> list = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic graphic : list) {
            if(!graphic.isAvailable()) {
                continue;
            }
            // union changes end in place. For example, end (10,10,50,50) joined with a label bound
            // (40,60,80,70) gives (10,10,80,70), so the refresh also covers the label.
            end.union(graphic.getBound());
        }
        // These draws have no clip, so the whole shape goes into both layers, not only the dirty
        // rectangles.
        msGraphicQuadrilateral.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        msGraphicQuadrilateral.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        // The labels are drawn again after the new shape, so in both layers they stay above it.
        for(MSGraphic graphic : list) {
            if(!graphic.isAvailable()) {
                continue;
            }
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(end);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(mslc == null) {
            return;
        }
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if(canvas == null)
            return;
        for(int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            int save1 = canvas.save();
            // All three canvases get a clip below, so each one is saved here and restored at the
            // end of the loop body.
            int save2 = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int save3 = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRects.get(i));
            // drawingTopGraphics, from the parent, runs on both layers inside this rectangle
            // before the cached bitmap is copied, so the screen copy includes what it adds.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), dirtyRects.get(i), action.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), dirtyRects.get(i), action.getPage());
            // The cached layer holds everything that has been committed. Trace graphics and the
            // operating graphic are then drawn on the screen canvas only.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(save1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(save2);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(save3);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
    /**
     * Rebuilds the area that updateUndo reports from the background layer and every current
     * graphic, in the screen, cached and drawed canvases.
     */
    private void doingWithDrawRectUndo(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect)data.actionDrawRect;
        RectF redraw = action.updateUndo();
        List<MSGraphic> list = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(redraw);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(mslc == null) {
            return;
        }
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if(canvas == null) {
            return;
        }
        for(int i = 0; i < dirtyRects.size(); i++) {
            RectF clip = dirtyRects.get(i);
            int save1 = canvas.save();
            int save2 = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int save3 = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(clip);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(clip);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(clip);
            // Inside the clip, the screen and cached layer go back to the background bitmap. The
            // drawed layer is wiped to transparent pixels, because CLEAR mode replaces pixels
            // instead of blending over them.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Graphics are painted in list order, so later ones cover earlier ones. A graphic is
            // skipped when its bound is null or does not cross the clip.
            for(int j = 0; j < list.size(); j++) {
                MSGraphic graphic = list.get(j);
                RectF rect1 = graphic.getBound();
                if(rect1 != null) {
                    if(MathUtils.isRectCross(clip, rect1)) {
                        // A graphic in the middle of an operation is kept out of all three
                        // canvases here, so it is not written into the layers.
                        if(graphic.isOperationRunning()) {
                            continue;
                        }
                        graphic.draw(canvas);
                        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
            }
            // Trace graphics and the operating graphic go on the screen canvas only, above the
            // rebuilt layers.
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, clip);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(save1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(save2);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(save3);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
    /**
     * Does the same rebuild as undo, using the area returned by updateRedo.
     */
    private void doingWithDrawRectRedo(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect)data.actionDrawRect;
        RectF redraw = action.updateRedo();
        List<MSGraphic> list = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(redraw);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(mslc == null) {
            return;
        }
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if(canvas == null) {
            return;
        }
        for(int i = 0; i < dirtyRects.size(); i++) {
            RectF clip = dirtyRects.get(i);
            int save1 = canvas.save();
            int save2 = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int save3 = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(clip);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(clip);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(clip);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(int j = 0; j < list.size(); j++) {
                MSGraphic msGraphic = list.get(j);
                RectF graphicBound = msGraphic.getBound();
                if(graphicBound != null) {
                    if(MathUtils.isRectCross(clip, graphicBound)) {
                        // As in undo, graphics whose operation is running are kept out of the
                        // screen and both layers.
                        if(msGraphic.isOperationRunning()) {
                            continue;
                        }
                        msGraphic.draw(canvas);
                        msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
            }
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, clip);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(save1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(save2);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(save3);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
    /**
     * Rebuilds the area from updateInvalidate in the same way as undo and redo, with two
     * differences: it has no running-operation check and it draws no trace or operating graphic.
     */
    private void doingWithDrawRectInvalidate(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect)data.actionDrawRect;
        RectF invalidate = action.updateInvalidate();
        List<MSGraphic> list = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidate);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(mslc == null) {
            return;
        }
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if(canvas == null) {
            return;
        }
        for(int i = 0; i < dirtyRects.size(); i++) {
            RectF clip = dirtyRects.get(i);
            int save1 = canvas.save();
            int save2 = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int save3 = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(clip);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(clip);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(clip);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(int j = 0; j < list.size(); j++) {
                MSGraphic graphic = list.get(j);
                RectF rect1 = graphic.getBound();
                if(rect1 != null) {
                    // Here every graphic that crosses the clip is drawn into all three canvases,
                    // including one whose operation is running.
                    if(MathUtils.isRectCross(clip,rect1)) {
                        graphic.draw(canvas);
                        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
            }
            // Nothing else is drawn on the screen before the clip is restored, so this repaint
            // contains only the rebuilt layer content.
            canvas.restoreToCount(save1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(save2);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(save3);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
    /**
     * Refreshes the screen where name labels are, after a label has been added, without changing
     * any layer.
     */
    private void doingWithRectDrawADDNameLabelMessage(MSWBDrawerMessage message) {
        MSWBDrawerDrawRectData data = (MSWBDrawerDrawRectData)message.getData();
        MSActionDrawRect action = (MSActionDrawRect) data.actionDrawRect;

        ArrayList<RectF> extraDirtyRects = new ArrayList<RectF>();
        List<MSGraphic> list = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic graphic : list) {
            if (!graphic.isAvailable()) {
                continue;
            }
            RectF bound = graphic.getBound();
            if (bound != null) {
                extraDirtyRects.add(bound);
            }
        }
        // If no label is available with a non-null bound, there is nothing to repaint and the
        // canvas is not locked.
        if (extraDirtyRects.size() <= 0) {
            return;
        }

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(extraDirtyRects);
        MSLockedCanvas mslc = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (mslc == null) {
            return;
        }
        dirtyRects = mslc.getRedrawRects();
        Canvas canvas = mslc.getCanvas();
        if (canvas == null) {
            return;
        }

        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF rect = dirtyRects.get(i);
            int save1 = canvas.save();
            canvas.clipRect(rect);
            // Only the screen canvas is drawn on. The labels go on top of the cached layer bitmap
            // but are not written into it, unlike in the end handler.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            for (int j = 0; j < list.size(); j++) {
                MSGraphic msGraphic = list.get(j);
                if (msGraphic.isAvailable()) {
                    msGraphic.draw(canvas);
                }
            }
            // Trace graphics and the operating graphic are drawn after the labels, so they appear
            // above them on screen.
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, rect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(save1);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }
}
