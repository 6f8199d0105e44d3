/*
 * Repaints the whiteboard surface for graphic-transform messages: start, doing, end, undo, redo
 * and invalidate. Each handler asks the MSActionTransformGraphic for the area it touched and turns
 * that into dirty rects. It then clears the drawed layer, copies the background bitmap into the
 * cached layer and draws every page graphic onto both layers. Finally it locks the surface for the
 * dirty rects, copies the cached bitmap in clipped to each rect, and posts the canvas. For start,
 * doing and end, a local message whose selected graphics are owned by the selection overlay
 * session only advances the action's state and hands drawing to the overlay.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionTransformGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.Arrays;
import java.util.List;

/**
 * Handles only the message types registered in its constructor; doingWithMessage dispatches each
 * one to a private handler. All handlers share the surface drawer's drawed, cached and background
 * layers, which are rebuilt on every message.
 */
public class MSActionTransformGraphicDrawer extends MSActionNormalDrawer{
    private static String TAG = "MSActionTransformGraphicDrawer";
    private Paint debugPaint = new Paint();

    public MSActionTransformGraphicDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.TRANSFORMGRAPHIC_START);
        addActionKeys(MSWBDrawerMessageType.TRANSFORMGRAPHIC_DOING);
        addActionKeys(MSWBDrawerMessageType.TRANSFORMGRAPHIC_END);
        addActionKeys(MSWBDrawerMessageType.TRANSFORMGRAPHIC_UNDO);
        addActionKeys(MSWBDrawerMessageType.TRANSFORMGRAPHIC_REDO);
        addActionKeys(MSWBDrawerMessageType.TRANSFORMGRAPHIC_INVALIDATE);

        // Translucent red fill: in the ARGB int 0x55ff0000 the alpha is 0x55 (85 of 255, about a
        // third opaque) and the colour is pure red.
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x55ff0000);
    }

    private void doingWithTransformGraphicStart(MSWBDrawerMessage msgwbDrawerMessage) {
        MSActionTransformGraphic msActionTransformGraphic = (MSActionTransformGraphic) msgwbDrawerMessage.getData();

        final MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // If the overlay owns any selected graphic and the message is not in remote drawer mode,
        // the overlay draws the selection. updateStart is still called so the action's state moves
        // forward, but the surface is not repainted.
        if (overlaySession.ownsAny(msActionTransformGraphic.getSelectedGraphics())
                && !msgwbDrawerMessage.isRemoteDrawerMode()) {
            msActionTransformGraphic.updateStart();
            return;
        }

        // The name-label layer's bounds are unioned into rectF in place, so every label's area is
        // inside the refreshed region. For example, a start bound of (0,0,100,100) and a label at
        // (90,90,150,120) give (0,0,150,120).
        RectF rectF = msActionTransformGraphic.updateStart();
        List<MSGraphic> nameLabelGraphics = msActionTransformGraphic.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic msGraphicNameLabel : nameLabelGraphics) {
            rectF.union(msGraphicNameLabel.getBound());
        }

        if (rectF == null) return;

        // The selection UI graphic is drawn after the page graphics so it sits on top of them.
        MSGraphic selectedGraphic = msActionTransformGraphic.getSelectedUI();

        //拿到需要刷新的脏矩形
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rectF);
        List<MSGraphic> msGraphics = msActionTransformGraphic.getPage().getGraphicManager().getGraphics();

        //清空图形层
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //在缓存层画上当前已经存在的图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        // The drawed layer was just cleared to transparent, so it ends up holding graphics only.
        // The cached layer ends up holding background plus graphics and is the bitmap later copied
        // to the screen.
        for (MSGraphic g : msGraphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // Here the selection UI is redrawn only when MathUtils.isRectCross reports that its bound
        // crosses the refreshed area. The doing and end handlers draw it without this test.
        if (null != selectedGraphic && MathUtils.isRectCross(rectF, selectedGraphic.getBound())) {
            selectedGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            selectedGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // If no canvas can be locked the handler returns with both layers already rebuilt and
        // nothing posted, so the next successful pass shows the updated layers.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (null == canvas) {
            return;
        }
        // For each dirty rect the canvas state is saved and clipped, so copying the full cached
        // bitmap at the origin changes only that rect. restoreToCount drops the clip before the
        // next rect.
        for (RectF rect : dirtyRects) {
            int saveCount = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, null);
            for (int i = 0; i < nameLabelGraphics.size(); i++) {
                MSGraphic nameLabelG = nameLabelGraphics.get(i);
                // Name labels are drawn straight onto the surface canvas, inside the clip, and
                // never into the cached layer. Labels whose isAvailable is false are skipped.
                if (nameLabelG.isAvailable()) {
                    nameLabelG.draw(canvas);
                }
            }
            canvas.restoreToCount(saveCount);
        }
        // The returned list is discarded, so this full-surface call matters only for whatever
        // state it leaves in surfaceViewDrawer for later passes.
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));

        // postCanvas comes after all clipped drawing, and is reached only when the lock above
        // returned a canvas.
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithTransformGraphic(MSWBDrawerMessage msgwbDrawerMessage) {
        MSActionTransformGraphic msActionTransformGraphic = (MSActionTransformGraphic) msgwbDrawerMessage.getData();

        final MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // In the overlay-owned local case the action still computes its new bound, and the overlay
        // is told to redraw its selection graphic instead of the surface being repainted here.
        if (overlaySession.ownsAny(msActionTransformGraphic.getSelectedGraphics())
                && !msgwbDrawerMessage.isRemoteDrawerMode()) {
            msActionTransformGraphic.updateDoing();
            overlaySession.invalidateSelectionGraphic();
            return;
        }

        MSGraphic selectedGraphic = msActionTransformGraphic.getSelectedUI();

        // The new bound is unioned with the bound the transform started from, so the area the
        // graphic left is also repainted. For example, first (10,10,50,50) and current
        // (40,40,80,80) give (10,10,80,80). union mutates currentRect in place.
        RectF currentRect = msActionTransformGraphic.updateDoing();
        RectF preRect = msActionTransformGraphic.getFirstBound();
        currentRect.union(preRect);

        //拿到需要刷新的脏矩形
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(currentRect);
        List<MSGraphic> msGraphics = msActionTransformGraphic.getPage().getGraphicManager().getGraphics();

        //清空图形层
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //在缓存层画上当前已经存在的图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        //画非正在编辑的图形
        for (MSGraphic g : msGraphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // Drawn unconditionally here, cached layer first, so the moving selection always shows
        // above the page graphics.
        if (null != selectedGraphic) {
            selectedGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            selectedGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }


        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (null == canvas) {
            return;
        }
        for (RectF rect : dirtyRects) {
            int saveCount = canvas.save();
            canvas.clipRect(rect);
            // This copy uses backgroundPaint, whereas the start handler copies the cached bitmap
            // with a null paint.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithTransformGraphicEnd(MSWBDrawerMessage msgwbDrawerMessage) {
        MSActionTransformGraphic msActionTransformGraphic = (MSActionTransformGraphic) msgwbDrawerMessage.getData();
        final MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // In the overlay-owned local case the transform is committed with updateEnd, the selection
        // UI is rebuilt from the graphics, and the overlay session closes the transform. No
        // surface repaint happens here.
        if (overlaySession.ownsAny(msActionTransformGraphic.getSelectedGraphics())
                && !msgwbDrawerMessage.isRemoteDrawerMode()) {
            msActionTransformGraphic.updateEnd();
            // Rebuild the selection UI to match the transformed graphics.
            msActionTransformGraphic.rebuildSelectedUIFromGraphics();
            overlaySession.finishTransform();
            return;
        }
        MSGraphic selectedGraphic = msActionTransformGraphic.getSelectedUI();

        // The final bound and the starting bound go to getCurrentDirtyRects as two separate rects
        // rather than one union.
        RectF currentRect = msActionTransformGraphic.updateEnd();
        RectF preRect = msActionTransformGraphic.getFirstBound();

        //拿到需要刷新的脏矩形
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(Arrays.asList(currentRect, preRect));
        List<MSGraphic> msGraphics = msActionTransformGraphic.getPage().getGraphicManager().getGraphics();

        //清空图形层
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //在缓存层画上当前已经存在的图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        //画非正在编辑的图形
        for (MSGraphic g : msGraphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }
        if (null != selectedGraphic) {
            selectedGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            selectedGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }


        // The remote choice here comes from the action's user info, not from the message's
        // isRemoteDrawerMode used in the overlay check above.
        boolean isRemote = msActionTransformGraphic.getUserInfo().isRemoteMode();
        // Remote ends lock and refresh the whole surface; local ends refresh only the rects built
        // from the final and starting bounds.
        List<RectF> allDirtyRects = isRemote
                ? surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()))
                : dirtyRects;
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(allDirtyRects);
        if (null == canvas) {
            return;
        }

        if (isRemote) {
            MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "22222");
            // In the remote case the cached bitmap is copied without a clip, so the whole surface
            // is replaced.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            // As in the start handler, the returned list is discarded.
            surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));
        } else {
            MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "3333333");
            // In the local case the copy is clipped to each dirty rect in turn, with save and
            // restoreToCount around each clip.
            for (RectF rect : allDirtyRects) {
                int saveCount = canvas.save();
                canvas.clipRect(rect);
                canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                canvas.restoreToCount(saveCount);
            }
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Unlike start, doing and end, this handler has no overlay-ownership check and never draws the
     * selection UI.
     */
    private void doingWithTransformGraphicInvalidate(MSWBDrawerMessage msgwbDrawerMessage) {
        MSActionTransformGraphic msActionTransformGraphic = (MSActionTransformGraphic) msgwbDrawerMessage.getData();

        // The refreshed region covers both the bound from updateInvalidate and the starting bound,
        // passed as two separate rects.
        RectF currentRect = msActionTransformGraphic.updateInvalidate();
        RectF preRect = msActionTransformGraphic.getFirstBound();

        //拿到需要刷新的脏矩形
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(Arrays.asList(currentRect, preRect));
        List<MSGraphic> msGraphics = msActionTransformGraphic.getPage().getGraphicManager().getGraphics();

        //清空图形层
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //在缓存层画上当前已经存在的图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        //画非正在编辑的图形
        for (MSGraphic g : msGraphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // A null canvas returns early, after both layers have already been rebuilt.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (null == canvas) {
            return;
        }
        for (RectF rect : dirtyRects) {
            int saveCount = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveCount);
        }

        // The result is discarded, leaving only the call's effect on surfaceViewDrawer.
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));

        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithTransformGraphicUndo(MSWBDrawerMessage msgwbDrawerMessage) {
        MSActionTransformGraphic msActionTransformGraphic = (MSActionTransformGraphic) msgwbDrawerMessage.getData();

        // Undo refreshes only the bound returned by updateUndo; the starting bound is not added.
        // Any pending dirty rects are cleared and a full-surface rect is passed first, before the
        // undo bound is turned into the dirty rects used below.
        RectF currentRect = msActionTransformGraphic.updateUndo();

        //去除指定的所有脏图形
        surfaceViewDrawer.clearDirtyRects();
        //用准备好的第一个坐标信息构建脏矩形用于拿到所有的行数据
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));
        //拿到需要刷新的脏矩形
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(currentRect);
        // The selection UI is not drawn on undo, so the layers hold only background and page
        // graphics.
        List<MSGraphic> msGraphics = msActionTransformGraphic.getPage().getGraphicManager().getGraphics();

        //清空图形层
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //在缓存层画上当前已经存在的图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        //画非正在编辑的图形
        for (MSGraphic g : msGraphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // A null canvas returns with layers rebuilt and nothing posted.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (null == canvas) {
            return;
        }
        for (RectF rect : dirtyRects) {
            int saveCount = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveCount);
        }

        // The returned list is discarded here as well.
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));

        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithTransformGraphicRedo(MSWBDrawerMessage msgwbDrawerMessage) {
        MSActionTransformGraphic msActionTransformGraphic = (MSActionTransformGraphic) msgwbDrawerMessage.getData();

        // Redo follows the same steps as undo, driven by the bound from updateRedo.
        RectF currentRect = msActionTransformGraphic.updateRedo();

        //去除指定的所有脏图形
        surfaceViewDrawer.clearDirtyRects();
        //用准备好的第一个坐标信息构建脏矩形用于拿到所有的行数据
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));
        //拿到需要刷新的脏矩形
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(currentRect);
        // As on undo, only page graphics are drawn onto the two layers.
        List<MSGraphic> msGraphics = msActionTransformGraphic.getPage().getGraphicManager().getGraphics();

        //清空图形层
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //在缓存层画上当前已经存在的图形
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        //画非正在编辑的图形
        for (MSGraphic g : msGraphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // A null canvas returns before any drawing reaches the surface.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (null == canvas) {
            return;
        }
        for (RectF rect : dirtyRects) {
            int saveCount = canvas.save();
            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveCount);
        }

        // The returned list is discarded.
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Dispatches by exact message type to the matching handler. Any other type is only logged as
     * an error, and nothing is drawn.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage msgwbDrawerMessage) {
        if (msgwbDrawerMessage.getType() == MSWBDrawerMessageType.TRANSFORMGRAPHIC_START) {
            doingWithTransformGraphicStart(msgwbDrawerMessage);
        } else if (msgwbDrawerMessage.getType() == MSWBDrawerMessageType.TRANSFORMGRAPHIC_DOING) {
            doingWithTransformGraphic(msgwbDrawerMessage);
        } else if (msgwbDrawerMessage.getType() == MSWBDrawerMessageType.TRANSFORMGRAPHIC_END) {
            doingWithTransformGraphicEnd(msgwbDrawerMessage);
        } else if (msgwbDrawerMessage.getType() == MSWBDrawerMessageType.TRANSFORMGRAPHIC_UNDO) {
            doingWithTransformGraphicUndo(msgwbDrawerMessage);
        } else if (msgwbDrawerMessage.getType() == MSWBDrawerMessageType.TRANSFORMGRAPHIC_REDO) {
            doingWithTransformGraphicRedo(msgwbDrawerMessage);
        } else if (msgwbDrawerMessage.getType() == MSWBDrawerMessageType.TRANSFORMGRAPHIC_INVALIDATE) {
            doingWithTransformGraphicInvalidate(msgwbDrawerMessage);
        } else {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "没有类型能够匹配", null, null);
        }
    }
}
