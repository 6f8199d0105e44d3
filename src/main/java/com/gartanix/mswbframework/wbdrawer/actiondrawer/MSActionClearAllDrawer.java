/*
 * Rebuilds the whole board for clear-all, undo-clear and redo-clear messages. Each handler updates
 * the action, wipes the drawn layer to transparent and resets the cached layer to the background
 * bitmap. It then redraws the page's graphics into both layers, draws the cached bitmap onto a
 * fully locked surface canvas and posts it. Finally it passes the whole view rect to
 * getCurrentDirtyRectsByRect. If the surface canvas cannot be locked, the handler returns after
 * the layers are rebuilt but before anything is posted.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionClearAll;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;
import java.util.function.Predicate;

public class MSActionClearAllDrawer extends MSActionNormalDrawer {
    private static final String TAG = "MSActionClearAllDrawer";

    public MSActionClearAllDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
    	super(surfaceViewDrawer);

        addActionKeys(MSWBDrawerMessageType.CLEAR_ALL);
        addActionKeys(MSWBDrawerMessageType.CLEAR_UNDO);
        addActionKeys(MSWBDrawerMessageType.CLEAR_REDO);
    }

    private void doingWithClearAll(MSWBDrawerMessage msg) {
        MSActionClearAll action = (MSActionClearAll)msg.getData();
        // The action is updated before the layers are rebuilt, so the redraw runs on the state
        // after the update.
        action.updateEnd();

        // The drawn layer is cleared to full transparency. The cached layer is overwritten with
        // the background bitmap at the origin, which becomes its base.
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        List<MSGraphic> gps = action.getPage().getGraphicManager().getGraphics();
        // Only available graphics are drawn, in list order, so later graphics paint over earlier
        // ones on both layers.
        for(int i=0; i<gps.size(); i++) {
            MSGraphic gp = gps.get(i);
            if(gp.isAvailable()) {
                gp.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                gp.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
        }

        Canvas canvas = surfaceViewDrawer.lockCanvasForFullRedraw();
        // On a null canvas the method returns here, so the layer-3 filtering and the dirty-rect
        // call below are skipped too.
        if(canvas == null) return;
        canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
        surfaceViewDrawer.postCanvas(canvas);

        // Name label graphics (layer 3) are kept out of the cleared set
        List<MSGraphic> clearGps = action.getClearGraphics();
        Predicate<MSGraphic> graphPredicate = graphic -> graphic.getLayer() == 3;
        // removeIf changes the action's clear list in place.
        clearGps.removeIf(graphPredicate);

        // Covers the whole view, from (0,0) to the drawer's width and height.
        RectF wholeRect = new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight());
        surfaceViewDrawer.getCurrentDirtyRectsByRect(wholeRect);
    }

    /**
     * 重做清屏 MSWBDrawerMessageType.CLEAR_REDO
     */
    private void doingWithClearAllRedo(MSWBDrawerMessage msg) {
        MSActionClearAll action = (MSActionClearAll)msg.getData();
        // Same rebuild as clear-all, but after updateRedo and without filtering the clear list.
        action.updateRedo();

        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        List<MSGraphic> gps = action.getPage().getGraphicManager().getGraphics();
        for(int i=0; i<gps.size(); i++) {
            MSGraphic gp = gps.get(i);
            if(gp.isAvailable()) {
                gp.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                gp.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }
        }

        Canvas canvas = surfaceViewDrawer.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
        surfaceViewDrawer.postCanvas(canvas);

        RectF wholeRect = new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight());
        surfaceViewDrawer.getCurrentDirtyRectsByRect(wholeRect);
    }

    /**
     * 撤销清屏 MSWBDrawerMessageType.CLEAR_UNDO
     */
    private void doingWithClearAllUndo(MSWBDrawerMessage msg) {
        // Undo updates the action first, then rebuilds both layers.
        MSActionClearAll action = (MSActionClearAll)msg.getData();

        action.updateUndo();

        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

        List<MSGraphic> gps = action.getPage().getGraphicManager().getGraphics();
        for(int i=0; i<gps.size(); i++) {
            MSGraphic gp = gps.get(i);
            // Unlike the clear and redo handlers, every graphic is drawn here without an
            // isAvailable check.
            gp.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            gp.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        Canvas canvas = surfaceViewDrawer.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
        surfaceViewDrawer.postCanvas(canvas);

        RectF wholeRect = new RectF(0, 0, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight());
        surfaceViewDrawer.getCurrentDirtyRectsByRect(wholeRect);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        // Any other message type falls through with no drawing.
        if(msg.getType() == MSWBDrawerMessageType.CLEAR_ALL) {
            this.doingWithClearAll(msg);
        } else if(msg.getType() == MSWBDrawerMessageType.CLEAR_UNDO) {
            this.doingWithClearAllUndo(msg);
        } else if(msg.getType() == MSWBDrawerMessageType.CLEAR_REDO) {
            this.doingWithClearAllRedo(msg);
        }
    }
}
