/*
 * Redraws the whiteboard surface for copy actions by sending each message type to its own start,
 * end, undo or redo handler. Start only advances the action. End, undo and redo update the action
 * to get a dirty rect and ask surfaceViewDrawer to turn it into the current dirty rects. They lock
 * the surface canvas for those rects and, for each rect, rebuild the drawed and cached layers from
 * the background plus the available graphics, then copy the cached layer onto the canvas and post
 * once. A local copy end while the selection overlay session is active instead hands each finished
 * action to the overlay and draws nothing. The layers and the surface belong to surfaceViewDrawer
 * and are shared with the other action drawers.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

/**
 * surfaceViewDrawer and backgroundPaint are not declared here, so they come from
 * MSActionNormalDrawer; every handler draws through those inherited objects.
 */
public class MSActionCopyDrawer extends MSActionNormalDrawer {

    private static final String TAG = "MSActionCopyDrawer";

    public MSActionCopyDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);

        // Registers the four COPY_* types as this drawer's action keys; doingWithMessage acts on
        // exactly these and silently ignores any other type.
        addActionKeys(MSWBDrawerMessageType.COPY_START);
        addActionKeys(MSWBDrawerMessageType.COPY_END);
        addActionKeys(MSWBDrawerMessageType.COPY_UNDO);
        addActionKeys(MSWBDrawerMessageType.COPY_REDO);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        // The payload is cast differently per branch: a single MSActionCopy for start, undo and
        // redo, but a List<MSActionCopy> for end.
        if (msg.getType() == MSWBDrawerMessageType.COPY_START) {
            doingWithCopyStart(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.COPY_END) {
            doingWithCopyEnd(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.COPY_UNDO) {
            doingWithCopyUndo(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.COPY_REDO) {
            doingWithCopyRedo(msg);
        }
    }

    private void doingWithCopyStart(MSWBDrawerMessage msg) {
        MSActionCopy actionCopy = (MSActionCopy) msg.getData();
        // Start only advances the action's state; no canvas is locked and nothing is drawn or
        // posted.
        actionCopy.updateStart();
    }

    private void doingWithCopyEnd(MSWBDrawerMessage msg) {
        List<MSActionCopy> listAction = (List<MSActionCopy>) msg.getData();
        MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // 仅本地私有图层拦截：复制完成时由选区覆盖层接手结果；远端协同不走此分支.
        if (overlaySession.isActive() && !msg.isRemoteDrawerMode()) {
            // updateEnd still runs for each action so its state completes, but the rect it returns
            // is dropped because the overlay takes the result and no surface redraw happens.
            for (MSActionCopy a : listAction) {
                a.updateEnd();
                overlaySession.acceptCopiedGraphics(a);
            }
            return;
        }
        RectF dirtyRectFTotal = null;
        // Merges the rect from every updateEnd into one, skipping nulls; the first non-null rect
        // is copied so union never changes a rect owned by an action. Example: (0,0,10,10) then
        // (5,5,20,20) gives (0,0,20,20). If every result is null, the total stays null and is
        // passed on as is.
        for (MSActionCopy a : listAction) {
            RectF dirtyRectF = a.updateEnd();
            if (dirtyRectF != null) {
                if (dirtyRectFTotal == null) {
                    dirtyRectFTotal = new RectF(dirtyRectF);
                } else {
                    dirtyRectFTotal.union(dirtyRectF);
                }
            }
        }
        List<RectF> dirtyRets = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRectFTotal);
        // With no canvas the method returns without drawing or posting, yet every action was
        // already ended above, so only the screen lags behind the model.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRets);
        if (canvas == null) {
            return;
        }

        // Graphics are read from the first action's page only, so every action in the list is
        // expected to share that page.
        List<MSGraphic> listGraphicAll = listAction.get(0).getPage().getGraphicManager().getGraphics();

        for (RectF dirtyRect : dirtyRets) {
            // Saving all three canvases before clipping lets the restoreToCount calls below drop
            // this rect's clip; without them each later clipRect would intersect the earlier ones
            // and later rects would draw nothing.
            int drawedLayerSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedLayerSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int canvasSaveCount = canvas.save();
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            canvas.clipRect(dirtyRect);

            // Clean drawed layer
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Draw background to cache layer
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(
                    surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // Draw all available graphics crossing the dirty rect to drawed canvas and cached canvas
            for (MSGraphic g : listGraphicAll) {
                // Graphics are drawn in list order, so later ones paint over earlier ones; the
                // bound test just skips graphics the clip would discard anyway.
                if (g.isAvailable() && MathUtils.isRectCross(g.getBound(), dirtyRect)) {
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }

            // Draw cached layer to target Canvas
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            canvas.restoreToCount(canvasSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerSaveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerSaveCount);

        }
        // A single post covers every dirty rect, made only after all of them are composed on the
        // locked canvas.
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithCopyUndo(MSWBDrawerMessage msg) {
        MSActionCopy actionCopy = (MSActionCopy) msg.getData();
        // Undo rebuilds the layers exactly as end does; only the rect source differs, coming from
        // updateUndo on one action.
        RectF dirtyRectF = actionCopy.updateUndo();
        List<RectF> dirtyRets = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRets);
        if (canvas == null) {
            return;
        }

        List<MSGraphic> listGraphicAll = actionCopy.getPage().getGraphicManager().getGraphics();

        for (RectF dirtyRect : dirtyRets) {
            int drawedLayerSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedLayerSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int canvasSaveCount = canvas.save();
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            canvas.clipRect(dirtyRect);

            // Clean drawed layer
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Draw background to cache layer
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(
                    surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // Draw all available graphics crossing the dirty rect to drawed canvas and cached canvas
            for (MSGraphic g : listGraphicAll) {
                if (g.isAvailable() && MathUtils.isRectCross(g.getBound(), dirtyRect)) {
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }

            // Draw cached layer to target Canvas
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            canvas.restoreToCount(canvasSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerSaveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerSaveCount);

        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithCopyRedo(MSWBDrawerMessage msg) {
        MSWBLogger.d(MSWBLogType.WB_CORE, TAG,"legacy_log_d", "doingWithCopyRedo:::::::::::::::::::::::");

        MSActionCopy actionCopy = (MSActionCopy) msg.getData();
        // Redo mirrors undo, with the dirty rect taken from updateRedo.
        RectF dirtyRectF = actionCopy.updateRedo();
        List<RectF> dirtyRets = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRets);
        if (canvas == null) {
            return;
        }

        List<MSGraphic> listGraphicAll = actionCopy.getPage().getGraphicManager().getGraphics();

        for (RectF dirtyRect : dirtyRets) {
            int drawedLayerSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedLayerSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int canvasSaveCount = canvas.save();
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            canvas.clipRect(dirtyRect);

            // Clean drawed layer
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Draw background to cache layer
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(
                    surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // Draw all available graphics crossing the dirty rect to drawed canvas and cached canvas
            for (MSGraphic g : listGraphicAll) {
                if (g.isAvailable() && MathUtils.isRectCross(g.getBound(), dirtyRect)) {
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }

            // Draw cached layer to target Canvas
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            canvas.restoreToCount(canvasSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerSaveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerSaveCount);

        }
        surfaceViewDrawer.postCanvas(canvas);
    }

}
