/*
 * Redraws the whiteboard surface for delete actions by sending each message type to a start, end,
 * undo or redo handler, all of which cast the payload to a single MSActionDelete. End first offers
 * the deleted graphics to the selection overlay session for local messages. If the overlay
 * consumes them, the action is ended with no surface work. Otherwise the action's dirty rect is
 * turned into current dirty rects, the surface canvas is locked, and each rect is rebuilt through
 * a delete cached layer that also shows graphics whose operation is still running. Undo and redo
 * use the plain rebuild from background plus available graphics into the cached layer. End logs
 * debug snapshots of the deleted graphics and pending messages at each step; two helpers format
 * those snapshots.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDelete;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

public class MSActionDeleteDrawer extends MSActionNormalDrawer {

    private static final String TAG = "MSActionDeleteDrawer";

    /**
     * Fill paint in ARGB 0x5800FF00, set up in the constructor; releaseResources resets it and
     * drops the reference.
     */
    private Paint debugPaint = new Paint();

    public MSActionDeleteDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);

        addActionKeys(MSWBDrawerMessageType.DELETE_START);
        addActionKeys(MSWBDrawerMessageType.DELETE_END);
        addActionKeys(MSWBDrawerMessageType.DELETE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DELETE_REDO);
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x5800FF00);
    }

    /**
     * Produces one log-friendly string of the form {id=…, type=…, layer=…, available=…,
     * operating=…, bound=…}; a null graphic yields the text "null".
     */
    private String formatGraphicForDebug(MSGraphic graphic) {
        if (graphic == null) {
            return "null";
        }

        RectF bound = null;
        // getBound is wrapped in a Throwable catch so a failing bound only logs a warning and
        // prints bound=null instead of breaking the surrounding delete log line.
        try {
            bound = graphic.getBound();
        } catch (Throwable t) {
            MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "delete_debug_bound_fail",
                    "getBound failed for " + graphic.getId() + ": " + t.getMessage(), null);
        }

        return "{id=" + graphic.getId()
                + ", type=" + graphic.getType()
                + ", layer=" + graphic.getLayer()
                + ", available=" + graphic.isAvailable()
                + ", operating=" + graphic.isOperationRunning()
                + ", bound=" + bound + "}";
    }

    /**
     * Example: two graphics give "count=2, graphics=[{…}, {…}]"; an empty list gives "count=0,
     * graphics=[]" and a null list gives "null".
     */
    private String formatGraphicsForDebug(List<MSGraphic> graphics) {
        if (graphics == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("count=").append(graphics.size()).append(", graphics=[");
        for (int i = 0; i < graphics.size(); i++) {
            // The separator goes before every entry except the first, so the list never ends with
            // a stray ", ".
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(formatGraphicForDebug(graphics.get(i)));
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        if (msg.getType() == MSWBDrawerMessageType.DELETE_START) {
            doingWithDeleteStart(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DELETE_END) {
            doingWithDeleteEnd(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DELETE_UNDO) {
            doingWithDeleteUndo(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DELETE_REDO) {
            doingWithDeleteRedo(msg);
        }
    }

    @Override
    public void releaseResources() {
        // Superclass resources are released first; the field is nulled after reset, so the null
        // check makes a repeated call harmless.
        super.releaseResources();
        if (debugPaint != null) {
            debugPaint.reset();
            debugPaint = null;
        }
    }

    private void doingWithDeleteStart(MSWBDrawerMessage msg) {
        MSActionDelete actionDelete = (MSActionDelete) msg.getData();
        // Start advances the action and touches only the delete cached layer; the surface is
        // neither locked nor posted.
        actionDelete.updateStart();

        surfaceViewDrawer.getDeleteCachedLayer().getCanvas().drawColor(0);
    }

    private void doingWithDeleteEnd(MSWBDrawerMessage msg) {
        MSActionDelete actionDelete = (MSActionDelete) msg.getData();
        // Deleted graphics are logged before updateEnd so this entry can be compared with the
        // deletedAfter entries logged once the action has ended.
        MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "delete_end_begin",
                "remoteDrawerMode=" + msg.isRemoteDrawerMode()
                        + ", isDeleteGraphic=" + actionDelete.isDeleteGraphic()
                        + ", deletedBefore=" + formatGraphicsForDebug(actionDelete.getDeletedGraphics())
                        + ", pendingMessages=" + surfaceViewDrawer.getPendingMessageDebugSummary());
        // 本地结果层拦截：消费后可省掉整轮 rect 计算、lockCanvas、全图重绘、post。远端协同不走这里.
        MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();
        // Remote messages skip the overlay check through the short-circuit. For local ones the
        // overlay sees the deleted graphics before updateEnd runs; only a true result ends the
        // action here, and its returned rect goes unused.
        if (!msg.isRemoteDrawerMode()
                && overlaySession.consumeDeleteWithoutSurfaceFlush(actionDelete.getDeletedGraphics())) {
            actionDelete.updateEnd();
            MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "delete_end_overlay_consumed",
                    "deletedAfter=" + formatGraphicsForDebug(actionDelete.getDeletedGraphics())
                            + ", pendingMessages=" + surfaceViewDrawer.getPendingMessageDebugSummary());
            return;
        }
        // On the normal path updateEnd supplies the rect that drives the whole redraw.
        RectF dirtyRectF = actionDelete.updateEnd();
        MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "delete_end_update_end",
                "dirtyRect=" + dirtyRectF
                        + ", deletedAfter=" + formatGraphicsForDebug(actionDelete.getDeletedGraphics())
                        + ", pendingMessages=" + surfaceViewDrawer.getPendingMessageDebugSummary());
        List<RectF> dirtyRets = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRets);
        // A null canvas is logged as a warning and nothing is drawn or posted, although the action
        // has already been ended above.
        if (canvas == null) {
            MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "delete_end_canvas_null",
                    "dirtyRect=" + dirtyRectF
                            + ", deletedAfter=" + formatGraphicsForDebug(actionDelete.getDeletedGraphics())
                            + ", pendingMessages=" + surfaceViewDrawer.getPendingMessageDebugSummary(), null);
            return;
        }

        MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "delete_end_dirty",
                "dirtyRect=" + dirtyRectF
                        + ", dirtyRects=" + dirtyRets
                        + ", deleted=" + formatGraphicsForDebug(actionDelete.getDeletedGraphics())
                        + ", pendingMessages=" + surfaceViewDrawer.getPendingMessageDebugSummary());

        // Graphics come from the action's page after updateEnd, so the list already reflects the
        // delete.
        List<MSGraphic> listGraphicAll = actionDelete.getPage().getGraphicManager().getGraphics();

        for (RectF dirtyRect : dirtyRets) {
            // Save counts for the drawed and cached canvases and the surface are restored after
            // each rect, so one rect's clip does not narrow the next.
            int drawedLayerSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedLayerSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int canvasSaveCount = canvas.save();
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            canvas.clipRect(dirtyRect);

            // Clean drawed, cached and delete cached layers
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            // Unlike undo and redo, end also clears the cached layer inside the rect, so it holds
            // only the background and the graphics redrawn below.
            surfaceViewDrawer.getCachedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getDeleteCachedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(
                    surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // The delete cached layer starts as a copy of the cached layer, which within the rect
            // holds just the background at this point.
            surfaceViewDrawer.getDeleteCachedLayer().getCanvas().drawBitmap(
                    surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // Graphics still being operated on are drawn only to the delete cached layer
            for (MSGraphic g : listGraphicAll) {
                if (g.isAvailable() && MathUtils.isRectCross(g.getBound(), dirtyRect)) {
                    // A graphic whose operation is running goes only onto the delete cached layer,
                    // so it appears on screen this frame but stays out of the drawed and cached
                    // layers; every other crossing graphic is drawn onto all three.
                    if (g.isOperationRunning()) {
                        g.draw(surfaceViewDrawer.getDeleteCachedLayer().getCanvas());
                    } else {
                        g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                        g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        g.draw(surfaceViewDrawer.getDeleteCachedLayer().getCanvas());
                    }
                }
            }

            // Draw delete cached layer to target Canvas
            canvas.drawBitmap(surfaceViewDrawer.getDeleteCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // Clips are dropped only after the delete cached layer has been copied, because that
            // copy, not the cached layer, is what reaches the surface, since only it includes the
            // running graphics.
            canvas.restoreToCount(canvasSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerSaveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerSaveCount);

        }
        // One post for all rects, then a final log with the rects that were flushed.
        surfaceViewDrawer.postCanvas(canvas);
        MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "delete_end_post",
                "dirtyRect=" + dirtyRectF
                        + ", dirtyRects=" + dirtyRets
                        + ", pendingMessages=" + surfaceViewDrawer.getPendingMessageDebugSummary());
    }

    private void doingWithDeleteUndo(MSWBDrawerMessage msg) {
        MSActionDelete actionDelete = (MSActionDelete) msg.getData();
        // Undo uses the plain rebuild: the cached layer gets the background plus every available
        // graphic crossing the rect, whether or not its operation is running, and that layer is
        // copied to the surface.
        RectF dirtyRectF = actionDelete.updateUndo();
        List<RectF> dirtyRets = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRets);
        if (canvas == null) {
            return;
        }

        List<MSGraphic> listGraphicAll = actionDelete.getPage().getGraphicManager().getGraphics();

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

    private void doingWithDeleteRedo(MSWBDrawerMessage msg) {
        MSActionDelete actionDelete = (MSActionDelete) msg.getData();
        // Redo repeats the undo rebuild, with the dirty rect taken from updateRedo.
        RectF dirtyRectF = actionDelete.updateRedo();
        List<RectF> dirtyRets = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRets);
        if (canvas == null) {
            return;
        }

        List<MSGraphic> listGraphicAll = actionDelete.getPage().getGraphicManager().getGraphics();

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
