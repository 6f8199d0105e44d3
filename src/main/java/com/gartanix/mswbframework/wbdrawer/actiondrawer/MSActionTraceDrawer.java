/*
 * Repaints freehand trace strokes and their name labels on a surface-view drawer, redrawing only
 * the regions that each drawer message touches. doingWithMessage sends each message type to one
 * handler. A handler takes the first action in the message's list, asks it to update its state and
 * return the affected rectangle, and turns that into dirty rects through the drawer. It then locks
 * the surface canvas for those rects, repaints each one under a clip and posts the canvas. The
 * handlers share the drawer's cached, drawed and background layers: end and redo stamp the stroke
 * into the cached and drawed layers, while undo and layer-1 invalidate rebuild those layers from
 * the background plus every graphic crossing the rect.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawTrace;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawtraceMsg;

import java.util.ArrayList;
import java.util.List;

public class MSActionTraceDrawer extends MSActionNormalDrawer {
    private static final String TAG = "MSActionTraceDrawer";

    private Paint debugPaint = new Paint();

    /**
     * Registers the seven message types that doingWithMessage branches on, one addActionKeys call
     * per type.
     */
    public MSActionTraceDrawer(MSAbstraceSurfaceViewDrawer drawerRef) {
        super(drawerRef);

        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_DRAWING);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD);

        // Translucent red fill: 0x55ff0000 is ARGB with alpha 0x55 (85 of 255, about one third
        // opaque) and full red; releaseResources resets and drops it.
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x55ff0000);

    }

    /**
     * Same log with no extra text, so nothing is appended after the pending-message summary.
     */
    private void logTraceRenderState(String logAction, List<RectF> dirtyRects) {
        logTraceRenderState(logAction, dirtyRects, null);
    }

    /**
     * Logs drawer size, dirty rects, the dirty-rect-lock experiment flag and the pending-message
     * summary under WB_RENDER; String.valueOf prints a null list as "null", and extra, when
     * non-null, follows a comma.
     */
    private void logTraceRenderState(String logAction, List<RectF> dirtyRects, String extra) {
        String pendingSummary = surfaceViewDrawer.getPendingMessageDebugSummary();

        MSWBLogger.d(
                MSWBLogType.WB_RENDER,
                TAG,
                logAction,
                "drawerWidth=" + surfaceViewDrawer.getWidth()
                        + ", drawerHeight=" + surfaceViewDrawer.getHeight()
                        + ", dirtyRects=" + String.valueOf(dirtyRects)
                        + ", dirtyRectLock=" + surfaceViewDrawer.isHuanglongDirtyRectLockExperimentEnabled()
                        + ", pendingMessages=" + pendingSummary
                        + (extra == null ? "" : ", " + extra)
        );
    }

    /**
     * Finishes a stroke: updateEnd yields the stroke's rect, which is repainted together with the
     * bounds of available name labels so labels are redrawn over the finished stroke.
     */
    protected void doingWithDrawTraceEnd(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg drawMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> ops = (List<MSActionDrawTrace>) drawMsg.getData();
        // Only the first action is used; a message with an empty list fails here with an index
        // error.
        MSActionDrawTrace op = ops.get(0);
        RectF traceRect = op.updateEnd();

        List<MSGraphic> namelabelGraphics = ops.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();

        ArrayList<RectF> dirtyRects = new ArrayList<RectF>();
        for (MSGraphic namelabel : namelabelGraphics) {
            if (!namelabel.isAvailable()) {
                continue;
            }

            RectF namelabelRect = namelabel.getBound();
            if (namelabelRect != null) {
                dirtyRects.add(namelabelRect);
            }
        }

        dirtyRects.add(traceRect);

        if (dirtyRects.isEmpty()) {
            return;
        }

        MSGraphic traceGraphic = op.getGraphic();
        // The stroke is stamped into both layers before the screen repaint, because each clipped
        // rect below starts by copying the cached bitmap, which must already contain the finished
        // stroke.
        traceGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        traceGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        // The drawer turns the collected rects into its current dirty set; if locking yields null,
        // nothing reaches the screen, although both layers already hold the stroke.
        List<RectF> currentRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(currentRects);

        if (lockedCanvas == null) {
            return;
        }

        // Repainting uses the rects reported by the lock, which can differ from the ones
        // requested.
        currentRects = lockedCanvas.getRedrawRects();
        Canvas c = lockedCanvas.getCanvas();
        for (int i = 0; i < currentRects.size(); ++i) {
            RectF rect = currentRects.get(i);

            // save, clipRect and restoreToCount confine every draw to one rect and leave the
            // canvas unclipped for the next rect.
            int count = c.save();
            c.clipRect(rect);
            c.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // Draw order per rect: cached base first, then trace graphics limited to this rect,
            // then name labels last so they stay on top.
            ops.get(0).getPage().getGraphicManager().drawTraceGraphics(c, rect);

            for (int j = 0; j < namelabelGraphics.size(); ++j) {
                MSGraphic traceGraphicTmp = namelabelGraphics.get(j);
                if (!traceGraphicTmp.isAvailable()) {
                    continue;
                }

                // Name labels are drawn without a bound test here; the clip keeps their output
                // inside the rect.
                traceGraphicTmp.draw(c);
            }

            c.restoreToCount(count);
        }

        surfaceViewDrawer.postCanvas(c);
    }

    /**
     * Redraws an action's region after it changed; a null rect from updateInvalidate means nothing
     * to redraw. Layer-1 graphics rebuild the screen and both layers from the background, while
     * other layers only copy the cached bitmap to the screen.
     */
    protected void doingWithDrawTraceInvalidate(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg drawMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> ops = (List<MSActionDrawTrace>) drawMsg.getData();

        MSActionDrawTrace op = ops.get(0);
        RectF rect = op.updateInvalidate();
        MSGraphic graphic = op.getGraphic();

        if (rect == null) {
            return;
        }

        if (graphic.getLayer() == 1) {

            List<MSGraphic> graphics = op.getPage().getGraphicManager().getGraphics();

            List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);

            MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);

            if (lockedCanvas == null) {
                return;
            }

            dirtyRects = lockedCanvas.getRedrawRects();

            Canvas c = lockedCanvas.getCanvas();
            for (RectF r : dirtyRects) {
                int count = c.save();
                // All three canvases are saved and clipped to the same rect, so the rebuild
                // changes only that rect on each canvas, and the restore counts undo the clips.
                int cachedcount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int drawedcount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

                c.clipRect(r);
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(r);
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(r);

                Bitmap backBitmap = surfaceViewDrawer.getBackgroundDrawLayer().getBitmap();
                c.drawBitmap(backBitmap, 0, 0, backgroundPaint);

                // Within the clip, the cached layer is reset to the background while the drawed
                // layer is cleared to transparent, so the drawed layer holds graphics alone.
                surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(backBitmap, 0, 0, backgroundPaint);
                surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

                // Every graphic whose bound crosses the rect is redrawn in list order, so later
                // graphics end up on top; graphics with a null bound are skipped.
                for (MSGraphic g : graphics) {
                    RectF bound = g.getBound();
                    if (bound == null) {
                        continue;
                    }

                    if (MathUtils.isRectCross(r, bound)) {

                        g.draw(c);
                        g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

                    }
                }

                c.restoreToCount(count);
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedcount);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedcount);

            }

            surfaceViewDrawer.postCanvas(c);
        } else {
            // Here the layers are left unchanged and the screen rects are refreshed from the
            // cached bitmap only.
            List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);
            MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
            if (lockedCanvas == null) {
                return;
            }

            dirtyRects = lockedCanvas.getRedrawRects();

            Canvas c = lockedCanvas.getCanvas();
            for (RectF r : dirtyRects) {
                int count = c.save();
                c.clipRect(r);
                c.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

                c.restoreToCount(count);
            }

            surfaceViewDrawer.postCanvas(c);
        }

    }

    /**
     * Handles a stroke in progress: the message may carry several actions, and each non-null rect
     * from updateDoing joins the dirty set. Strokes are drawn only on screen here, from the cached
     * base plus second-layer graphics, and nothing is written into the cached or drawed layers.
     */
    protected void doingWithDrawTraceMessage(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg drawMsg = (MSWBDrawtraceMsg) msg;

        List<MSActionDrawTrace> ops = (List<MSActionDrawTrace>) drawMsg.getData();

        ArrayList<RectF> dirtyRects = new ArrayList<RectF>();
        for (int i = 0; i < ops.size(); ++i) {
            MSActionDrawTrace op = ops.get(i);

            RectF r = op.updateDoing();

            if (r != null) {
                dirtyRects.add(r);
            } else {
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "doingWithDrawTraceMessage \u6ca1\u6709 rectf!!!");
            }
        }

        List<MSGraphic> namelabelGraphics = ops.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();
        // Snapshot taken before label bounds are appended, so the log can separate them. Example:
        // two actions with rects and three labels, two with bounds, give traceDirtyCount=2,
        // nameLabelDirtyCount=2 and four dirty rects.
        int rawTraceDirtyCount = dirtyRects.size();
        int nameLabelTotalCount = 0;
        int nameLabelAvailableCount = 0;
        int nameLabelUnavailableCount = 0;
        int nameLabelDirtyCount = 0;

        StringBuilder nameLabelInfos = new StringBuilder();
        for (MSGraphic namelabel : namelabelGraphics) {
            nameLabelTotalCount++;

            boolean available = namelabel.isAvailable();
            if (available) {
                nameLabelAvailableCount++;
            } else {
                nameLabelUnavailableCount++;
            }

            RectF namelabelBound = namelabel.getBound();
            if (nameLabelInfos.length() > 0) {
                nameLabelInfos.append(";");
            }
            nameLabelInfos.append("{id=").append(namelabel.getId())
                    .append(", layer=").append(namelabel.getLayer())
                    .append(", available=").append(available)
                    .append(", operating=").append(namelabel.isOperationRunning())
                    .append(", bound=").append(namelabelBound)
                    .append("}");

            // A label's bound is added whether or not the label is available, though unavailable
            // labels are skipped when drawing.
            if (namelabelBound != null) {
                dirtyRects.add(namelabelBound);
                nameLabelDirtyCount++;
            }
        }

        String nameLabelDebugInfo = "rawDirtyRects=" + dirtyRects
                + ", traceDirtyCount=" + rawTraceDirtyCount
                + ", nameLabelCount=" + nameLabelTotalCount
                + ", availableNameLabelCount=" + nameLabelAvailableCount
                + ", unavailableNameLabelCount=" + nameLabelUnavailableCount
                + ", nameLabelDirtyCount=" + nameLabelDirtyCount
                + ", nameLabels=" + nameLabelInfos;

        // Empty only when no action returned a rect and no label has a bound; it logs and returns
        // without locking the canvas.
        if (dirtyRects.size() <= 0) {
            logTraceRenderState("drawtrace_drawing_dirty_empty", dirtyRects, nameLabelDebugInfo);
            return;
        }

        List<RectF> currentRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        logTraceRenderState("drawtrace_drawing_dirty", currentRects, nameLabelDebugInfo);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(currentRects);
        if (lockedCanvas == null) {
            return;
        }

        currentRects = lockedCanvas.getRedrawRects();

        Canvas c = lockedCanvas.getCanvas();

        // Second-layer graphics are fetched once and reused for every rect.
        List<MSGraphic> graphics = ops.get(0).getPage().getGraphicManager().getSecondLayerGraphics();

        for (int i = 0; i < currentRects.size(); ++i) {
            RectF rect = currentRects.get(i);

            int count = c.save();
            c.clipRect(rect);
            c.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // Only available second-layer graphics whose bound crosses the current rect are drawn
            // over the cached base.
            for (int j = 0; j < graphics.size(); ++j) {
                MSGraphic g = graphics.get(j);
                if (!g.isAvailable()) {
                    continue;
                }

                RectF bound = g.getBound();
                if (MathUtils.isRectCross(rect, bound)) {
                    g.draw(c);

                }
            }

            // Name labels are drawn after the strokes, and only where their bound crosses the
            // rect, so they stay above the live stroke.
            for (int j = 0; j < namelabelGraphics.size(); ++j) {
                MSGraphic traceGraphic = namelabelGraphics.get(j);
                if (!traceGraphic.isAvailable()) {
                    continue;
                }

                if (!traceGraphic.isAvailable()) {
                    continue;
                }

                if (!MathUtils.isRectCross(rect, traceGraphic.getBound())) {
                    continue;
                }

                traceGraphic.draw(c);
            }

            c.restoreToCount(count);
        }

        surfaceViewDrawer.postCanvas(c);
    }

    /**
     * Redo: updateRedo gives the restored graphic's rect; the graphic is stamped into both layers
     * first, then each screen rect is refreshed by copying the cached bitmap.
     */
    protected void doingWithDrawTraceRedo(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg drawMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> ops = (List<MSActionDrawTrace>) drawMsg.getData();

        MSActionDrawTrace op = ops.get(0);

        RectF rect = op.updateRedo();

        MSGraphic graphic = op.getGraphic();
        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas c = lockedCanvas.getCanvas();
        for (int i = 0; i < dirtyRects.size(); ++i) {
            rect = dirtyRects.get(i);

            int count = c.save();
            // A null rect skips the clip, so the whole cached bitmap is copied to the canvas.
            if (rect != null) {
                c.clipRect(rect);
            }
            c.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            c.restoreToCount(count);

        }

        surfaceViewDrawer.postCanvas(c);
    }

    /**
     * Undo rebuilds the affected region from the background: updateUndo gives the rect, then
     * screen, cached and drawed canvases are redrawn from the graphics that remain and cross each
     * rect.
     */
    protected void doingWithDrawTraceUndo(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg drawMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> ops = (List<MSActionDrawTrace>) drawMsg.getData();

        MSActionDrawTrace op = ops.get(0);

        RectF rect = op.updateUndo();

        List<MSGraphic> graphics = op.getPage().getGraphicManager().getGraphics();

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(rect);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null) {
            return;
        }

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas c = lockedCanvas.getCanvas();
        for (int i = 0; i < dirtyRects.size(); ++i) {
            RectF r = dirtyRects.get(i);
            int count = c.save();
            int cachedcount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedcount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            c.clipRect(r);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(r);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(r);

            // Screen and cached layer restart from the background bitmap and the drawed layer
            // restarts transparent, both within the clip.
            c.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            // Unlike drawing, no availability test applies here; any graphic with a non-null bound
            // crossing the rect is redrawn onto all three canvases in list order.
            for (int j = 0; j < graphics.size(); ++j) {
                MSGraphic g = graphics.get(j);
                RectF bound = g.getBound();
                if (bound == null) {
                    continue;
                }

                if (MathUtils.isRectCross(r, bound)) {
                    g.draw(c);
                    g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

                }
            }

            c.restoreToCount(count);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedcount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedcount);
        }

        surfaceViewDrawer.postCanvas(c);
    }

    /**
     * Repaints newly added name labels: it collects bounds from actions that are non-null and have
     * a name label, and returns early when none has a bound.
     */
    private void doingWithTraceDrawADDNameLabelMessage(MSWBDrawerMessage msg) {
        MSWBDrawtraceMsg drawMsg = (MSWBDrawtraceMsg) msg;
        List<MSActionDrawTrace> ops = (List<MSActionDrawTrace>) drawMsg.getData();

        ArrayList<RectF> dirtyRects = new ArrayList<RectF>();
        for (MSActionDrawTrace op : ops) {
            if (op == null) {
                continue;
            }

            if (op.getGraphicNameLabel() == null) {
                continue;
            }

            RectF bound = op.getGraphicNameLabel().getBound();
            if (bound != null) {
                dirtyRects.add(bound);
            }
        }

        if (dirtyRects.size() <= 0) {
            return;
        }

        List<RectF> currentRects = surfaceViewDrawer.getCurrentDirtyRects(dirtyRects);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(currentRects);
        if (lockedCanvas == null) {
            return;
        }

        currentRects = lockedCanvas.getRedrawRects();

        Canvas c = lockedCanvas.getCanvas();

        // The label list and page come from the first action, even though bounds were gathered
        // from every action.
        List<MSGraphic> namelabelGraphics = ops.get(0).getPage().getGraphicManager().getNameLabelLayerGraphics();

        for (int i = 0; i < currentRects.size(); ++i) {
            RectF rect = currentRects.get(i);

            int count = c.save();
            c.clipRect(rect);
            c.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // Trace graphics are redrawn within the rect before labels, so labels end up on top.
            ops.get(0).getPage().getGraphicManager().drawTraceGraphics(c, rect);

            for (int j = 0; j < namelabelGraphics.size(); ++j) {
                MSGraphic traceGraphic = namelabelGraphics.get(j);
                if (!traceGraphic.isAvailable()) {
                    continue;
                }

                if (!traceGraphic.isAvailable()) {
                    continue;
                }

                if (!MathUtils.isRectCross(rect, traceGraphic.getBound())) {
                    continue;
                }

                traceGraphic.draw(c);
            }

            c.restoreToCount(count);
        }

        surfaceViewDrawer.postCanvas(c);
    }

    /**
     * Dispatches by message type to one handler; DRAWTRACE_START only logs the render state, and
     * other types are ignored.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_DRAWING) {
            doingWithDrawTraceMessage(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_END) {
            doingWithDrawTraceEnd(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_UNDO) {
            doingWithDrawTraceUndo(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_REDO) {
            doingWithDrawTraceRedo(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_INVALIDATE) {
            doingWithDrawTraceInvalidate(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD) {
            doingWithTraceDrawADDNameLabelMessage(msg);
        } else if (msg.getType() == MSWBDrawerMessageType.DRAWTRACE_START) {
            logTraceRenderState("drawtrace_start", null);
        }
    }

    /**
     * After the base class releases its resources, debugPaint is reset and set to null; the null
     * check makes a repeated call do nothing more.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();

        if (debugPaint != null) {
            debugPaint.reset();
            debugPaint = null;
        }
    }
}
