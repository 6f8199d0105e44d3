/*
 * Repaints the whiteboard when shape recognition ends, is undone or is redone. Each handler
 * accepts only an MSSimpleDrawerMsg carrying an MSActionDrawShape4Recognizer, takes the changed
 * area from the action, and returns early when that area is null or the surface cannot be locked.
 * The area is widened to the surface's dirty rects, and for each rect the surface and both
 * offscreen layers are clipped, rebuilt from the background layer and the page graphics that cross
 * the rect, then restored. The surface is posted once, after the last rect.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawShape4Recognizer;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionShapeRecognizerDrawer extends MSActionNormalDrawer {

    public MSActionShapeRecognizerDrawer(final MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);

        // These three keys match the three branches of doingWithMessage.
        addActionKeys(MSWBDrawerMessageType.SHAPE_RECOGNIZE_END); // 识别完成
        addActionKeys(MSWBDrawerMessageType.SHAPE_RECOGNIZE_UNDO);
        addActionKeys(MSWBDrawerMessageType.SHAPE_RECOGNIZE_REDO);
    }


    @Override
    public void doingWithMessage(final MSWBDrawerMessage message) {
        // Any other message type is ignored.
        if (message.getType() == MSWBDrawerMessageType.SHAPE_RECOGNIZE_END) {
            doingWithShapeRecognizeEndMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.SHAPE_RECOGNIZE_UNDO) {
            doingWithShapeRecognizeUndoMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.SHAPE_RECOGNIZE_REDO) {
            doingWithShapeRecognizeRedoMessage(message);
        }
    }

    private void doingWithShapeRecognizeEndMessage(final MSWBDrawerMessage message) {
        // Messages of another class, or carrying other data, are dropped without drawing.
        if (!(message instanceof MSSimpleDrawerMsg)) {
            return;
        }
        MSSimpleDrawerMsg msg = (MSSimpleDrawerMsg) message;
        if (!(msg.getData() instanceof MSActionDrawShape4Recognizer)) {
            return;
        }
        MSActionDrawShape4Recognizer action = (MSActionDrawShape4Recognizer) msg.getData();
        // updateEnd returns the area to refresh, or null when there is nothing to repaint.
        RectF rect = action.updateEnd();
        if (null == rect) {
            return;
        }
        // The single rect is wrapped in a list because getCurrentDirtyRects works on lists and its
        // result replaces this one.
        List<RectF> rectFs = new ArrayList<>();
        rectFs.add(rect);
        // 矩形转化为区域  多个区域
        rectFs = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        Canvas dropTargetLayer = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFs);
        int tempCount;
        if (null == dropTargetLayer) {
            return;
        }
        for (RectF rectF : rectFs) {
            // All three canvases are saved before clipping so restoreToCount drops each clip;
            // without this, clips would stack and later rects would be cut to their overlap with
            // earlier ones.
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            tempCount = dropTargetLayer.save();
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            dropTargetLayer.clipRect(rectF);
            // Both layers are cleared inside the rect, but only the cached layer gets the
            // background, so the drawn layer keeps graphics over transparency.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            for (MSGraphic graphic : graphics) {
                // Only available graphics whose bound crosses the rect are drawn; any other
                // drawing would be clipped away.
                if (graphic.isAvailable() && MathUtils.isRectCross(graphic.getBound(), rectF)) {
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }
            // The surface gets a copy of the rebuilt cached layer, so it matches that layer inside
            // the rect.
            dropTargetLayer.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            dropTargetLayer.restoreToCount(tempCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
        }
        surfaceViewDrawer.postCanvas(dropTargetLayer);
    }

    /**
     * Undo repaints from updateUndo's area; unlike the end handler, it draws straight onto the
     * surface instead of copying the cached layer.
     */
    private void doingWithShapeRecognizeUndoMessage(final MSWBDrawerMessage message) {
        if (!(message instanceof MSSimpleDrawerMsg)) {
            return;
        }
        MSSimpleDrawerMsg msg = (MSSimpleDrawerMsg) message;
        if (!(msg.getData() instanceof MSActionDrawShape4Recognizer)) {
            return;
        }
        MSActionDrawShape4Recognizer action = (MSActionDrawShape4Recognizer) msg.getData();
        RectF rect = action.updateUndo();
        if (null == rect) {
            return;
        }
        List<RectF> rectFs = new ArrayList<>();
        rectFs.add(rect);
        rectFs = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        Canvas dropTargetLayer = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFs);
        int tempCount;
        if (null == dropTargetLayer) {
            return;
        }
        // Each rect saves the surface and both layer canvases, so every clip is undone before the
        // next rect.
        for (int i = 0; i < rectFs.size(); i++) {
            RectF rectF = rectFs.get(i);
            tempCount = dropTargetLayer.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            dropTargetLayer.clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            // The surface and the cached layer start from the background bitmap, while the drawn
            // layer is cleared to transparent.
            dropTargetLayer.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            // Graphics with a null bound are skipped, and availability is not checked here, unlike
            // the end handler.
            for (MSGraphic graphic : graphics) {
                RectF drawableArea = graphic.getBound();
                if (null != drawableArea && MathUtils.isRectCross(rectF, drawableArea)) {
                    graphic.draw(dropTargetLayer);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            dropTargetLayer.restoreToCount(tempCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }
        surfaceViewDrawer.postCanvas(dropTargetLayer);
    }

    /**
     * Redo repeats the undo repaint, using the area from updateRedo.
     */
    private void doingWithShapeRecognizeRedoMessage(final MSWBDrawerMessage message) {
        if (!(message instanceof MSSimpleDrawerMsg)) {
            return;
        }
        MSSimpleDrawerMsg msg = (MSSimpleDrawerMsg) message;
        if (!(msg.getData() instanceof MSActionDrawShape4Recognizer)) {
            return;
        }
        MSActionDrawShape4Recognizer action = (MSActionDrawShape4Recognizer) msg.getData();
        RectF rect = action.updateRedo();
        if (null == rect) {
            return;
        }
        List<RectF> rectFs = new ArrayList<>();
        rectFs.add(rect);
        rectFs = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        Canvas dropTargetLayer = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFs);
        if (null == dropTargetLayer) {
            return;
        }
        for (int i = 0; i < rectFs.size(); i++) {
            RectF rectF = rectFs.get(i);
            int tempCount = dropTargetLayer.save();
            int cachedCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            dropTargetLayer.clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            // As in undo, the background goes onto the surface and the cached layer, and the drawn
            // layer is cleared.
            dropTargetLayer.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            // Each page graphic whose non-null bound crosses the rect is drawn on all three
            // canvases, in list order.
            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);
                RectF drawableArea = graphic.getBound();
                if (null != drawableArea && MathUtils.isRectCross(rectF, drawableArea)) {
                    graphic.draw(dropTargetLayer);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            dropTargetLayer.restoreToCount(tempCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedCount);
        }
        // All dirty rects are done before the single post of the locked canvas.
        surfaceViewDrawer.postCanvas(dropTargetLayer);
    }
}
