/*
 * Redraws the whiteboard surface while a graphic is being modified and when that change is undone
 * or redone; start and end messages are accepted but draw nothing. doingWithMessage sends each
 * message type to its own private handler. Each handler first lets the MSActionModifyGraphic
 * carried by the message update itself. When the message is local and the selection overlay
 * session owns any modified graphic, only that overlay is invalidated. Otherwise the bound
 * returned by the update is merged into the surface's dirty rectangles, the surface canvas is
 * locked, the layers are repainted inside those rectangles and the canvas is posted.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionModifyGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

/**
 * Three layers reached through surfaceViewDrawer are used: the background layer, the drawed layer
 * holding graphics over transparency, and the cached layer holding background plus graphics, which
 * is what the DOING handler copies to screen.
 */
public class MSActionModifyGraphicDrawer extends MSActionNormalDrawer {
    public MSActionModifyGraphicDrawer(MSAbstraceSurfaceViewDrawer wbServerPage) {
        super(wbServerPage);

        // Each key registered here matches one branch of doingWithMessage.
        addActionKeys(MSWBDrawerMessageType.MODIFYGRAPHIC_START);
        addActionKeys(MSWBDrawerMessageType.MODIFYGRAPHIC_DOING);
        addActionKeys(MSWBDrawerMessageType.MODIFYGRAPHIC_END);
        addActionKeys(MSWBDrawerMessageType.MODIFYGRAPHIC_UNDO);
        addActionKeys(MSWBDrawerMessageType.MODIFYGRAPHIC_REDO);
    }

    private void doingWithModifyStart(MSWBDrawerMessage message) {

    }

