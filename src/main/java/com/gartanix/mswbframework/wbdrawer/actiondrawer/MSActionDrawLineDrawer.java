/*
 * Handles the draw-line messages of a whiteboard surface by repainting only dirty regions of a
 * locked surface canvas. Each handler takes the MSActionDrawLine from the message data and asks it
 * for the area to refresh. surfaceViewDrawer turns that area into per-user dirty rects and locks
 * the canvas; each returned rect is redrawn under a save/clip/restore pair, then the canvas is
 * posted once. While a stroke is live (start, doing), only the screen is painted, over the cached
 * layer's bitmap; end commits the line into the cached and drawn layers, and invalidate, undo and
 * redo rebuild those layers from the background bitmap and the page's graphics. Start puts the
 * line in the page's operation-running set, and end or invalidate take it out again, so these
 * messages depend on arriving in stroke order.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawLine;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawLineData;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws line actions for the seven message types registered in the constructor; every handler
 * shares the inherited surfaceViewDrawer and backgroundPaint.
 */
public class MSActionDrawLineDrawer extends MSActionNormalDrawer {


    /**
     * Fill paint set up in the constructor and reset and dropped in releaseResources.
     */
    private Paint debugPaint =  new Paint();

    /**
     * Registers the same seven message types that doingWithMessage branches on.
     */
    public MSActionDrawLineDrawer(MSAbstraceSurfaceViewDrawer drawer){
        super(drawer);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_START);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_DOING);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_END);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_UNDO);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_REDO);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_INVALIDATE);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_NAMELABEL_ADD);

        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x5800ff00);
    }

    /**
     * Rebuilds the area covered by the line and its name label from scratch, in the screen, cached
     * and drawn layers at once.
     */
    private void doingWithDrawLineInvalidate(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();
        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;

        MSGraphicLine lineData =  actionLine.getGraphic();
        // The line leaves the operation-running set before the rebuild, so from here on it counts
        // as an ordinary page graphic.
        actionLine.getPage().getGraphicManager().removeOperationRunningGraphics(lineData);
        RectF invalidateRect =  actionLine.updateInvalidate();
        MSGraphicNameLabel nameLabel = actionLine.getGraphicNameLabel();
        if(nameLabel != null){
            RectF nameLabelRect = nameLabel.getBound();
            if(nameLabelRect != null){
                // Widens the refresh area so the label is repainted too, e.g. line area
                // (10,10,50,50) with label (40,45,120,70) gives (10,10,120,70).
                invalidateRect.union(nameLabelRect);
            }
        }

        List<MSGraphic> backgroundLayerGraphics = actionLine.getPage().getGraphicManager().getGraphics();

        String userID = actionLine.getUserInfo().getMzNumber();
        // Converts the single refresh rect into the dirty rects kept for this user's ID.
        List<RectF> rectList=  surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidateRect,userID);

        // When locking fails the handler stops without drawing or posting; the layers keep their
        // old pixels, but the line has already left the operation-running set.
        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        // Works from the rects that the lock reports, which replace the requested ones.
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }

        for(int i = 0 ; i < rectList.size();i++){
            RectF localTheDirtyRect = rectList.get(i);
            // Each canvas is saved before clipping and restored afterwards; without the restores
            // the clips of successive rects would intersect and later rects would draw nothing.
            int saveCount = canvas.save();

            int saveCountCached  = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCountDrawed  = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(localTheDirtyRect);

            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(localTheDirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(localTheDirtyRect);


            // The background bitmap is drawn at the origin, so the screen, background and layer
            // bitmaps share one coordinate space; inside the clip it wipes the old pixels.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);

            // The cached layer gets the same background, which makes it background plus committed
            // graphics once the loop below has run.
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);

            // CLEAR with a transparent colour erases the drawn layer inside the clip only, leaving
            // it as committed graphics on transparency.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


            for(int j = 0 ; j < backgroundLayerGraphics.size();j++) {
                MSGraphic graphic = backgroundLayerGraphics.get(j);
                RectF bound = graphic.getBound();
                if(bound != null) {
                    // Graphics with no bound or none crossing this rect are skipped; list order
                    // decides stacking, later graphics landing on top.
                    boolean isRectCross = MathUtils.isRectCross(localTheDirtyRect, bound);
                    if (isRectCross) {
                        // Each crossing graphic is painted into all three canvases, so screen and
                        // caches stay in step.
                        graphic.draw(canvas);
                        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
            }

            canvas.restoreToCount(saveCount);

            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCountCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCountDrawed);
        }
        // Posting happens once, after every rect is drawn.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Paints one step of a stroke in progress onto the screen only; the cached and drawn layers
     * are left untouched.
     */
    private void doingWithDrawLineDoing(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();
        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;

        MSGraphicLine lineData =  actionLine.getGraphic();


        List<RectF> rectList = new ArrayList<>();

        // updateDoing supplies the area changed by this step; null means there is nothing to draw.
        RectF dirtyRect = actionLine.updateDoing();

        if(dirtyRect != null) {
            rectList.add(dirtyRect);
        }


        // Every label bound is added, available or not, so labels crossed by the new segment get
        // repainted above it.
        List<MSGraphic> nameLabelLayerGraphics = actionLine.getPage().getGraphicManager().getNameLabelLayerGraphics();

        for(MSGraphic nameLabel: nameLabelLayerGraphics){
            rectList.add(nameLabel.getBound());
        }

        // The null check comes after the labels are gathered, so a null step area drops the label
        // rects as well.
        if(dirtyRect == null){
            return;
        }

        String userID = actionLine.getUserInfo().getMzNumber();
        rectList=  surfaceViewDrawer.getCurrentDirtyRects(rectList,userID);

        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }

        for(int i = 0 ; i < rectList.size();i++){

            RectF localTheDirtyRect = rectList.get(i);
            int saveCount = canvas.save();
            canvas.clipRect(localTheDirtyRect);

            // The cached bitmap holds everything committed, so painting it first and then the line
            // yields the live stroke without baking it into any layer.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            // The whole line is drawn, but the clip limits it to the current rect.
            lineData.draw(canvas);
            // draw nameLabelLayerGraphics
            for(int j = 0 ; j < nameLabelLayerGraphics.size();j++) {
                MSGraphic nameLabelLayerGraphic = nameLabelLayerGraphics.get(j);
                // Only available labels are drawn, and they are drawn after the line so they stay
                // on top.
                if(nameLabelLayerGraphic.isAvailable()) {
                    nameLabelLayerGraphic.draw(canvas);
                }
            }
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Finishes a stroke: commits the line into the cached and drawn layers, then refreshes the
     * screen from the cached layer.
     */
    private void doingWithDrawLineEnd(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();

        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;


        MSGraphicLine lineData =  actionLine.getGraphic();

        actionLine.getPage().getGraphicManager().removeOperationRunningGraphics(lineData);

        // A null area from updateEnd stops the handler before anything is committed.
        RectF invalidateRect =  actionLine.updateEnd();

        if(invalidateRect == null){
            return;
        }

        List<MSGraphic> nameLabelLayerGraphics =
                actionLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        // Unavailable labels are skipped; each available one widens the area so it is repainted
        // above the finished line.
        for(MSGraphic graphic: nameLabelLayerGraphics){
            if(!graphic.isAvailable()) {
                continue;
            }
            RectF bound = graphic.getBound();
            invalidateRect.union(bound);
        }

        // commit the finished line and the visible labels into the cached and drawn layers
        lineData.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        // Drawn with no clip, the whole line goes into both layers, before the per-rect loop sets
        // any clip.
        lineData.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        // Labels follow the line so they stay above it in the stored layers.
        for(MSGraphic graphic: nameLabelLayerGraphics){
            if(!graphic.isAvailable()){
                continue;
            }
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        String userID = actionLine.getUserInfo().getMzNumber();
        List<RectF> rectList=  surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidateRect,userID);


        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }


        for(int i = 0 ; i < rectList.size();i++){

            RectF localTheDirtyRect = rectList.get(i);
            int saveCount = canvas.save();
            int saveCountCached  = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCountDrawed  = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(localTheDirtyRect);

            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectList.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectList.get(i));

            // The inherited drawingTopGraphics paints the page's top graphics for this rect into
            // both layers while they are clipped.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(),rectList.get(i),actionLine.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(),rectList.get(i),actionLine.getPage());


            // The screen takes its pixels from the freshly updated cached bitmap, then the
            // manager's trace graphics for this rect and its operating graphic.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            actionLine.getPage().getGraphicManager().drawTraceGraphics(canvas, localTheDirtyRect);

            actionLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(saveCount);

            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCountCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCountDrawed);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Redraws the area that redo reports, rebuilding the cached and drawn layers the same way
     * invalidate does, except for graphics still in operation.
     */
    private void doingWithDrawLineRedo(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();
        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;
        RectF invalidateRect = actionLine.updateRedo();


        List<MSGraphic> backgroundLayerGraphics = actionLine.getPage().getGraphicManager().getGraphics();

        String userID = actionLine.getUserInfo().getMzNumber();
        // The rect from updateRedo goes straight into the dirty-rect query, with no null check
        // here.
        List<RectF> rectList = surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidateRect,userID);

        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }

        for(int i = 0 ; i < rectList.size();i++){
            RectF localTheDirtyRect = rectList.get(i);
            int saveCount = canvas.save();


            int saveCountCached  = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCountDrawed  = surfaceViewDrawer.getDrawedLayer().getCanvas().save();


            canvas.clipRect(localTheDirtyRect);

            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(localTheDirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(localTheDirtyRect);

            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for(int j = 0 ; j < backgroundLayerGraphics.size();j++) {
                MSGraphic graphic = backgroundLayerGraphics.get(j);
                RectF bound = graphic.getBound();
                if(bound != null) {
                    boolean isRectCross = MathUtils.isRectCross(localTheDirtyRect, bound);
                    if (isRectCross) {
                        // Graphics flagged as operation-running are kept out of all three
                        // canvases, so a stroke still in progress is never baked into the cached
                        // or drawn layer.
                        if (!graphic.isOperationRunning()) {
                            graphic.draw(canvas);
                            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                        }
                    }
                }
            }

            // After the rebuild, the screen alone gets the trace graphics for this rect and the
            // operating graphic on top.
            actionLine.getPage().getGraphicManager().drawTraceGraphics(canvas, localTheDirtyRect);
            actionLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);




            canvas.restoreToCount(saveCount);

            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCountCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCountDrawed);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Starts a stroke: marks the line as operation-running, paints it over the cached bitmap on
     * screen, and records it as the page's operating graphic.
     */
    private void doingWithDrawLineStart(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();

        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;


        MSGraphicLine lineData =  actionLine.getGraphic();

        // The line joins the operation-running set before updateStart, so the undo and redo
        // rebuilds skip it while it is live.
        actionLine.getPage().getGraphicManager().addOperationRunningGraphics(lineData);

        RectF invalidateRect =  actionLine.updateStart();

        // invalidateRect only decides whether to go on; the redraw area below is built from label
        // bounds.
        if(invalidateRect == null){
            return;
        }


        List<RectF> rectList = new ArrayList<>();
        List<MSGraphic> nameLabelLayerGraphics = actionLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        // Only available labels with a non-null bound add a rect; with none, the list handed to
        // getCurrentDirtyRects is empty.
        for(MSGraphic nameLabelLayerGraphic: nameLabelLayerGraphics){
            if(!nameLabelLayerGraphic.isAvailable()){
                continue;
            }
            RectF nameLabelLayerGraphicBound = nameLabelLayerGraphic.getBound();
            if(nameLabelLayerGraphicBound != null){
                rectList.add(nameLabelLayerGraphicBound);
            }
        }


        String userID = actionLine.getUserInfo().getMzNumber();
        rectList = surfaceViewDrawer.getCurrentDirtyRects(rectList,userID);



        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }


        for(int i = 0 ; i < rectList.size();i++){

            RectF localTheDirtyRect = rectList.get(i);
            int saveCount = canvas.save();
            canvas.clipRect(localTheDirtyRect);

            // Same layering as a doing step: cached bitmap, then the live line, then available
            // labels.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            lineData.draw(canvas);

            // draw nameLabelLayerGraphics
            for(int j = 0 ; j < nameLabelLayerGraphics.size();j++) {
                MSGraphic nameLabelLayerGraphic = nameLabelLayerGraphics.get(j);
                if(nameLabelLayerGraphic.isAvailable()) {
                    nameLabelLayerGraphic.draw(canvas);
                }
            }

            canvas.restoreToCount(saveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
        // The line becomes the operating graphic only after a successful post; an early return
        // from a failed lock or null canvas skips this step.
        actionLine.getPage().getGraphicManager().setOperatingGraphic(lineData);
    }

    /**
     * Mirrors the redo handler; the only difference is that the area comes from updateUndo.
     */
    private void doingWithDrawLineUndo(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();

        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;

        RectF invalidateRect = actionLine.updateUndo();

        List<MSGraphic> backgroundLayerGraphics = actionLine.getPage().getGraphicManager().getGraphics();

        String userID = actionLine.getUserInfo().getMzNumber();
        List<RectF> rectList =   surfaceViewDrawer.getCurrentDirtyRectsByRect(invalidateRect,userID);

        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }

        for(int i = 0 ; i < rectList.size();i++){

            RectF localTheDirtyRect = rectList.get(i);
            int saveCount = canvas.save();

            int saveCountCached  = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCountDrawed  = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(localTheDirtyRect);

            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(localTheDirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(localTheDirtyRect);


            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for(int j = 0 ; j < backgroundLayerGraphics.size();j++) {
                MSGraphic graphic = backgroundLayerGraphics.get(j);
                RectF bound = graphic.getBound();
                if(bound != null) {
                    boolean isRectCross = MathUtils.isRectCross(localTheDirtyRect, bound);
                    if (isRectCross) {
                        // As in redo, graphics still in operation stay out of the rebuilt layers
                        // and reach the screen only through the two calls after this loop.
                        if (!graphic.isOperationRunning()) {
                            graphic.draw(canvas);
                            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                        }
                    }
                }
            }

            actionLine.getPage().getGraphicManager().drawTraceGraphics(canvas, localTheDirtyRect);
            actionLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            canvas.restoreToCount(saveCount);

            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCountCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCountDrawed);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints the screen where available name labels sit, over the cached bitmap, without
     * changing any layer.
     */
    private void doingWithLineDrawADDNameLabelMessage(MSWBDrawerMessage message){
        MSWBDrawerDrawLineData data = (MSWBDrawerDrawLineData)message.getData();

        MSActionDrawLine actionLine = (MSActionDrawLine) data.actionLine;

        List<RectF> rectList = new ArrayList<>();
        List<MSGraphic> nameLabelLayerGraphics = actionLine.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for(MSGraphic nameLabelLayerGraphic: nameLabelLayerGraphics){
            if(!nameLabelLayerGraphic.isAvailable()){
                continue;
            }
            RectF nameLabelLayerGraphicBound = nameLabelLayerGraphic.getBound();
            if (nameLabelLayerGraphicBound != null){
             rectList.add(nameLabelLayerGraphicBound);
            }
        }

        // With no available label bound there is nothing to refresh, so no canvas lock is
        // attempted.
        if(rectList.size() <= 0){
            return;
        }

        String userID = actionLine.getUserInfo().getMzNumber();
        rectList = surfaceViewDrawer.getCurrentDirtyRects(rectList,userID);

        MSLockedCanvas info = surfaceViewDrawer.lockCanvasForDirtyRects(rectList);
        if(info == null){
            return;
        }
        rectList = info.getRedrawRects();
        Canvas canvas =  info.getCanvas();
        if(canvas == null){
            return;
        }


        for(int i = 0 ; i < rectList.size();i++){
            RectF localTheDirtyRect = rectList.get(i);
            int saveCount = canvas.save();
            canvas.clipRect(localTheDirtyRect);
            // Restores the committed content under the label before drawing the labels again.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);

            // draw nameLayerGraphics
            for(int j = 0 ; j < nameLabelLayerGraphics.size();j++) {
                MSGraphic nameLabelLayerGraphic = nameLabelLayerGraphics.get(j);
                if(nameLabelLayerGraphic.isAvailable()) {
                    nameLabelLayerGraphic.draw(canvas);
                }
            }
            // Here trace and operating graphics are drawn after the labels, so they end up above
            // them.
            actionLine.getPage().getGraphicManager().drawTraceGraphics(canvas, localTheDirtyRect);
            actionLine.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            canvas.restoreToCount(saveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);

    }

    /**
     * Dispatches on message type, one handler per registered type; any other type is ignored.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if(message.getType() == MSWBDrawerMessageType.DRAWLINE_START){
            doingWithDrawLineStart(message);
        }else if(message.getType() == MSWBDrawerMessageType.DRAWLINE_DOING){
            doingWithDrawLineDoing(message);
        }else if(message.getType() == MSWBDrawerMessageType.DRAWLINE_END){
            doingWithDrawLineEnd(message);
        }else if(message.getType() == MSWBDrawerMessageType.DRAWLINE_UNDO){
            doingWithDrawLineUndo(message);
        }else if(message.getType() == MSWBDrawerMessageType.DRAWLINE_REDO){
            doingWithDrawLineRedo(message);
        }else if(message.getType() == MSWBDrawerMessageType.DRAWLINE_INVALIDATE){
            doingWithDrawLineInvalidate(message);
        }else if(message.getType() == MSWBDrawerMessageType.DRAWLINE_NAMELABEL_ADD){
            doingWithLineDrawADDNameLabelMessage(message);
        }
    }

    @Override
    public void releaseResources() {
        // The base class releases its resources first; the null check turns a second call into a
        // no-op for debugPaint.
        super.releaseResources();
        if(debugPaint != null){
            debugPaint.reset();
            debugPaint = null;
        }
    }
}
