/*
 * Renders each phase of an equilateral-triangle drawing action onto a surface view, with
 * doingWithMessage routing each message type to one private handler. Every handler asks the action
 * for the area its phase changed, turns that into dirty rectangles through surfaceViewDrawer,
 * locks the canvas for them, repaints each rectangle under its own clip, and posts the canvas.
 * Start and doing paint the moving triangle only on the locked screen canvas, over the cached
 * layer bitmap. End writes the triangle into the cached and drawed layers. Undo, redo and
 * invalidate rebuild the affected regions of the screen, cached and drawed canvases from the
 * background layer and the page's graphics.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawEquilateralTriangleData;

import java.util.ArrayList;
import java.util.List;

public class MSActionDrawEquilateralTriangleDrawer extends MSActionNormalDrawer{

    /**
     * Registers the message types this drawer answers to. doingWithMessage has a branch for each
     * of these seven types, so a key added here needs a matching branch there; otherwise its
     * messages pass through the dispatch with no effect.
     */
    public MSActionDrawEquilateralTriangleDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_NAMELABEL_ADD);
    }

    /**
     * Repaints the live preview while the triangle is dragged. updateDoing returns the area to
     * refresh, and null means there is nothing to repaint, so the method returns before any canvas
     * is locked. Name label bounds are added to the request so that labels overlapping the preview
     * are redrawn above it.
     */
    private void doingWithDrawEquilateralTriangleDoing(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;
        MSGraphicTriangle equilateralTriangle = action.getGraphic();
        RectF doingRect = action.updateDoing();
        if(doingRect==null)return;

        ArrayList<RectF> rects = new ArrayList<RectF>();
        if(doingRect!=null)rects.add(doingRect);
        List<MSGraphic> nameLabels = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic nameLabel:nameLabels){
            rects.add(nameLabel.getBound());
        }
        List<RectF> dirtyRects= surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        // If the lock or its canvas is unavailable, this step draws nothing. No layer has been
        // changed, so a later message can still repaint from the same cached bitmap.
        if(lockedFrame==null)return;
        // From here on, the rectangles the locked frame reports replace the requested ones, and
        // only those are repainted.
        dirtyRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)
            return;
        for(int i=0;i<dirtyRects.size();i++){
            RectF dirtyRect = dirtyRects.get(i);
            // clipRect only intersects with the current clip, so each rectangle needs its own save
            // and restoreToCount. Without them, rectangles (0,0,10,10) and then (20,20,30,30)
            // would clip to an empty area, and the second would draw nothing.
            int resultSave = resultCanvas.save();
            resultCanvas.clipRect(dirtyRect);
            // The cached bitmap holds the committed content without the preview. Drawing it first
            // erases the triangle's previous position inside the clip before the new shape is
            // drawn over it. It is drawn at the origin, so its pixels line up with the canvas
            // coordinates the clip uses.
            resultCanvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);
            equilateralTriangle.draw(resultCanvas);
            for(int j=0;j<nameLabels.size();j++){
                MSGraphic nameLabel = nameLabels.get(j);
                if(nameLabel.isAvailable())
                    nameLabel.draw(resultCanvas);
            }
            resultCanvas.restoreToCount(resultSave);
        }
        // Posted once, after every rectangle has been painted, so the frame is shown in one piece.
        surfaceViewDrawer.postCanvas(resultCanvas);
    }

    /**
     * Commits the finished triangle. updateEnd returns the changed area, and null aborts before
     * any layer is touched. The returned RectF is grown in place by union with each available
     * label's bound: for example, a triangle area of (10,10,50,50) and a label at (40,40,80,60)
     * give (10,10,80,60).
     */
    private void doingWithDrawEquilateralTriangleEnd(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;
        MSGraphicTriangle equilateralTriangle = action.getGraphic();
        RectF dirtyRect = action.updateEnd();
        if(dirtyRect==null)return;

        List<MSGraphic> nameLabels = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic nameLabel:nameLabels){
            if(!nameLabel.isAvailable())continue;
            dirtyRect.union(nameLabel.getBound());
        }
        // The triangle is drawn unclipped into both persistent layers before the labels, so the
        // labels stay on top of it in the cached and drawed bitmaps.
        equilateralTriangle.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        equilateralTriangle.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        for(MSGraphic nameLabel:nameLabels){
            if(!nameLabel.isAvailable())continue;
            nameLabel.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            nameLabel.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        List<RectF> redrawRects=surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedFrame==null)return;
        redrawRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)
            return;
        for(int i=0;i<redrawRects.size();i++){
            RectF tmpRect = redrawRects.get(i);
            // The screen canvas and both layer canvases are saved together and restored at the end
            // of the same iteration. This way the layer canvases carry no clip into the next
            // rectangle or into later messages.
            int resultSave = resultCanvas.save(),cachedSave=surfaceViewDrawer.getCachedLayer().getCanvas().save(),drawedSave=surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            resultCanvas.clipRect(tmpRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRects.get(i));
            // drawingTopGraphics runs after the triangle has been committed, so whatever it paints
            // lands above the triangle in both layers, limited to this rectangle.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(),redrawRects.get(i),action.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(),redrawRects.get(i),action.getPage());
            // The screen gets the updated cached bitmap. Trace graphics and the operating graphic
            // are then painted over it on the screen canvas only, not into the layers.
            resultCanvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);
            action.getPage().getGraphicManager().drawTraceGraphics(resultCanvas,tmpRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(resultCanvas);
            resultCanvas.restoreToCount(resultSave);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSave);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSave);
        }
        surfaceViewDrawer.postCanvas(resultCanvas);
    }

    /**
     * Rebuilds the invalidated area from scratch on all three targets. For each redraw rectangle,
     * every graphic from the page whose bound intersects it is drawn in list order, so the list
     * order is the stacking order. Graphics with a null bound are skipped.
     */
    private void doingWithDrawEquilateralTriangleInvalidate(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;
        RectF invalidateRect = action.updateInvalidate();
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();

        List<RectF> dirtyRects= surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidateRect);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(lockedFrame==null)return;
        dirtyRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)return;

        for(int i=0;i<dirtyRects.size();i++){
            RectF tmpRect = dirtyRects.get(i);
            int resultSave = resultCanvas.save(),cachedSave=surfaceViewDrawer.getCachedLayer().getCanvas().save(),drawedSave=surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            resultCanvas.clipRect(tmpRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(tmpRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(tmpRect);

            // Both the screen and the cached layer restart from the background layer bitmap, so
            // the cached layer holds the background plus the graphics.
            resultCanvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            // Drawing color 0 in CLEAR mode makes the clipped pixels fully transparent. The drawed
            // layer therefore keeps only the graphics drawn below, with no background.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            for(int j=0;j<graphics.size();j++){
                MSGraphic graphic=graphics.get(j);
                RectF graphicRect = graphic.getBound();
                if(graphicRect==null)continue;
                if(MathUtils.isRectCross(tmpRect,graphicRect)){
                    graphic.draw(resultCanvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            resultCanvas.restoreToCount(resultSave);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSave);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSave);
        }
        surfaceViewDrawer.postCanvas(resultCanvas);
    }

    /**
     * Same rebuild as invalidate, with two differences: graphics with a running operation are left
     * out, and trace graphics and the operating graphic are drawn on the screen canvas afterwards.
     */
    private void doingWithDrawEquilateralTriangleRedo(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;

        RectF redoRect = action.updateRedo();
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects= surfaceViewDrawer.getCurrentDirtyRectsByRect(redoRect);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(lockedFrame==null)return;
        dirtyRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)return;
        for(int i=0;i<dirtyRects.size();i++){
            RectF tmpRect = dirtyRects.get(i);
            int resultSave = resultCanvas.save(),cachedSave=surfaceViewDrawer.getCachedLayer().getCanvas().save(),drawedSave=surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            resultCanvas.clipRect(tmpRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(tmpRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(tmpRect);

            resultCanvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            for(int j=0;j<graphics.size();j++){
                MSGraphic graphic=graphics.get(j);
                RectF graphicRect = graphic.getBound();
                if(graphicRect==null)continue;
                // A graphic whose operation is running is kept out of all three targets here. On
                // screen, it can only appear through the trace and operating-graphic calls that
                // follow.
                if(MathUtils.isRectCross(tmpRect,graphicRect)&&!graphic.isOperationRunning()){
                    graphic.draw(resultCanvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            action.getPage().getGraphicManager().drawTraceGraphics(resultCanvas,tmpRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(resultCanvas);
            resultCanvas.restoreToCount(resultSave);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSave);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSave);
        }
        surfaceViewDrawer.postCanvas(resultCanvas);
    }

    /**
     * Shows the first frame of a new triangle. A null from updateStart aborts before anything is
     * drawn or registered. Only available labels with a non-null bound contribute rectangles to
     * the dirty request.
     */
    private void doingWithDrawEquilateralTriangleStart(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;
        MSGraphicTriangle equilateralTriangle = action.getGraphic();
        RectF initRect = action.updateStart();
        if(initRect==null)return;

        ArrayList<RectF> rects = new ArrayList<RectF>();
        List<MSGraphic> nameLabels = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic nameLabel:nameLabels){
            if(!nameLabel.isAvailable())continue;
            RectF tmpRect = nameLabel.getBound();
            if(tmpRect!=null)rects.add(tmpRect);
        }

        List<RectF> dirtyRects= surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(lockedFrame==null)return;
        dirtyRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)return;
        // Each rectangle is painted the same way as during doing: the cached bitmap, then the
        // triangle, then the available labels on top.
        for(int i=0;i<dirtyRects.size();i++){
            RectF dirtyRect = dirtyRects.get(i);
            int resultSave = resultCanvas.save();
            resultCanvas.clipRect(dirtyRect);
            resultCanvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);
            equilateralTriangle.draw(resultCanvas);
            for(int j=0;j<nameLabels.size();j++){
                MSGraphic nameLabel = nameLabels.get(j);
                if(nameLabel.isAvailable())
                    nameLabel.draw(resultCanvas);
            }
            resultCanvas.restoreToCount(resultSave);
        }
        surfaceViewDrawer.postCanvas(resultCanvas);
        // Registers the triangle as the page's operating graphic only after a successful post. If
        // the lock or canvas is unavailable, the method returns earlier and this registration does
        // not happen.
        action.getPage().getGraphicManager().setOperatingGraphic(equilateralTriangle);
    }

    /**
     * Rebuilds the undone area the same way as redo. The null-bound check comes first in the
     * condition, so isRectCross is never called with a null rectangle.
     */
    private void doingWithDrawEquilateralTriangleUndo(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;
        RectF undoRect = action.updateUndo();
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects= surfaceViewDrawer.getCurrentDirtyRectsByRect(undoRect);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(lockedFrame==null)return;
        dirtyRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)return;
        for(int i=0;i<dirtyRects.size();i++){
            RectF tmpRect = dirtyRects.get(i);
            int resultSave = resultCanvas.save(),cachedSave=surfaceViewDrawer.getCachedLayer().getCanvas().save(),drawedSave=surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            resultCanvas.clipRect(tmpRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(tmpRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(tmpRect);

            // The screen and the cached layer are reset to the background, and the drawed layer is
            // cleared to transparency, before the surviving graphics are painted back.
            resultCanvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            for(int j=0;j<graphics.size();j++){
                MSGraphic graphic=graphics.get(j);
                RectF graphicRect = graphic.getBound();
                if(graphicRect!=null&&MathUtils.isRectCross(tmpRect,graphicRect)&&!graphic.isOperationRunning()){
                    graphic.draw(resultCanvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            action.getPage().getGraphicManager().drawTraceGraphics(resultCanvas,tmpRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(resultCanvas);
            resultCanvas.restoreToCount(resultSave);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSave);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSave);
        }
        surfaceViewDrawer.postCanvas(resultCanvas);
    }

    /**
     * Repaints the screen around name labels after one is added. Only available labels with a
     * non-null bound are collected. If none qualify, the method returns without locking the
     * canvas.
     */
    private void doingWithDrawEquilateralNameLabelAdded(MSWBDrawerMessage drawerMessage){
        MSActionDrawEquilateralTriangle action=((MSWBDrawerDrawEquilateralTriangleData)drawerMessage.getData()).actionDrawEquilateralTriangle;

        ArrayList<RectF> rects = new ArrayList<RectF>();
        List<MSGraphic> nameLabels = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic nameLabel:nameLabels){
            if(!nameLabel.isAvailable())continue;
            RectF tmpRect = nameLabel.getBound();
            if(tmpRect!=null)rects.add(tmpRect);
        }
        if(rects.size()<=0)return;

        List<RectF> dirtyRects= surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSLockedCanvas lockedFrame = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if(lockedFrame==null)return;
        dirtyRects = lockedFrame.getRedrawRects();
        Canvas resultCanvas =  lockedFrame.getCanvas();
        if(resultCanvas==null)return;

        for(int i=0;i<dirtyRects.size();i++){
            RectF dirtyRect = dirtyRects.get(i);
            int resultSave = resultCanvas.save();
            resultCanvas.clipRect(dirtyRect);
            // Each rectangle gets the cached bitmap, then the available labels, then the trace
            // graphics and the operating graphic. Nothing is written into the persistent layers
            // here.
            resultCanvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);
            for(int j=0;j<nameLabels.size();j++){
                MSGraphic nameLabel = nameLabels.get(j);
                if(nameLabel.isAvailable())
                    nameLabel.draw(resultCanvas);
            }
            action.getPage().getGraphicManager().drawTraceGraphics(resultCanvas,dirtyRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(resultCanvas);
            resultCanvas.restoreToCount(resultSave);
        }
        surfaceViewDrawer.postCanvas(resultCanvas);
    }


    /**
     * Each branch tests one message type and calls its handler. A message whose type matches none
     * of the seven branches is ignored.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage drawerMessage) {
        if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_START)
            doingWithDrawEquilateralTriangleStart(drawerMessage);
        else if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_DOING)
            doingWithDrawEquilateralTriangleDoing(drawerMessage);
        else if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_END)
            doingWithDrawEquilateralTriangleEnd(drawerMessage);
        else if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_UNDO)
            doingWithDrawEquilateralTriangleUndo(drawerMessage);
        else if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_REDO)
            doingWithDrawEquilateralTriangleRedo(drawerMessage);
        else if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_INVALIDATE)
            doingWithDrawEquilateralTriangleInvalidate(drawerMessage);
        else if(drawerMessage.getType()==MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_NAMELABEL_ADD)
            doingWithDrawEquilateralNameLabelAdded(drawerMessage);
    }
}
