/*
 * Paints the lasso selection flow onto the surface, with doingWithMessage routing five selection
 * message types to their handlers. The drag and end handlers grow the action's changed area to
 * cover every name label, turn it into dirty rects, lock the surface and, for each rect, copy back
 * the cached layer before drawing overlays. The selected and unselected handlers first rebuild the
 * drawn and cached offscreen layers from the background layer and the page's graphics. For local
 * messages they also drive the selection overlay session, ordering the posted frame, a new surface
 * dirty generation and the session release.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionSelect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

/**
 * 圈选的数据 渲染器
 */
public class MSActionSelectDrawer extends MSActionNormalDrawer {
    private final static String TAG = MSActionSelectDrawer.class.getSimpleName();
    private Paint debugPaint = new Paint();

    public MSActionSelectDrawer(final MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        // Registers the five selection types this drawer receives; doingWithMessage branches on
        // the same five.
        addActionKeys(MSWBDrawerMessageType.SELECTED_START);
        addActionKeys(MSWBDrawerMessageType.SELECTED_DOING);
        addActionKeys(MSWBDrawerMessageType.SELECTED_END);
        addActionKeys(MSWBDrawerMessageType.SELECTED_UNSELECT);
        addActionKeys(MSWBDrawerMessageType.SELECTED_SELECTED);
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x55FF0000);
    }

    /**
     * SELECTED_START paints nothing, so the surface does not change until the first SELECTED_DOING
     * message.
     */
    private void doingWithSelectStart(final MSWBDrawerMessage message) {
    }

    private void doingWithSelect(final MSWBDrawerMessage message) {
        MSActionSelect msActionSelect = (MSActionSelect) message.getData();
        // updateDoing gives the area to repaint, or null, and null ends the handler before the
        // surface is locked.
        RectF rect = msActionSelect.updateDoing();
        MSGraphic msGraphic = msActionSelect.getGraphic();
        List<MSGraphic> nameLabelGraphics = msActionSelect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        if (null == rect) {
            return;
        }
        // Labels are redrawn on top in every frame, so their bounds join the area; union changes
        // rect in place, e.g. (0,0,10,10) with a label at (20,20,30,30) gives (0,0,30,30).
        for (MSGraphic msGraphic1 : nameLabelGraphics) {
            rect.union(msGraphic1.getBound());
        }
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        // A null canvas means the surface could not be locked, so the method returns without
        // posting.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rects);
        int tempCount;
        if (null == canvas) {
            return;
        }

        // For each rect, the save and clip keep drawing inside it, the cached bitmap covers the
        // previous lasso frame, then the lasso and the available labels are drawn, and
        // restoreToCount drops the clip before the next rect.
        for (int i = 0; i < rects.size(); i++){
            RectF rectF = rects.get(i);
            tempCount = canvas.save();
            canvas.clipRect(rectF);  // 裁剪脏区域绘制bitmap
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            msGraphic.draw(canvas);
            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic nameLabel = nameLabelGraphics.get(j);
                if (nameLabel.isAvailable()) {
                    nameLabel.draw(canvas);
                }
            }
            canvas.restoreToCount(tempCount);
        }
        // The frame is posted once, after every dirty rect has been painted.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints like doingWithSelect but leaves out the lasso graphic, so the finished path is
     * wiped and only the cached layer and labels remain.
     */
    private void doingWithSelectEnd(final MSWBDrawerMessage message) {
        RectF rect = ((MSActionSelect) message.getData()).updateEnd();
        MSActionSelect msActionSelect = (MSActionSelect) message.getData();
        List<MSGraphic> nameLabelGraphics = msActionSelect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        if (null == rect) {
            return;
        }
        for (MSGraphic msGraphic : nameLabelGraphics) {
            rect.union(msGraphic.getBound());
        }
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rects);
        int tempCount;
        if (null == canvas) {
            return;
        }
        for (int i = 0; i < rects.size(); i++){
            RectF rectF = rects.get(i);
            tempCount = canvas.save();
            canvas.clipRect(rectF);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic nameLabel = nameLabelGraphics.get(j);
                if (nameLabel.isAvailable()) {
                    nameLabel.draw(canvas);
                }
            }
            canvas.restoreToCount(tempCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithSelectSelected(final MSWBDrawerMessage message) {
        MSActionSelect msActionSelect = (MSActionSelect) message.getData();
        MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // Only local messages open an overlay session; remote drawer mode repaints without one.
        if (!message.isRemoteDrawerMode()) {
            overlaySession.begin(msActionSelect);
        }

        // The selection UI is cast to MSGraphicSelected, and its bound plus the label bounds set
        // the repaint area.
        MSGraphicSelected msGraphic = (MSGraphicSelected) msActionSelect.getSelectUI();
        RectF rect = msGraphic.getBound();
        List<MSGraphic> nameLabelGraphics = msActionSelect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        if (null == rect) {
            return;
        }
        for (MSGraphic msGraphic1 : nameLabelGraphics) {
            rect.union(msGraphic1.getBound());
        }
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
        // The surface is locked before the layers are rebuilt, and the rebuild below runs even
        // when the lock returned null, so the offscreen layers still take in the new selection.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rects);

        // Clears the drawn layer, resets the cached layer to the background, draws every page
        // graphic on both, then draws the selection UI last so it sits above them.
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
        List<MSGraphic> graphics = msActionSelect.getPage().getGraphicManager().getGraphics();
        for (MSGraphic graphic : graphics) {
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }
        msGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        msGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        int tempCount;
        if (null == canvas) {
            return;
        }

        // Each dirty rect gets the rebuilt cached layer, which already holds the selection UI, and
        // the labels are drawn over it.
        for (int i = 0; i < rects.size(); i++){
            rect = rects.get(i);
            tempCount = canvas.save();
            canvas.clipRect(rect);
            // 直接拿到当前显示层刷新
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            for (int j = 0; j < nameLabelGraphics.size(); j++) {
                MSGraphic nameLabel = nameLabelGraphics.get(j);
                if (nameLabel.isAvailable()) {
                    nameLabel.draw(canvas);
                }
            }
            canvas.restoreToCount(tempCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
        // A new dirty generation starts only after the frame is posted, and only for a local
        // message whose session is active.
        if (!message.isRemoteDrawerMode() && overlaySession.isActive()) {
            surfaceViewDrawer.beginNewSurfaceDirtyGeneration();
        }
    }

    /**
     * Null action data is ignored, so no session step runs.
     */
    private void doingWithSelectUnSelected(final MSWBDrawerMessage message) {
        MSActionSelect msActionSelect = (MSActionSelect) message.getData();
        if (null == msActionSelect) {
            return;
        }
        MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // The release is deferred only for local messages whose session says it must flush, and
        // the session is prepared before any layer is drawn.
        boolean needsDeferredRelease = !message.isRemoteDrawerMode()
                && overlaySession.shouldFlush(msActionSelect);
        if (needsDeferredRelease) {
            overlaySession.prepareForSurfaceFlush();
        }

        MSGraphicSelected msGraphic = (MSGraphicSelected) msActionSelect.getSelectUI();
        // With no selection UI there is nothing to erase, but a prepared session is still finished
        // and released before returning.
        if (null == msGraphic) {
            if (needsDeferredRelease) {
                overlaySession.finishAndRelease();
            }
            return;
        }
        RectF rect = msGraphic.getBound();
        List<MSGraphic> nameLabelGraphics = msActionSelect.getPage().getGraphicManager().getNameLabelLayerGraphics();
        if (null == rect) {
            return;
        }
        for (MSGraphic msGraphic1 : nameLabelGraphics){
            rect.union(msGraphic1.getBound());
        }
        List<RectF> rects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);

        // Rebuilds both layers from the background and the page graphics without the selection UI,
        // which removes it; here the rebuild comes before the surface lock.
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),0,0,backgroundPaint);
        List<MSGraphic> graphics = msActionSelect.getPage().getGraphicManager().getGraphics();
        for (MSGraphic graphic : graphics) {
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rects);
        int tempCount;
        // When the lock fails the session is still released and the selection UI is still marked
        // unavailable, so that state does not hang on a frame that was never drawn.
        if (null == canvas) {
            if (needsDeferredRelease) {
                overlaySession.finishAndRelease();
            }
            msGraphic.setAvailable(false);
            return;
        }
        for (int i = 0; i < rects.size(); i++){
            RectF rectF = rects.get(i);
            tempCount = canvas.save();
            canvas.clipRect(rectF);
            // 直接拿到当前显示层刷新
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(),0,0,backgroundPaint);
            for (int j = 0; j < nameLabelGraphics.size(); j++){
                MSGraphic nameLabel = nameLabelGraphics.get(j);
                if (nameLabel.isAvailable()) {
                    nameLabel.draw(canvas);
                }
            }
            canvas.restoreToCount(tempCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
        // After posting, a deferred release first starts a new dirty generation and then finishes
        // and releases the session, in that order.
        if (needsDeferredRelease) {
            surfaceViewDrawer.beginNewSurfaceDirtyGeneration();
        }
        if (needsDeferredRelease) {
            overlaySession.finishAndRelease();
        }
        // The selection UI is marked unavailable only after the frame that erased it was posted.
        if (msGraphic != null) {
            msGraphic.setAvailable(false);
        }
    }

    /**
     * Types outside the five registered ones match no branch and are ignored.
     */
    @Override
    public void doingWithMessage(final MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.SELECTED_START) {
            doingWithSelectStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.SELECTED_DOING) {
            doingWithSelect(message);
        } else if (message.getType() == MSWBDrawerMessageType.SELECTED_END) {
            doingWithSelectEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.SELECTED_UNSELECT) {
            doingWithSelectUnSelected(message);
        } else if (message.getType() == MSWBDrawerMessageType.SELECTED_SELECTED) {
            doingWithSelectSelected(message);
        }
    }
}
