/*
 * Handles picture messages on the whiteboard surface: new pictures, undo, redo and a finished
 * picture update, each of which repaints only the screen area the affected pictures cover. The map
 * or action carried by a message gives a bounding rectangle, which the surface drawer splits into
 * dirty rectangles before it locks the screen canvas. For each rectangle the drawn, cached and
 * screen canvases are clipped and cleared, the background and every intersecting graphic are
 * repainted, and the cached layer is copied to the screen. The canvas is always posted in a
 * finally block, and overlay refreshes keep the selection overlay in step with moved or copied
 * graphics.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MSActionDrawPicDrawer extends MSActionNormalDrawer {

    private static final String TAG = MSActionDrawPicDrawer.class.getSimpleName();
    @SuppressWarnings("unused")
    public MSActionDrawPicDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        // Registers the four picture message types that doingWithMessage dispatches on.
        addActionKeys(MSWBDrawerMessageType.DRAWPIC);
        addActionKeys(MSWBDrawerMessageType.DRAWPIC_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWPIC_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWPIC_REC);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        // Any message type other than the four registered ones falls through and is ignored.
        int type = message.getType();
        if (type == MSWBDrawerMessageType.DRAWPIC) {
            doingWithDrawPic(message);
        } else if (type == MSWBDrawerMessageType.DRAWPIC_UNDO) {
            doingWithDrawPicUndo(message);
        } else if (type == MSWBDrawerMessageType.DRAWPIC_REDO) {
            doingWithDrawPicRedo(message);
        } else if (type == MSWBDrawerMessageType.DRAWPIC_REC) {
            doingWithDrawPicRec(message);
        }
    }


    /**
     * Copy actions only refresh the selection overlay and draw nothing. Picture actions repaint
     * the area returned by updateEnd, and every early return still refreshes the overlay so
     * selection handles follow the picture.
     */
    private void doingWithDrawPicRec(MSWBDrawerMessage message) {
        if (message.getData() instanceof MSActionCopy) {
            refreshCopiedOverlayGraphics((MSActionCopy) message.getData());
            return;
        }
        if (!(message.getData() instanceof MSActionDrawPic)) {
            return;
        }
        MSActionDrawPic action = (MSActionDrawPic) message.getData();
        MSGraphicPic graphic = action.getGraphicPic();
        // A picture action with no graphic has nothing to repaint or select, so it is dropped.
        if (graphic == null) {
            //Invalid action.
            return;
        }
        MSSelectionOverlaySession selectionSession = surfaceViewDrawer.getSelectionOverlaySession();
        // The rectangle returned here is what gets repainted; null means there is no area to
        // redraw, so only the overlay is refreshed.
        RectF oldRect = action.updateEnd();
        if (oldRect == null) {
            refreshOverlayGraphic(selectionSession, graphic);
            return;
        }
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(oldRect);
        if (dirtyRects == null || dirtyRects.isEmpty()) {
            refreshOverlayGraphic(selectionSession, graphic);
            return;
        }

        MSPage page = action.getPage();
        List<MSGraphic> graphicList = page.getGraphicManager().getGraphics();
        // Locking may fail and return null, for example when the surface is gone, and then the
        // screen is left untouched.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null) {
            refreshOverlayGraphic(selectionSession, graphic);
            return;
        }
        try {
            for (RectF dirtyRect : dirtyRects) {
                // The save counts let restoreToCount undo each rectangle's clip. Without them the
                // clips would intersect across iterations, so later rectangles would be clipped to
                // nothing and left unpainted.
                int drawedLayerSize = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
                int cachedLayerSize = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int finalLayerSize = canvas.save();
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
                canvas.clipRect(dirtyRect);

                // CLEAR with the clip active erases only the dirty rectangle, leaving the rest of
                // each layer's pixels as they were.
                surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                surfaceViewDrawer.getCachedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // The background goes under the graphics in the cached layer; the drawn layer gets
                // graphics only and stays transparent elsewhere.
                surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

                // Graphics are painted in list order, so a later graphic covers an earlier one
                // where they overlap.
                for (MSGraphic graphicElem : graphicList) {
                    if (!graphicElem.isAvailable()) {
                        continue;
                    }
                    RectF bound = graphicElem.getBound();
                    // Graphics with no bound or that miss this rectangle are skipped, since the
                    // clip would discard their pixels anyway.
                    if (bound == null || !MathUtils.isRectCross(bound, dirtyRect)) {
                        continue;
                    }

                    graphicElem.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    graphicElem.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
                // The cached layer already holds background plus graphics, so copying it under the
                // clip completes the screen for this rectangle.
                canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                canvas.restoreToCount(finalLayerSize);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerSize);
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerSize);

            }
        } finally {
            // Posting in finally releases the locked canvas even if a graphic's draw throws; the
            // overlay refresh runs in either case.
            surfaceViewDrawer.postCanvas(canvas);
            refreshOverlayGraphic(selectionSession, graphic);
        }
    }

    private void refreshOverlayGraphic(MSSelectionOverlaySession selectionSession, MSGraphic graphic) {
        // Only graphics the selection session owns are invalidated; others leave the overlay
        // unchanged.
        if (selectionSession.owns(graphic)) {
            selectionSession.invalidateGraphics(Collections.<MSGraphic>singletonList(graphic));
        }
    }

    private void refreshCopiedOverlayGraphics(MSActionCopy action) {
        List<MSGraphic> graphics = action.getCopiedGraphics();
        // A copy with no graphics leaves the overlay alone.
        if (graphics == null || graphics.isEmpty()) {
            return;
        }
        MSSelectionOverlaySession selectionSession = surfaceViewDrawer.getSelectionOverlaySession();
        // When the session owns any of the copies, the whole list is invalidated, not just the
        // owned ones.
        if (selectionSession.ownsAny(graphics)) {
            selectionSession.invalidateGraphics(graphics);
        }
    }

    private void doingWithDrawPic(MSWBDrawerMessage message) {
        // The data map holds the new pictures under "g" and their page under "p".
        Map<String, Object> param = (Map<String, Object>) message.getData();
        @SuppressWarnings("unchecked")
        ArrayList<MSGraphicPic> graphicPicList = (ArrayList<MSGraphicPic>) param.get("g");
        MSPage page = (MSPage) param.get("p");

        RectF updateBound = null;
        for (int i = 0; i < graphicPicList.size(); i++) {
            MSGraphicPic graphicPic = graphicPicList.get(i);
            // Each picture is marked bitmap-ready before the repaint, as the draw loop may reach
            // it there.
            graphicPic.setBitmapReady(true);
            RectF graphicBound = graphicPic.getBound();
            if (graphicBound == null) {
                continue;
            }
            // Bounds are unioned into one area: (0,0,10,10) and (20,5,30,15) give (0,0,30,15). If
            // the list is empty or every bound is null, updateBound stays null and nothing is
            // redrawn.
            if (updateBound == null) {
                updateBound = new RectF(graphicBound);
            } else {
                updateBound.union(graphicBound);
            }
        }


        redrawDirtyArea(page, updateBound);

    }

    private void doingWithDrawPicUndo(MSWBDrawerMessage message) {
        Map<String, Object> param = (Map<String, Object>) message.getData();
        // The map carries the action under "a", the graphic under "g" and the page under "p".
        MSActionDrawPic action = (MSActionDrawPic) param.get("a");
        MSGraphic graphic = (MSGraphic) param.get("g");
        MSPage page = (MSPage) param.get("p");
        // The undo is applied before the repaint, so the redraw reads the page's graphics in their
        // undone state.
        action.updateUndo();

        redrawDirtyArea(page, graphic.getBound());

    }


    private void doingWithDrawPicRedo(MSWBDrawerMessage message) {
        Map<String, Object> param = (Map<String, Object>) message.getData();
        MSActionDrawPic action = (MSActionDrawPic) param.get("a");
        MSGraphic graphic = (MSGraphic) param.get("g");
        MSPage page = (MSPage) param.get("p");
        // As with undo, the redo is applied first so the repaint shows its result.
        action.updateRedo();

        redrawDirtyArea(page, graphic.getBound());
    }

    /**
     * Repaints the given area of the page with the same per-rectangle clip, clear and composite
     * steps as a finished picture update; a null area returns at once.
     */
    private void redrawDirtyArea(MSPage page, RectF updateBound) {
        if (updateBound == null) {
            return;
        }

        List<RectF> currentRect = surfaceViewDrawer.getCurrentDirtyRectsByRect(updateBound);
        // The dirty rectangle list is not checked here; an empty list paints nothing but still
        // posts the locked canvas.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(currentRect);
        if (canvas == null) {
            return;
        }
        List<MSGraphic> graphicList = page.getGraphicManager().getGraphics();
        try {
            for (RectF rectF : currentRect) {
                int drawedLayerSize = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
                int cachedLayerSize = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int finalLayerSize = canvas.save();
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
                canvas.clipRect(rectF);

                surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // Here the cached layer is not cleared first; the background bitmap is drawn over
                // its clipped area before the graphics.
                surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
                for (int i = 0; i < graphicList.size(); i++) {
                    MSGraphic graphic = graphicList.get(i);
                    if (!graphic.isAvailable()) {
                        continue;
                    }
                    RectF bound = graphic.getBound();
                    if (bound == null || !MathUtils.isRectCross(bound, rectF)) {
                        continue;
                    }

                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }

                // Copies the rebuilt cached layer onto the screen, limited to this rectangle's
                // clip.
                canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

                canvas.restoreToCount(finalLayerSize);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerSize);
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerSize);
            } //for dirty rects.

        } finally {
            // Always posts the locked canvas so the surface is released even if a draw throws.
            surfaceViewDrawer.postCanvas(canvas);
        }
    }
}