    /**
     * Repaints during an in-progress modification. Unlike undo and redo, it rebuilds the drawed
     * and cached layers in full from every available graphic, then copies only the dirty regions
     * of the cached layer to screen and adds the selection outline where it crosses them.
     */
    private void doingWithModifyDoing(MSWBDrawerMessage message) {
        MSActionModifyGraphic action = (MSActionModifyGraphic) message.getData();
        final MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();

        // For a local message whose graphics are held by the selection overlay, the action state
        // is still advanced, but painting is left to the overlay and the surface layers are not
        // touched.
        if (!message.isRemoteDrawerMode() && overlaySession.ownsAny(action.getModifiedGraphics())) {
            action.updateDoing();
            overlaySession.invalidateGraphics(action.getModifiedGraphics());
            return;
        }

        // updateDoing applies the change and returns the affected area; it must run before the
        // dirty rects are built because they start from this bound.
        RectF bound = action.updateDoing();

        MSGraphicSelected selectedUI = (MSGraphicSelected)action.getSelectedUI();
        List<RectF> rectFs = new ArrayList<RectF>();
        rectFs.add(bound);
        // The selection outline's bound is added so the area under the outline is repainted along
        // with the graphic.
        if (selectedUI != null) {
            rectFs.add(selectedUI.getBound());
        }

        // The merged rects drive both the canvas lock and the clip loop below, so nothing outside
        // them reaches the screen.
        List<RectF> fixDirty = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(fixDirty);
        // The action has already been updated at this point, so a missing canvas skips only this
        // frame's drawing.
        if (canvas == null) {
            return;
        }

        // The cached layer is reset to the background over its whole bitmap before graphics are
        // drawn on top.
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        //clear stuff we dont want to draw
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        // Graphics are drawn in list order, so later ones end up above earlier ones on both
        // layers.
        for (MSGraphic graphic : graphics) {
            if (!graphic.isAvailable()) {
                continue;
            }

            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // Each rect is clipped inside its own save/restore pair so that one clip does not narrow
        // the next.
        for (RectF rectF : fixDirty) {
            int index = canvas.save();
            canvas.clipRect(rectF);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, null);
            // The selection outline is drawn last, over the graphics, and only in rects it
            // crosses.
            if (selectedUI != null && MathUtils.isRectCross(rectF, selectedUI.getBound())) {
                selectedUI.draw(canvas);
            }
            canvas.restoreToCount(index);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    private void doingWithModifyEnd(MSWBDrawerMessage message) {

    }

    /**
     * Repaints after a redo region by region: for each dirty rect it rebuilds only that part of
     * the drawed and cached layers from the graphics crossing it, so graphics outside every rect
     * are not redrawn.
     */
    private void doingWithModifyRedo(MSWBDrawerMessage message) {
        MSActionModifyGraphic action = (MSActionModifyGraphic) message.getData();
        final MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();

        if (!message.isRemoteDrawerMode() && overlaySession.ownsAny(action.getModifiedGraphics())) {
            action.updateRedo();
            overlaySession.invalidateGraphics(action.getModifiedGraphics());
            return;
        }

        RectF bound = action.updateRedo();

        List<RectF> rectFs = new ArrayList<RectF>();
        rectFs.add(bound);

        List<RectF> fixDirty = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(fixDirty);
        if (canvas == null) {
            return;
        }

        for (RectF rectF : fixDirty) {
            int saveCount = canvas.save();
            // The drawed layer's canvas is clipped in step with the screen canvas, so it needs its
            // own save count and its own restore.
            int internalSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // Clears only the clipped rect of the drawed layer and leaves its pixels elsewhere
            // intact.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            for (MSGraphic graphic : graphics) {
                RectF rectCross = graphic.getBound();
                // The bound test skips graphics away from this rect; those that cross are drawn
                // whole, but the clip keeps their pixels inside it.
                if (graphic.isAvailable() && MathUtils.isRectCross(rectF, rectCross)) {
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            // The cached layer is refreshed for this rect as background then drawed pixels,
            // keeping it in line with what the screen shows.
            surfaceViewDrawer.getCachedLayer().getCanvas().save();
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, null);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0, 0, null);
            surfaceViewDrawer.getCachedLayer().getCanvas().restore();

            // The screen already holds the background for this rect, so the drawed bitmap is
            // composed directly over it.
            canvas.drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0, 0, null);

            canvas.restoreToCount(saveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(internalSaveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints after an undo with the same region-by-region steps as redo; only the action call
     * differs.
     */
    private void doingWithModifyUndo(MSWBDrawerMessage message) {
        MSActionModifyGraphic action = (MSActionModifyGraphic) message.getData();
        final MSSelectionOverlaySession overlaySession = surfaceViewDrawer.getSelectionOverlaySession();

        if (!message.isRemoteDrawerMode() && overlaySession.ownsAny(action.getModifiedGraphics())) {
            action.updateUndo();
            overlaySession.invalidateGraphics(action.getModifiedGraphics());
            return;
        }

        // updateUndo reverts the change and returns the area to repaint.
        RectF bound = action.updateUndo();

        List<RectF> rectFs = new ArrayList<RectF>();
        rectFs.add(bound);

        List<RectF> fixDirty = surfaceViewDrawer.getCurrentDirtyRects(rectFs);
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(fixDirty);
        if (canvas == null) {
            return;
        }

        for (RectF rectF : fixDirty) {
            int saveCount = canvas.save();
            int internalSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(rectF);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            for (MSGraphic graphic : graphics) {
                RectF rectCross = graphic.getBound();
                if (graphic.isAvailable() && MathUtils.isRectCross(rectF, rectCross)) {
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            surfaceViewDrawer.getCachedLayer().getCanvas().save();
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, null);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0, 0, null);
            surfaceViewDrawer.getCachedLayer().getCanvas().restore();

            canvas.drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0, 0, null);

            canvas.restoreToCount(saveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(internalSaveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        // A type that matches no branch falls through and is ignored.
        if (message.getType() == MSWBDrawerMessageType.MODIFYGRAPHIC_START) {
            doingWithModifyStart(message);
        } else if (message.getType() == MSWBDrawerMessageType.MODIFYGRAPHIC_DOING) {
            doingWithModifyDoing(message);
        } else if (message.getType() == MSWBDrawerMessageType.MODIFYGRAPHIC_END) {
            doingWithModifyEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.MODIFYGRAPHIC_UNDO) {
            doingWithModifyUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.MODIFYGRAPHIC_REDO) {
            doingWithModifyRedo(message);
        }
    }
}
