/*
 * Renders circle-tool messages onto a SurfaceView whiteboard, using an acceleration layer while
 * the circle is being dragged. A start message marks the circle as layer 2, switches the
 * accelerate layer and copies the cached bitmap to the surface. Doing messages repaint only the
 * circle's changed region on the current accelerate layer. The end message writes the circle into
 * the cached and drawed layers, marks it as layer 1 and pushes the dirty rectangles to the screen.
 * Undo, redo and invalidate rebuild each dirty rectangle from the background plus every crossing
 * page graphic, on screen and on both layers.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawCircleData;

import java.util.List;

public class MSActionAccelerateDrawCircle extends MSActionNormalDrawer {
    private static final String TAG = "MSActionAccelerateDrawCircle";
    /**
     * The same object passed to the constructor, held as the accelerate subtype so that
     * accelerate-layer and flagged-lock calls can be reached while surfaceViewDrawer serves the
     * shared layer calls.
     */
    private MSSurfaceViewAccelerateDrawer surfaceViewAccelerateDrawer;

    /**
     * 实例化画圆工具的加速实现类
     *
     * @param surfaceView SurfaceView绘制工具
     */
    public MSActionAccelerateDrawCircle(MSAbstraceSurfaceViewDrawer surfaceView) {
        super(surfaceView);
        // Registers the six circle message types that doingWithMessage dispatches on; a type not
        // registered here is not accepted by the base check.
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWCIRCLE_INVALIDATE);
        // The cast throws ClassCastException at construction if the drawer passed in is not an
        // MSSurfaceViewAccelerateDrawer.
        surfaceViewAccelerateDrawer = (MSSurfaceViewAccelerateDrawer) surfaceView;
    }

    @Override
    public boolean isDealWithMessage(MSWBDrawerMessage msWBMessage) {
        // With &&, prepareAccelerationForDrawing runs only for message types the base class
        // accepts, so its side effects never happen for other messages; a false result rejects a
        // message that would otherwise be handled.
        return super.isDealWithMessage(msWBMessage) &&
            surfaceViewAccelerateDrawer.prepareAccelerationForDrawing();
    }

    /**
     * 绘制过程中，只在当前加速层上重绘circle的更新区域
     *
     * @param msWBMessage
     */
    private void doingWithDrawCircleDoing(MSWBDrawerMessage msWBMessage) {
        // A drag step resets the manager's timer, while end and invalidate start it with this
        // drawer, so the timer runs only between strokes.
        MSActionDrawerManager.getInstance().resetTimer();
        MSActionDrawCircle actionCircle = ((MSWBDrawerDrawCircleData) msWBMessage.getData()).actionDrawCircle;
        MSGraphicCircle circle = actionCircle.getGraphic();
        // updateDoing returns the area covering the circle's change, and only that area is touched
        // below.
        RectF validateRect = actionCircle.updateDoing();

        MSAccelerateDrawLayer currentAccelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
        // Clearing with SRC and TRANSPARENT replaces every pixel inside the clip with
        // transparency, so the previous outline there is erased before the circle is drawn again;
        // without the clip the whole layer would be wiped.
        currentAccelerateLayer.getCanvas().save();
        currentAccelerateLayer.getCanvas().clipRect(validateRect);
        currentAccelerateLayer.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        circle.draw(currentAccelerateLayer.getCanvas());
        // Restoring removes the clip, so later draws on this shared layer canvas are not limited
        // to this rect.
        currentAccelerateLayer.getCanvas().restore();
        // Only the same rect is synced to the preview, keeping each drag step proportional to the
        // changed area.
        currentAccelerateLayer.syncPreview(validateRect);
    }

    private void doingWithDrawCircleEnd(MSWBDrawerMessage msWBMessage) {
        // The timer starts before the null check, so it runs even when updateEnd reports nothing
        // to commit.
        MSActionDrawerManager.getInstance().startTimer(surfaceViewAccelerateDrawer);
        MSActionDrawCircle actionCircle = ((MSWBDrawerDrawCircleData) msWBMessage.getData()).actionDrawCircle;
        MSGraphicCircle circle = actionCircle.getGraphic();
        RectF validateRect = actionCircle.updateEnd();
        // A null rect from updateEnd means there is no final region to commit, so nothing is drawn
        // and the surface is not locked.
        if (validateRect == null) {
            return;
        }
        // The finished circle is written into both persistent layers before the screen is updated;
        // later rebuilds copy from these layers instead of redrawing the circle.
        circle.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        circle.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        // Layer 1 marks the circle as committed, so a later invalidate takes the full rebuild path
        // instead of the layer-2 accelerate-layer path.
        circle.setLayer(1);
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(validateRect);
        //判断当前曲线处到第几层
        Canvas canvas = surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0 ?
            surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(34603008, rectFList) :
            surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(35651584, rectFList);
        // A null canvas means the surface lock failed, so nothing is posted.
        if (canvas == null) {
            return;
        }
        // For each dirty rect all three canvases are saved, clipped, redrawn and restored to their
        // own save counts; without the restores, clips would build up, and the second of two
        // separate rects would be clipped to an empty intersection.
        for (int i = 0; i < rectFList.size(); i++) {
            RectF rect = rectFList.get(i);
            int saveCount1 = canvas.save();
            int saveCount_drawed = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCount_cached = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectFList.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectFList.get(i));

            // drawingTopGraphics runs on both layers before the copy, so the cached bitmap sent to
            // the screen already holds its output over the new circle.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), rectFList.get(i), actionCircle.getPage());
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), rectFList.get(i), actionCircle.getPage());
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveCount1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCount_drawed);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCount_cached);
        }
        // The locked canvas is posted once, after every rect has been drawn.
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithDrawCircleInvalidate(MSWBDrawerMessage msWBMessage) {
        MSActionDrawerManager.getInstance().startTimer(surfaceViewAccelerateDrawer);
        MSActionDrawCircle actionCircle = ((MSWBDrawerDrawCircleData) msWBMessage.getData()).actionDrawCircle;
        // The rect from updateInvalidate is used only on the rebuild path; the layer-2 branch
        // clears by the graphic's bound.
        RectF validRect = actionCircle.updateInvalidate();

        //如果当前正在绘制，刷新此层曲线即可
        if (actionCircle.getGraphic().getLayer() == 2) {
            // The circle is still being dragged, so only its bound on the current accelerate layer
            // is cleared and synced, and the surface is not locked.
            MSAccelerateDrawLayer currentAccelerateLayer = surfaceViewAccelerateDrawer.getCurrentAccelerateLayer();
            currentAccelerateLayer.getCanvas().save();
            currentAccelerateLayer.getCanvas().clipRect(actionCircle.getGraphic().getBound());
            currentAccelerateLayer.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            currentAccelerateLayer.getCanvas().restore();
            currentAccelerateLayer.syncPreview(actionCircle.getGraphic().getBound());
            return;
        }
        //如果当前不在绘制线曲线，正常路径更新即可
        List<MSGraphic> msGraphicList = actionCircle.getPage().getGraphicManager().getGraphics();
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(validRect);
        // Unlike end and start, this lock takes no layer flag and uses the dirty rect list as
        // given.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFList);
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); i++) {
            RectF rect = rectFList.get(i);
            int saveCount1 = canvas.save();
            int saveCount_cached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCount_drawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectFList.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectFList.get(i));
            // Each rect is rebuilt from scratch: the background goes to the screen and the cached
            // layer, and the drawed layer is cleared, so cached holds background plus graphics
            // while drawed holds graphics only.
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Graphics are drawn in list order, so later entries end up on top; ones with a null
            // bound are skipped, and only those whose bound crosses the rect are drawn, since the
            // clip would hide the rest.
            for (int j = 0; j < msGraphicList.size(); j++) {
                MSGraphic graphic = msGraphicList.get(j);
                RectF ovl = graphic.getBound();
                if (ovl == null) {
                    continue;
                }
                if (MathUtils.isRectCross(rect, ovl)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(saveCount1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCount_cached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCount_drawed);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithDrawCircleRedo(MSWBDrawerMessage msWBMessage) {
        MSActionDrawCircle actionCircle = ((MSWBDrawerDrawCircleData) msWBMessage.getData()).actionDrawCircle;
        // Redo performs the same per-rect rebuild as invalidate using the rect from updateRedo,
        // with no timer call and no layer-2 branch.
        RectF validRect = actionCircle.updateRedo();
        List<MSGraphic> msGraphicList = actionCircle.getPage().getGraphicManager().getGraphics();
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(validRect);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFList);
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); i++) {
            RectF rect = rectFList.get(i);
            int saveCount1 = canvas.save();
            int saveCount_cached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCount_drawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectFList.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectFList.get(i));

            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int j = 0; j < msGraphicList.size(); j++) {
                MSGraphic graphic = msGraphicList.get(j);
                RectF ovl = graphic.getBound();
                if (ovl == null) {
                    continue;
                }
                if (MathUtils.isRectCross(rect, ovl)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(saveCount1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCount_cached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCount_drawed);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithDrawCircleStart(MSWBDrawerMessage msWBMessage) {
        // Resetting the timer here, as on each drag step, keeps it stopped for the whole stroke.
        MSActionDrawerManager.getInstance().resetTimer();
        MSActionDrawCircle actionCircle = ((MSWBDrawerDrawCircleData) msWBMessage.getData()).actionDrawCircle;
        MSGraphicCircle circle = actionCircle.getGraphic();

        //绘制开始之前，首先需要更改circle的LAYER
        circle.setLayer(2);
        // The layer is set to 2 before switching, so an invalidate arriving mid-stroke sees the
        // circle as in progress.
        surfaceViewAccelerateDrawer.switchAccelerateLayer();

        // No circle region exists yet, so a 0x0 rect is passed; each rect returned still gets the
        // cached bitmap copied to the surface.
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, 0, 0));
        Canvas canvas = surfaceViewAccelerateDrawer.getCurrentLayerNumber() == 0 ?
            surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(android.R.raw.loaderror, rectFList) :
            surfaceViewAccelerateDrawer.lockSurfaceCanvasWithFlag(18874368, rectFList);
        // If the flagged lock fails, the layer change and the switch above still stand, and only
        // the screen copy is skipped.
        if (canvas == null) {
            return;
        }
        // Only the screen canvas is clipped here; the cached bitmap is copied unchanged, since
        // nothing new has been drawn into the layers yet.
        for (int i = 0; i < rectFList.size(); i++) {
            int saveCount1 = canvas.save();
            canvas.clipRect(rectFList.get(i));
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveCount1);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithDrawCircleUndo(MSWBDrawerMessage msWBMessage) {
        MSActionDrawCircle actionCircle = ((MSWBDrawerDrawCircleData) msWBMessage.getData()).actionDrawCircle;
        // Undo performs the same per-rect rebuild as redo, using the rect from updateUndo; the
        // circle's removal shows only through the page's graphic list read below.
        RectF validRect = actionCircle.updateUndo();
        List<MSGraphic> msGraphicList = actionCircle.getPage().getGraphicManager().getGraphics();
        List<RectF> rectFList = surfaceViewDrawer.getCurrentDirtyRectsByRect(validRect);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFList);
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < rectFList.size(); i++) {
            RectF rect = rectFList.get(i);
            int saveCount1 = canvas.save();
            int saveCount_cached = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int saveCount_drawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            canvas.clipRect(rect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectFList.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectFList.get(i));
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int j = 0; j < msGraphicList.size(); j++) {
                MSGraphic graphic = msGraphicList.get(j);
                RectF ovl = graphic.getBound();
                if (ovl == null) {
                    continue;
                }
                if (MathUtils.isRectCross(rect, ovl)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(saveCount1);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCount_cached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCount_drawed);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage msWBMessage) {
        // Dispatch compares types with ==; a type that matches none of the handled branches
        // produces no drawing.
        if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_START) {
            doingWithDrawCircleStart(msWBMessage);
        } else if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_DOING) {
            doingWithDrawCircleDoing(msWBMessage);
        } else if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_END) {
            doingWithDrawCircleEnd(msWBMessage);
        } else if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_UNDO) {
            doingWithDrawCircleUndo(msWBMessage);
        } else if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_REDO) {
            doingWithDrawCircleRedo(msWBMessage);
        } else if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_INVALIDATE) {
            doingWithDrawCircleInvalidate(msWBMessage);
        } else if (msWBMessage.getType() == MSWBDrawerMessageType.DRAWCIRCLE_NAMELABEL_ADD) {
        }
    }
}
