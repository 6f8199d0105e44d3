/*
 * Renders freehand line strokes on an accelerated surface drawer by handling six line message
 * types: start, doing, end, undo, redo and invalidate. doingWithMessage dispatches by type, and
 * isDealWithMessage accepts a message only when the parent accepts its type and the accelerate
 * drawer reports it is prepared for drawing. While a stroke is in progress it is marked layer 2
 * and drawn onto the current accelerate layer, whose preview is synced for the touched area. On
 * end it is marked layer 1, merged into the cached and drawed layers, and the cached bitmap is
 * copied to the surface. Undo, redo and invalidation of a finished stroke repaint each dirty
 * rectangle from the background bitmap plus every intersecting graphic into the screen, cached and
 * drawed canvases alike.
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
import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawLineData;

import java.util.List;

public class MSActionAccelerateDrawLine extends MSActionNormalDrawer {
    private static final String TAG = "MSActionAccelerateDrawLine";

    private MSSurfaceViewAccelerateDrawer surfaceViewAccelerateDrawer;
    private Paint debugPaint = new Paint();
    private long lastDrawTime = 0;
    private static final long FRAME_INTERVAL_30FPS = 66;
    private static final long FRAME_INTERVAL_60FPS = 16;

    public MSActionAccelerateDrawLine(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_START);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_DOING);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_END);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_UNDO);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_REDO);
        this.addActionKeys(MSWBDrawerMessageType.DRAWLINE_INVALIDATE);
        // The constructor argument must be an MSSurfaceViewAccelerateDrawer, or this cast throws
        // ClassCastException; the same drawer is kept under two types, the base type through the
        // parent and the accelerate type here.
        surfaceViewAccelerateDrawer = (MSSurfaceViewAccelerateDrawer) surfaceViewDrawer;
        /*Debug*/
        debugPaint.setStyle(Paint.Style.FILL);
        // ARGB colour with alpha 0x80, so the fill is yellow at about half opacity.
        debugPaint.setColor(0x80FFFF00);
    }

    @Override
    public boolean isAccelerateDrawer() {
        return true;
    }

    @Override
    public boolean isDealWithMessage(MSWBDrawerMessage message) {
        // The nested checks mean prepareAccelerationForDrawing is called only for message types
        // this action registered, and a false result makes this action decline the message.
        if (super.isDealWithMessage(message)) {
            if (surfaceViewAccelerateDrawer.prepareAccelerationForDrawing()) {
                return true;
            }
        }
        return false;
    }

    private void doingWithDrawLineInvalidate(MSWBDrawerMessage message) {
        MSActionDrawLine actionDrawLine = (MSActionDrawLine) ((MSWBDrawerDrawLineData) message.getData()).actionLine;
        RectF oldRect = actionDrawLine.updateInvalidate();
        // Layer 2 is set on start and replaced by 1 on end, so this branch covers a stroke that is
        // still being drawn on the accelerate layer.
        if (actionDrawLine.getGraphic().getLayer() == 2) {
            MSAccelerateDrawLayer currentDrawLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
            currentDrawLayer.getCanvas().save();
            currentDrawLayer.getCanvas().clipRect(actionDrawLine.getGraphic().getBound());
            // With SRC mode a transparent colour replaces the pixels inside the clip, erasing the
            // stroke's bound on the accelerate layer instead of blending over it.
            currentDrawLayer.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            currentDrawLayer.getCanvas().restore();
            currentDrawLayer.syncPreview(actionDrawLine.getGraphic().getBound());
        } else {
            List<MSGraphic> msGraphics = actionDrawLine.getPage().getGraphicManager().getGraphics();
            // Unlike undo, redo and end, the dirty rectangles here come from the old rectangle
            // alone, without a user id.
            List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(oldRect);
            Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
            if (canvas != null) {
                for (int j = 0; j < dirtyRects.size(); j++) {
                    RectF dirtyRect = dirtyRects.get(j);
                    // Each canvas is saved before clipping so the clip for one dirty rectangle
                    // does not narrow the next one; restoreToCount below returns to exactly this
                    // depth.
                    int saveForNormal = canvas.save();
                    int saveForCached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                    int saveForDrawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
                    canvas.clipRect(dirtyRect);
                    surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
                    surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

                    //背景层
                    canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                            0,
                            0,
                            backgroundPaint);
                    surfaceViewDrawer.getCachedLayer().getCanvas()
                            .drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                                    0,
                                    0,
                                    backgroundPaint);
                    // The drawed layer is cleared to transparent instead of receiving the
                    // background, so afterwards it holds only graphics while the cached layer
                    // holds background plus graphics.
                    surfaceViewDrawer.getDrawedLayer().getCanvas()
                            .drawColor(Color.TRANSPARENT,
                                    PorterDuff.Mode.CLEAR);
                    // Graphics are drawn in list order, so later entries paint over earlier ones
                    // inside the clip; those not crossing the dirty rectangle are skipped.
                    for (int i = 0; i < msGraphics.size(); i++) {
                        MSGraphic graphic = msGraphics.get(i);
                        RectF bound = graphic.getBound();
                        // A graphic without a bound has nothing to place and is left out of the
                        // repaint.
                        if (bound == null) {
                            continue;
                        }
                        if (MathUtils.isRectCross(dirtyRect, bound)) {
                            graphic.draw(canvas);
                            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                        }
                    }

                    canvas.restoreToCount(saveForNormal);
                    surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveForCached);
                    surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveForDrawed);
                }
                // The canvas is posted only when locking succeeded; a null canvas means no surface
                // update for this message.
                surfaceViewDrawer.postCanvas(canvas);
            }
        }
    }

    private void doingWithDrawLineDoing(MSWBDrawerMessage message) {
        MSActionDrawLine actionDrawLine = (MSActionDrawLine) ((MSWBDrawerDrawLineData) message.getData()).actionLine;
        MSGraphicLine lineGraphic = actionDrawLine.getGraphic();
        // The bound before this update is kept so the previous frame of the stroke is erased too,
        // not just the newly added part.
        RectF oldBound = lineGraphic.getBound();
        RectF newBound = actionDrawLine.updateDoing();
        // A null bound from updateDoing means there is nothing to draw for this step, so the layer
        // is left untouched.
        if (newBound == null) {
            return;
        }
        if (oldBound == null) {
            // With no earlier bound the new one is used alone; otherwise union covers both, e.g.
            // old (0,0,10,10) and new (5,5,20,20) give (0,0,20,20).
            oldBound = newBound;
        } else {
            oldBound.union(newBound);
        }
        MSAccelerateDrawLayer currentDrawLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        currentDrawLayer.getCanvas().save();
        currentDrawLayer.getCanvas().clipRect(oldBound);
        // The whole stroke is cleared within the union and redrawn in full, so the layer never
        // shows leftover pixels from an earlier shape of the line.
        currentDrawLayer.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        lineGraphic.draw(currentDrawLayer.getCanvas());
        currentDrawLayer.getCanvas().restore();
        // Only the union rectangle is synced to the preview, limiting the update to the area that
        // changed.
        currentDrawLayer.syncPreview(oldBound);
    }

    private void doingWithDrawLineEnd(MSWBDrawerMessage message) {
        MSActionDrawLine actionDrawLine = (MSActionDrawLine) ((MSWBDrawerDrawLineData) message.getData()).actionLine;
        MSGraphicLine graphic = actionDrawLine.getGraphic();
        // When updateEnd returns null the stroke is not merged into any layer and keeps its layer
        // 2 mark.
        RectF newBound = actionDrawLine.updateEnd();
        if (newBound == null) {
            return;
        }
        //当前操作线绘制上cachedLayer和DrawedLayer
        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        // Marking layer 1 sends later invalidations of this stroke through the full repaint branch
        // rather than the accelerate-layer erase.
        graphic.setLayer(1);

        String userId = actionDrawLine.getUserInfo().getMzNumber();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(newBound, userId);
        Canvas canvas = null;
        // The lock flag is chosen by which accelerate layer is current; both values are passed to
        // the drawer unchanged.
        if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
            canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(34603008, dirtyRects);
        } else {
            canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(35651584, dirtyRects);
        }

        // If locking fails the stroke is already drawn on the cached and drawed layers and marked
        // layer 1; only the surface update is skipped.
        if (canvas == null) {
            return;
        }
        for (int j = 0; j < dirtyRects.size(); j++) {
            RectF dirtyRect = dirtyRects.get(j);
            int saveForNormal = canvas.save();
            int saveForCached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveForDrawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

            //Accelerator渲染不需要绘制背景
            drawingTopGraphics(
                    surfaceViewDrawer.getCachedLayer().getCanvas(),
                    dirtyRect,
                    actionDrawLine.getPage());
            drawingTopGraphics(
                    surfaceViewDrawer.getDrawedLayer().getCanvas(),
                    dirtyRect,
                    actionDrawLine.getPage());
            // The cached bitmap is drawn at the origin, so cached layer and surface share
            // coordinates and the clip limits the copy to the dirty rectangle.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),
                    0,
                    0,
                    backgroundPaint);
            canvas.restoreToCount(saveForNormal);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveForCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveForDrawed);
        }
        //逻辑处理完后post一下Surface
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithDrawLineRedo(MSWBDrawerMessage message) {
        MSActionDrawLine actionDrawLine = (MSActionDrawLine) ((MSWBDrawerDrawLineData) message.getData()).actionLine;
        // updateRedo supplies the area to repaint; the same background-plus-graphics rebuild as in
        // undo and invalidate then runs for each dirty rectangle.
        RectF oldRect = actionDrawLine.updateRedo();
        List<MSGraphic> msGraphics = actionDrawLine.getPage().getGraphicManager().getGraphics();
        String userId = actionDrawLine.getUserInfo().getMzNumber();
        // Passing the stroke owner's id lets the drawer derive dirty rectangles for that user.
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(oldRect, userId);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas != null) {
            for (int j = 0; j < dirtyRects.size(); j++) {
                RectF dirtyRect = dirtyRects.get(j);
                int saveForNormal = canvas.save();
                int saveForCached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int saveForDrawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
                canvas.clipRect(dirtyRect);
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

                //绘制正常的背景层
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                        0,
                        0,
                        backgroundPaint);
                surfaceViewDrawer.getCachedLayer().getCanvas()
                        .drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                                0,
                                0,
                                backgroundPaint);
                surfaceViewDrawer.getDrawedLayer().getCanvas()
                        .drawColor(Color.TRANSPARENT,
                                PorterDuff.Mode.CLEAR);

                // Each intersecting graphic is drawn into all three canvases so screen, cached and
                // drawed layers stay consistent for this rectangle.
                for (int i = 0; i < msGraphics.size(); i++) {
                    MSGraphic graphic = msGraphics.get(i);
                    RectF bound = graphic.getBound();
                    if (bound == null) {
                        continue;
                    }
                    if (MathUtils.isRectCross(dirtyRect, bound)) {
                        graphic.draw(canvas);
                        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
                canvas.restoreToCount(saveForNormal);
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveForCached);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveForDrawed);
            }
            surfaceViewDrawer.postCanvas(canvas);
        }
    }

    private void doingWithDrawLineStart(MSWBDrawerMessage message) {
        MSActionDrawLine actionDrawLine = (MSActionDrawLine) ((MSWBDrawerDrawLineData) message.getData()).actionLine;
        MSGraphicLine graphic = actionDrawLine.getGraphic();
        // Layer 2 marks the stroke as in progress, which routes its invalidations to the
        // accelerate-layer branch.
        graphic.setLayer(2);
        // The layer switch happens before the lock, so getCurrentLayerNumber below already reports
        // the new layer and selects the flag for it.
        surfaceViewAccelerateDrawer.switchAccelerateLayer();
        //首先对当前的层到新层做1次覆盖操作
        //保证新层和旧层的数据一致性
        //TODO:覆盖时判断矩形相交则覆盖即可
        String userId = actionDrawLine.getUserInfo().getMzNumber();
        // An empty input rectangle is passed, so the dirty rectangles depend on what the drawer
        // derives for this user rather than on any stroke area.
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(
                new RectF(0, 0, 0, 0), userId);
        Canvas canvas = null;
        if (surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0) {
            // The flag again depends on the current layer number; both values are passed to the
            // drawer as they stand.
            canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(android.R.raw.loaderror, dirtyRects);
        } else {
            canvas = surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(18874368, dirtyRects);
        }
        if (canvas == null) {
            return;
        }
        for (int j = 0; j < dirtyRects.size(); j++) {
            RectF dirtyRect = dirtyRects.get(j);
            int saveForNormal = canvas.save();
            canvas.clipRect(dirtyRect);
            // Copying the cached bitmap into each dirty rectangle brings the newly switched layer
            // up to date with what has been merged so far.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),
                    0,
                    0,
                    backgroundPaint);
            canvas.restoreToCount(saveForNormal);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }


    private void doingWithDrawLineUndo(MSWBDrawerMessage message) {
        MSActionDrawLine actionDrawLine = (MSActionDrawLine) ((MSWBDrawerDrawLineData) message.getData()).actionLine;
        // updateUndo returns the area the undone stroke covered; only dirty rectangles derived
        // from it are rebuilt.
        RectF oldRect = actionDrawLine.updateUndo();
        List<MSGraphic> msGraphics = actionDrawLine.getPage().getGraphicManager().getGraphics();
        String userId = actionDrawLine.getUserInfo().getMzNumber();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(oldRect, userId);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);

        if (canvas == null) {
            return;
        }
        for (int j = 0; j < dirtyRects.size(); j++) {
            RectF dirtyRect = dirtyRects.get(j);
            int saveForNormal = canvas.save();
            int saveForCached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveForDrawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

            //绘制正常的背景层
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                    0,
                    0,
                    backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas()
                    .drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                            0,
                            0,
                            backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas()
                    .drawColor(Color.TRANSPARENT,
                            PorterDuff.Mode.CLEAR);

            for (int i = 0; i < msGraphics.size(); i++) {
                MSGraphic graphic = msGraphics.get(i);
                // The variable is reused for each graphic's bound; the dirty rectangles were
                // computed before the loop, so this does not change the repaint area.
                oldRect = graphic.getBound();
                if (oldRect == null) {
                    continue;
                }
                if (MathUtils.isRectCross(dirtyRect, oldRect)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(saveForNormal);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveForCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveForDrawed);
        }

        //逻辑处理完后post一下Surface
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * A message type outside the six registered ones falls through every branch and is ignored.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.DRAWLINE_START) {
            doingWithDrawLineStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWLINE_DOING) {
            doingWithDrawLineDoing(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWLINE_END) {
            doingWithDrawLineEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWLINE_UNDO) {
            doingWithDrawLineUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWLINE_REDO) {
            doingWithDrawLineRedo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWLINE_INVALIDATE) {
            doingWithDrawLineInvalidate(message);
        }
    }
}
