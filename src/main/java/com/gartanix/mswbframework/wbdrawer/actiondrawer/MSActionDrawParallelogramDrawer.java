/*
 * Repaints the whiteboard surface for each stage of drawing a parallelogram: a live preview while
 * the shape is started and dragged, committing the shape when it is finished, and rebuilding
 * regions on undo, redo, invalidate and name-label addition. doingWithMessage sends each of the
 * seven registered message types to one private handler. Each handler takes the
 * MSActionDrawParallelogram from the message data, gets a dirty rectangle from the matching update
 * call, locks the surface for the resulting redraw rects and posts the canvas once at the end.
 * Preview handlers paint only the screen canvas, over a copy of the cached layer. The end, undo,
 * redo and invalidate handlers also write into the cached and drawed layers, so later previews
 * start from the updated picture.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawParallelogram;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawParallelogramData;

import java.util.ArrayList;
import java.util.List;

/**
 * surfaceViewDrawer and backgroundPaint are inherited from MSActionNormalDrawer, and every handler
 * reaches the screen and the offscreen layers only through surfaceViewDrawer.
 */
public class MSActionDrawParallelogramDrawer extends MSActionNormalDrawer {
    /**
     * Registers the seven parallelogram message types as this drawer's keys; a type added here
     * without a matching branch in doingWithMessage would be accepted but do nothing in this
     * class.
     */
    public MSActionDrawParallelogramDrawer( MSAbstraceSurfaceViewDrawer surfaceViewDrawer){
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_START);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_END);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWPARALLELOGRAM_NAMELABEL_ADD);
    }

    /**
     * Paints the first preview frame and then registers the quadrilateral with the page's graphic
     * manager as an operation-running graphic. A null rect from updateStart ends the call before
     * anything is drawn or registered. The redraw area is built from the bounds of the name-label
     * layer graphics, skipping unavailable labels and labels whose bound is null.
     */
    private void doingWithDrawParallelogramStart(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram = (MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;
        MSGraphicQuadrilateral graphicQuadrilateral = msActionDrawParallelogram.getGraphic();
        RectF dirtyRect = msActionDrawParallelogram.updateStart();
        if(dirtyRect == null){
            return;
        }

        List<RectF> rects = new ArrayList<>();
        List<MSGraphic> nameLabelGraphics = msActionDrawParallelogram.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic graphic:nameLabelGraphics){
            if(!graphic.isAvailable()){
                continue;
            }
            RectF rect = graphic.getBound();
            if(rect == null){
                continue;
            }
            rects.add(rect);

        }

        // The requested rects go through getCurrentDirtyRects; the rects actually painted are then
        // read back from the locked canvas rather than reused from this list.
        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        // If the surface cannot be locked, nothing is drawn, nothing is posted and the
        // quadrilateral is not registered.
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }
        // Each rect is painted on its own: save, clip, repaint, restoreToCount. clipRect
        // intersects with the current clip, so without the restore the second rect would be
        // clipped to its overlap with the first. Copying the cached bitmap at 0,0 inside the clip
        // wipes the old preview pixels in that rect only; the quadrilateral and then the available
        // labels are drawn over it, which keeps labels above the shape.
        for(int i=0;i<redrawRects.size();i++) {
            dirtyRect = redrawRects.get(i);
            int count = canvas.save();
            canvas.clipRect(dirtyRect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            graphicQuadrilateral.draw(canvas);
            for(int j=0;j<nameLabelGraphics.size();j++){
                MSGraphic graphic = nameLabelGraphics.get(j);
                if(!graphic.isAvailable()){
                    continue;
                }
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }

        // One post after the loop hands the whole frame, with all rects repainted, back to the
        // surface.
        surfaceViewDrawer.postCanvas(canvas);
        // Registration with the graphic manager happens only here on start; the doing handler
        // repaints the same graphic without registering it again.
        msActionDrawParallelogram.getPage().getGraphicManager().addOperationRunningGraphics(graphicQuadrilateral);
    }


    /**
     * Repaints the preview while the shape is dragged. Unlike start, the rect from updateDoing
     * joins the redraw list when it is non-null, and every name-label bound is added with no
     * availability or null check; the drawing loop still skips unavailable labels. The
     * quadrilateral is drawn on the screen canvas only, never on a layer, so each frame starts
     * again from the cached bitmap.
     */
    private void doingWithDrawParallelogramDoing(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram = (MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;
        MSGraphicQuadrilateral graphicQuadrilateral = msActionDrawParallelogram.getGraphic();
        RectF dirtyRect = msActionDrawParallelogram.updateDoing();

        List<RectF> rects = new ArrayList<>();
        if(dirtyRect!=null){
            rects.add(dirtyRect);
        }
        List<MSGraphic> nameLabelGraphics = msActionDrawParallelogram.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic graphic:nameLabelGraphics){
            RectF rect = graphic.getBound();
            rects.add(rect);
        }


        // The label bounds are gathered first, but a null rect from updateDoing still abandons the
        // frame without locking the surface.
        if(dirtyRect == null){
            return;
        }

        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }
        // Same clip-and-repaint cycle as start: cached bitmap, then quadrilateral, then available
        // labels, restored per rect so clips never accumulate.
        for(int i=0;i<redrawRects.size();i++){
            dirtyRect = redrawRects.get(i);
            int count = canvas.save();
            canvas.clipRect(dirtyRect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            graphicQuadrilateral.draw(canvas);
            for(int j=0;j<nameLabelGraphics.size();j++){
                MSGraphic graphic = nameLabelGraphics.get(j);
                if(!graphic.isAvailable()){
                    continue;
                }
                graphic.draw(canvas);
            }
            canvas.restoreToCount(count);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Commits the finished shape. The rect from updateEnd is grown with RectF.union to cover every
     * available label, for example (10,10,50,50) united with a label bound of (40,40,80,60)
     * becomes (10,10,80,60). union changes the RectF object that updateEnd returned in place.
     */
    private void doingWithDrawParallelogramEnd(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram = (MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;
        MSGraphicQuadrilateral graphicQuadrilateral = msActionDrawParallelogram.getGraphic();
        RectF dirtyRect = msActionDrawParallelogram.updateEnd();
        if(dirtyRect == null){
            return;
        }
        List<MSGraphic> nameLabelGraphics = msActionDrawParallelogram.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic graphic:nameLabelGraphics){
            if(!graphic.isAvailable()){
                continue;
            }
            RectF rect = graphic.getBound();
            dirtyRect.union(rect);
        }

        // The quadrilateral and then the available labels are drawn unclipped into both the cached
        // and the drawed layers before any screen work, so the cached bitmap copied to the screen
        // below already holds the new shape with the labels above it.
        graphicQuadrilateral.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        graphicQuadrilateral.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        for (MSGraphic graphic:nameLabelGraphics){
            if(!graphic.isAvailable()){
                continue;
            }
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }
        // Unlike the preview handlers, the redraw rects are derived from the single united rect
        // through getCurrentDirtyRectsByRect.
        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }
        // The screen canvas and both layer canvases are saved, clipped to the same rect and
        // restored within one iteration, so the clips of one rect never narrow the next.
        // drawingTopGraphics runs on each layer canvas with the rect and the page before the
        // cached bitmap is copied, so whatever it paints into the cached layer appears on screen
        // in the same frame.
        for(int i=0; i<redrawRects.size(); i++){
            dirtyRect = redrawRects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRects.get(i));
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(),redrawRects.get(i),msActionDrawParallelogram.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(),redrawRects.get(i),msActionDrawParallelogram.getPage());
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            // Trace graphics for the rect and the operating graphic go to the screen canvas only;
            // neither is written into the cached or drawed layer.
            msActionDrawParallelogram.getPage().getGraphicManager().drawTraceGraphics(canvas,dirtyRect);
            msActionDrawParallelogram.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }


        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Rebuilds every redraw rect from scratch after updateInvalidate. Within each clip, the screen
     * and the cached layer are reset to the background layer bitmap and the drawed layer is
     * emptied; then the page's graphics are drawn onto all three canvases in list order, so later
     * graphics cover earlier ones.
     */
    private void doingWithDrawParallelogramInvalidate(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram = (MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;
        RectF dirtyRect = msActionDrawParallelogram.updateInvalidate();

        List<MSGraphic> graphics = msActionDrawParallelogram.getPage().getGraphicManager().getGraphics();


        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }


        for(int i=0;i<redrawRects.size();i++){
            dirtyRect = redrawRects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            // PorterDuff.Mode.CLEAR replaces the pixels instead of blending, so drawing a
            // transparent colour actually empties the drawed layer inside the clip rather than
            // leaving it unchanged.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);



            for(int j=0;j<graphics.size();j++){
                MSGraphic graphic = graphics.get(j);

                RectF rect = graphic.getBound();
                // Only graphics with a non-null bound that MathUtils.isRectCross reports as
                // crossing the rect are drawn; the clip would hide the rest anyway, and skipping
                // them avoids the draw calls.
                if(rect == null || !MathUtils.isRectCross(dirtyRect,rect)){
                    continue;
                }
                graphic.draw(canvas);
                graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }


    /**
     * Same rebuild as invalidate, driven by updateUndo, with two differences: graphics for which
     * isOperationRunning is true are left out of all three canvases, and after the page graphics
     * the screen alone also gets the trace graphics for the rect and the operating graphic.
     */
    private void doingWithDrawParallelogramUndo(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram = (MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;
        RectF dirtyRect = msActionDrawParallelogram.updateUndo();

        List<MSGraphic> graphics = msActionDrawParallelogram.getPage().getGraphicManager().getGraphics();


        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }


        for(int i=0;i<redrawRects.size();i++){
            dirtyRect = redrawRects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(int j=0;j<graphics.size();j++){
                MSGraphic graphic = graphics.get(j);
                RectF rect = graphic.getBound();
                if(rect == null || !MathUtils.isRectCross(dirtyRect,rect)){
                    continue;
                }
                // Operation-running graphics are skipped on every canvas here, whereas the
                // invalidate handler draws them.
                if(graphic.isOperationRunning()){
                    continue;
                }
                graphic.draw(canvas);
                graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }

            // Drawn inside the clip and on the screen canvas only, after the page graphics, so
            // they sit on top and never reach the cached or drawed layer.
            msActionDrawParallelogram.getPage().getGraphicManager().drawTraceGraphics(canvas,dirtyRect);
            msActionDrawParallelogram.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Per-rect steps match the undo handler line for line; only the rect source differs, coming
     * from updateRedo. Both skip operation-running graphics and add the trace and operating
     * graphics to the screen last.
     */
    private void doingWithDrawParallelogramRedo(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram = (MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;
        RectF dirtyRect = msActionDrawParallelogram.updateRedo();

        List<MSGraphic> graphics = msActionDrawParallelogram.getPage().getGraphicManager().getGraphics();


        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }


        for(int i=0;i<redrawRects.size();i++){
            dirtyRect = redrawRects.get(i);
            int count = canvas.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(int j=0;j<graphics.size();j++){
                MSGraphic graphic = graphics.get(j);

                RectF rect = graphic.getBound();
                if(rect == null || !MathUtils.isRectCross(dirtyRect,rect)){
                    continue;
                }
                if(graphic.isOperationRunning()){
                    continue;
                }
                graphic.draw(canvas);
                graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }

            // As in undo, these go to the screen canvas only and are painted over the rebuilt page
            // graphics within the current clip.
            msActionDrawParallelogram.getPage().getGraphicManager().drawTraceGraphics(canvas,dirtyRect);
            msActionDrawParallelogram.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints the screen where name labels sit after a label is added. The bounds of available
     * labels with a non-null bound form the redraw list; with none, the call returns before
     * locking. Each rect gets the cached bitmap, the available labels, then trace graphics and the
     * operating graphic. No offscreen layer is changed here.
     */
    private void doingWithParallelogramDrawADDNameLabelMessage(MSWBDrawerMessage msWBDrawerMessage){
        MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData)msWBDrawerMessage.getData();
        MSActionDrawParallelogram msActionDrawParallelogram =(MSActionDrawParallelogram)mswbDrawerDrawParallelogramData.actionDrawParallelogram;


        List<RectF> rects = new ArrayList<>();
        List<MSGraphic> nameLabelGraphics = msActionDrawParallelogram.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic graphic:nameLabelGraphics){
            if(!graphic.isAvailable()){
                continue;
            }
            RectF rect = graphic.getBound();
            if(rect == null){
                continue;
            }
            rects.add(rect);

        }

        // An empty list means no available label has a bound, so there is nothing to repaint and
        // the surface is never locked.
        if(rects.size()<=0){
            return;
        }

        List<RectF> redrawRects = surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(redrawRects);
        if(lockedCanvas == null){
            return;
        }
        redrawRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas == null){
            return;
        }

        for(int i=0;i<redrawRects.size();i++){
            RectF rect = redrawRects.get(i);
            int count = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            for(int j=0;j<nameLabelGraphics.size();j++){
                MSGraphic graphic = nameLabelGraphics.get(j);
                if(!graphic.isAvailable()){
                    continue;
                }
                graphic.draw(canvas);
            }
            msActionDrawParallelogram.getPage().getGraphicManager().drawTraceGraphics(canvas,rect);
            msActionDrawParallelogram.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(count);
        }


        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Compares the message type by identity against each registered type in turn; any other type
     * falls through with no effect.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage msWBDrawerMessage) {
        if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_START){
            doingWithDrawParallelogramStart(msWBDrawerMessage);
        }else if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_DOING){
            doingWithDrawParallelogramDoing(msWBDrawerMessage);
        }else if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_END){
            doingWithDrawParallelogramEnd(msWBDrawerMessage);
        }else if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_UNDO){
            doingWithDrawParallelogramUndo(msWBDrawerMessage);
        }else if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_REDO){
            doingWithDrawParallelogramRedo(msWBDrawerMessage);
        }else if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_INVALIDATE){
            doingWithDrawParallelogramInvalidate(msWBDrawerMessage);
        }else if(msWBDrawerMessage.getType() == MSWBDrawerMessageType.DRAWPARALLELOGRAM_NAMELABEL_ADD){
            doingWithParallelogramDrawADDNameLabelMessage(msWBDrawerMessage);
        }
    }
}
