/*
 * Handles the drawer messages for one capsule-rectangle drawing action and repaints only dirty
 * regions of a surface view. The constructor registers seven message types, and doingWithMessage
 * routes each one to its handler. Every handler follows the same order: ask the action for the
 * affected rect, turn it into dirty rects, lock the canvas, then clip, draw and restore for each
 * redraw rect, and post the canvas once. Start, doing and name-label-add only read the surface
 * drawer's cached layer and paint the screen. End, undo, redo and invalidate also write into the
 * cached and drawed layer canvases, so later frames copy from the updated cached bitmap.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawCapsuleRectData;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the action's start, doing, end, undo, redo, invalidate and name-label messages into
 * partial repaints of the surface and its off-screen layers.
 */
public class MSActionDrawCapsuleRectDrawer extends MSActionNormalDrawer {

    /**
     * Registers the message keys this drawer answers to; each registered key has a matching branch
     * in doingWithMessage, and a key added here without a branch would be accepted but do nothing.
     */
    public MSActionDrawCapsuleRectDrawer(MSAbstraceSurfaceViewDrawer drawer) {
        super(drawer);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_START);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_END);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWCAPSULERECT_NAMELABEL_ADD);
    }

    /**
     * Paints the first frame of a new shape on screen over the cached layer bitmap, then records
     * the shape as the page's operating graphic.
     */
    private void doingWithDrawCapsuleRectStart(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;
        MSGraphicCapsuleRect capsuleRect = drawCapsuleRect.getGraphic();

        // A null rect from updateStart ends the handler before anything is drawn, and the shape is
        // then not set as the operating graphic.
        RectF operatorRect = drawCapsuleRect.updateStart();
        if(operatorRect==null){
            return ;
        }

        // The requested regions come from the bounds of available name labels only; labels that
        // are unavailable or have no bound are skipped.
        ArrayList<RectF> willRedrawRectList = new ArrayList<>();
        List<MSGraphic> nameLabelList =  drawCapsuleRect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic g : nameLabelList){
            if(!g.isAvailable()){
                continue;
            }
            RectF rect = g.getBound();
            if(rect!=null){
                willRedrawRectList.add(rect);
            }
        }

        // The surface drawer turns the requested rects into the rects to lock; an empty request
        // still goes through this call.
        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRects(willRedrawRectList);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        // If the canvas cannot be locked, nothing is drawn or posted for this message.
        if(lockedCanvas==null){
            return ;
        }
        // The locked canvas reports the rects that actually need repainting, and only these are
        // drawn below.
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }
        for(RectF redrawRect : redrawRectList){
            // Canvas.clipRect intersects with the current clip, so each rect gets its own save and
            // restore; without it, two disjoint rects such as (0,0,10,10) and (20,20,30,30) would
            // leave an empty clip for the second.
            int saveCount = canvas.save();
            canvas.clipRect(redrawRect);
            // Restore the committed content, then draw the in-progress shape and name labels on top
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);

            // The shape is drawn before the labels so the labels stay on top of it.
            capsuleRect.draw(canvas);
            for(MSGraphic g : nameLabelList){
                if(g.isAvailable()){
                    g.draw(canvas);
                }
            }
            canvas.restoreToCount(saveCount);
        }

        // Posted once after all rects are painted, so the user sees a single complete frame.
        surfaceViewDrawer.postCanvas(canvas);
        // Only the start handler registers the shape as the operating graphic; the later handlers
        // read it back through drawOperatingGraphic.
        drawCapsuleRect.getPage().getGraphicManager().setOperatingGraphic(capsuleRect);
    }

    /**
     * Repaints the shape while it is being dragged, using the same on-screen-only drawing as the
     * start handler.
     */
    private void doingWithDrawCapsuleRectDoing(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;
        MSGraphicCapsuleRect capsuleRect = drawCapsuleRect.getGraphic();

        ArrayList<RectF> willRedrawRectList = new ArrayList<>();

        // A null rect from updateDoing means there is nothing to repaint for this move.
        RectF operatorRect = drawCapsuleRect.updateDoing();
        if(operatorRect==null){
            return ;
        }
        // The operator rect is requested so the area the shape changed gets the cached bitmap
        // painted over it, which removes the previous frame's outline.
        willRedrawRectList.add(operatorRect);

        List<MSGraphic> nameLabelList =  drawCapsuleRect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic g : nameLabelList){
            // Every name label's bound is requested, so labels overlapping the changing shape are
            // repainted above it.
            willRedrawRectList.add(g.getBound());
        }


        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRects(willRedrawRectList);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        if(lockedCanvas==null){
            return ;
        }
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }
        for(RectF redrawRect : redrawRectList){
            int saveCount = canvas.save();
            canvas.clipRect(redrawRect);
            // The cached bitmap is drawn at the origin; the clip limits it to this rect, restoring
            // committed content under the moving shape.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);

            capsuleRect.draw(canvas);
            for(MSGraphic g : nameLabelList){
                if(g.isAvailable()){
                    g.draw(canvas);
                }
            }

            canvas.restoreToCount(saveCount);
        }

        // Nothing is written to the cached or drawed layer here, so these frames remain temporary
        // until the end handler runs.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Commits the finished shape and the available name labels into the cached and drawed layers,
     * then refreshes the affected screen area from the cached layer.
     */
    private void doingWithDrawCapsuleRectEnd(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;
        MSGraphicCapsuleRect capsuleRect = drawCapsuleRect.getGraphic();

        // A null rect from updateEnd leaves both layers untouched and skips the commit.
        RectF operatorRect = drawCapsuleRect.updateEnd();
        if(operatorRect==null){
            return ;
        }

        List<MSGraphic> nameLabelList =  drawCapsuleRect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic g : nameLabelList){
            if(!g.isAvailable()){
                continue;
            }
            // RectF.union grows operatorRect in place so that one rect covers the shape and every
            // available label; for example (10,10,50,30) joined with (40,25,80,60) gives
            // (10,10,80,60).
            operatorRect.union(g.getBound());
        }

        // Commit the finished shape to both persistent layers
        capsuleRect.draw(surfaceViewDrawer.getCachedLayer().getCanvas());

        // The shape is drawn into both layers without a clip, so the whole shape is committed and
        // not only the dirty area.
        capsuleRect.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        // Labels are drawn into the layers after the shape so they stay above it in the committed
        // content.
        for(MSGraphic g   : nameLabelList){
            if(!g.isAvailable()){
                continue;
            }
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        // Unlike start and doing, this uses the single unioned rect to build the dirty regions.
        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRectsByRect(operatorRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        if(lockedCanvas==null){
            return ;
        }
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }

        for(RectF redrawRect : redrawRectList){
            // Three save counts are kept because the screen canvas and both layer canvases are
            // clipped together and each must be restored to its own count.
            int frameCount = canvas.save();
            int cachedLayerCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            // All three canvases get the same clip, so drawingTopGraphics and the copy below
            // change only this redraw rect.
            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);

            // The top graphics are repainted into both layers before the cached bitmap is copied,
            // so the screen receives them from that copy.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), redrawRect, drawCapsuleRect.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), redrawRect, drawCapsuleRect.getPage());

            // The screen is refreshed from the cached layer only after that layer has been updated
            // inside the clip.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);

            // Trace and operating graphics are drawn on the screen canvas only, so they never
            // become part of either layer.
            drawCapsuleRect.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            drawCapsuleRect.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            // All three canvases are restored before the next rect; otherwise the clips would
            // intersect and later rects would draw less or nothing.
            canvas.restoreToCount(frameCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }


    /**
     * Rebuilds the area affected by an undo from the background layer and the page's graphics, on
     * screen and in both layers.
     */
    private void doingWithDrawCapsuleRectUndo(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;

        // The rect from updateUndo is used as is to build the dirty regions; this handler has no
        // early return for it.
        RectF operatorRect = drawCapsuleRect.updateUndo();
        // Read after updateUndo has run; the loop below paints whatever this list holds at that
        // point.
        List<MSGraphic> curGraphicList = drawCapsuleRect.getPage().getGraphicManager().getGraphics();

        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRectsByRect(operatorRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        if(lockedCanvas==null){
            return ;
        }
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }

        for(RectF redrawRect : redrawRectList){
            int frameCount = canvas.save();
            int cachedLayerCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);

            // Rebuild the clipped region from the background and all remaining graphics
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            // The cached layer is reset to the background inside the clip, while the drawed layer
            // is cleared to transparent with CLEAR mode, so the drawed layer holds graphics
            // without the background.
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(MSGraphic g : curGraphicList){
                RectF rect = g.getBound();
                // A graphic is redrawn only if it has a bound, overlaps this rect and is not in a
                // running operation; graphics in a running operation are left out of all three
                // canvases.
                if(rect!=null && MathUtils.isRectCross(redrawRect,rect) && !g.isOperationRunning()){
                    g.draw(canvas);
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            // Trace and operating graphics go on the screen only, above the rebuilt content.
            drawCapsuleRect.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            drawCapsuleRect.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(frameCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCount);

        }

        surfaceViewDrawer.postCanvas(canvas);
    }


    /**
     * Same rebuild as the undo handler, driven by the rect that updateRedo returns.
     */
    private void doingWithDrawCapsuleRectRedo(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;

        // The graphic list is read after updateRedo has run, so the rebuild paints the list as it
        // stands then.
        RectF operatorRect = drawCapsuleRect.updateRedo();
        List<MSGraphic> curGraphicList = drawCapsuleRect.getPage().getGraphicManager().getGraphics();

        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRectsByRect(operatorRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        if(lockedCanvas==null){
            return ;
        }
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }

        for(RectF redrawRect : redrawRectList){
            int frameCount = canvas.save();
            int cachedLayerCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);

            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            // Clearing the drawed layer inside the clip removes any earlier pixels there before
            // the matching graphics are drawn again.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(MSGraphic g : curGraphicList){
                RectF rect = g.getBound();
                // Uses the same filter as undo: a bound is required, it must overlap, and the
                // graphic must not be in a running operation.
                if(rect!=null && MathUtils.isRectCross(redrawRect,rect) && !g.isOperationRunning()){
                    g.draw(canvas);
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            drawCapsuleRect.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            drawCapsuleRect.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(frameCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }


    /**
     * Rebuilds the invalidated area from the background and the page's graphics on screen and in
     * both layers.
     */
    private void doingWithDrawCapsuleRectInvalidate(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;

        RectF operatorRect = drawCapsuleRect.updateInvalidate();
        List<MSGraphic> curGraphicList = drawCapsuleRect.getPage().getGraphicManager().getGraphics();

        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRectsByRect(operatorRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        if(lockedCanvas==null){
            return ;
        }
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }

        // Indexed loops here walk the redraw rects and the graphics in list order, the same order
        // as the other handlers.
        for(int i=0; i<redrawRectList.size(); i++){
            RectF redrawRect = redrawRectList.get(i);
            int frameCount = canvas.save();
            int cachedLayerCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedLayerCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);

            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
            // Each rect starts from the background on screen and in the cached layer, and from
            // transparent in the drawed layer.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for(int j=0; j<curGraphicList.size(); j++){
                MSGraphic g = curGraphicList.get(j);
                RectF rect = g.getBound();
                // Unlike undo and redo, graphics in a running operation are drawn too, and no
                // trace or operating graphics are added afterwards.
                if(rect!=null && MathUtils.isRectCross(redrawRect,rect)){
                    g.draw(canvas);
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            canvas.restoreToCount(frameCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerCount);
        }
        // Posted after every redraw rect has been rebuilt.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints the available name labels on screen over the cached bitmap without committing them
     * to any layer.
     */
    private void doingWithDrawCapsuleRectNameLabelAdd(MSWBDrawerMessage message) {
        MSActionDrawCapsuleRect drawCapsuleRect = (MSActionDrawCapsuleRect) ((MSWBDrawerDrawCapsuleRectData) message.getData()).actionDrawCapsuleRect;

        ArrayList<RectF> willRedrawRectList = new ArrayList<>();
        List<MSGraphic> nameLabelList =  drawCapsuleRect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic g : nameLabelList){
            if(!g.isAvailable()){
                continue;
            }
            RectF rect = g.getBound();
            if(rect!=null){
                willRedrawRectList.add(rect);
            }
        }

        // With no available label that has a bound there is nothing to repaint, so the canvas is
        // never locked.
        if(willRedrawRectList.size()<=0){
            return ;
        }


        List<RectF> dirtyRectList = surfaceViewDrawer.getCurrentDirtyRects(willRedrawRectList);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRectList);
        if(lockedCanvas==null){
            return ;
        }
        List<RectF> redrawRectList = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if(canvas==null){
            return ;
        }
        for(int i=0; i<redrawRectList.size(); i++){
            RectF redrawRect = redrawRectList.get(i);
            int saveCount = canvas.save();
            canvas.clipRect(redrawRect);
            // The cached bitmap gives the committed content under the labels inside the clip.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);

            for(int j=0; j<nameLabelList.size(); j++){
                MSGraphic g = nameLabelList.get(j);
                if(g.isAvailable()){
                    g.draw(canvas);
                }
            }

            // Trace and operating graphics are drawn after the labels, so they appear above them.
            drawCapsuleRect.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            drawCapsuleRect.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * Dispatches on the message type; a type that matches no branch is ignored without drawing
     * anything.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        int messageType = message.getType();

        if (messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_START) {
            doingWithDrawCapsuleRectStart(message);

        } else if (messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_DOING) {
            doingWithDrawCapsuleRectDoing(message);

        } else if (messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_END) {
            doingWithDrawCapsuleRectEnd(message);

        } else if (messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_UNDO) {
            doingWithDrawCapsuleRectUndo(message);

        } else if (messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_REDO) {
            doingWithDrawCapsuleRectRedo(message);

        } else if (messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_INVALIDATE) {
            doingWithDrawCapsuleRectInvalidate(message);

        } else if(messageType == MSWBDrawerMessageType.DRAWCAPSULERECT_NAMELABEL_ADD){
            doingWithDrawCapsuleRectNameLabelAdd(message);

        }
    }
}
