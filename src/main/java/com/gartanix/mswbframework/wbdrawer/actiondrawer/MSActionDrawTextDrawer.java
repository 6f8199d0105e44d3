/*
 * Repaints the whiteboard surface when a text action is finished, undone or redone. Each handler
 * asks the action for the area it changed and turns that into the surface drawer's dirty
 * rectangles. It then locks the screen canvas for those rectangles and rebuilds each one from the
 * background bitmap plus every page graphic whose bound crosses it, and posts the canvas. The
 * drawn layer is cleared and redrawn and the cached layer is reset to background and redrawn, so
 * both follow the page's graphic list after the action changes it. The finish path copies the
 * cached layer to the screen; undo and redo draw background and graphics straight onto the screen
 * canvas too.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawText;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

/**
 * The three message types registered here are the only ones doingWithMessage branches on; any
 * other type passed in falls through and does nothing.
 */
public class MSActionDrawTextDrawer extends MSActionNormalDrawer {
    public MSActionDrawTextDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWTEXT);
	    addActionKeys(MSWBDrawerMessageType.DRAWTEXTUNDO);
	    addActionKeys(MSWBDrawerMessageType.DRAWTEXTREDO);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage mswbDrawerMessage) {
	    if (mswbDrawerMessage.getType() == MSWBDrawerMessageType.DRAWTEXT) {
		    doingWithDrawText(mswbDrawerMessage);
	    } else if (mswbDrawerMessage.getType() == MSWBDrawerMessageType.DRAWTEXTUNDO) {
		    doingWithDrawTextUndo(mswbDrawerMessage);
	    } else if (mswbDrawerMessage.getType() == MSWBDrawerMessageType.DRAWTEXTREDO) {
		    doingWithDrawTextRedo(mswbDrawerMessage);
	    }
    }

    private void doingWithDrawText(MSWBDrawerMessage mswbDrawerMessage) {
        MSActionDrawText drawText = (MSActionDrawText)mswbDrawerMessage.getData();
        // updateEnd completes the action and returns the area it touched; only screen rectangles
        // derived from this area are repainted, so anything the action changed outside it stays
        // stale.
        RectF dirty = drawText.updateEnd();

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirty);

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);

        // A null canvas means the surface could not be locked; returning here skips both drawing
        // and postCanvas.
        if (canvas == null) {
            return;
        }

        MSPage page = drawText.getPage();

        // The full graphic list is read once and reused for every dirty rectangle.
        List<MSGraphic> graphics = page.getGraphicManager().getGraphics();

        for (int i = 0; i < dirtyRects.size(); i++) {
            RectF d = dirtyRects.get(i);

            // All three canvases are saved before clipping so each dirty rectangle starts
            // unclipped; without the matching restores below, clips would pile up and later
            // rectangles would be cut down to earlier ones.
            int drawedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int canvasHasSaved = canvas.save();

            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(d);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(d);
            canvas.clipRect(d);

            // Inside the clip the drawn layer is wiped to fully transparent with CLEAR, and the
            // cached layer is overwritten with the background bitmap, so both are rebuilt from
            // scratch rather than drawn over old pixels.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // Graphics are drawn in list order, so later entries end up on top; unavailable ones,
            // ones with no bound and ones not crossing d are skipped, and each kept graphic goes
            // to both layers.
            for (int j= 0; j < graphics.size(); j++) {
                MSGraphic g = graphics.get(j);
                if (g.isAvailable()) {
                    RectF gBound = g.getBound();
                    if (gBound != null && MathUtils.isRectCross(gBound, d)) {
                        g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                        g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    }
                }
            }

            // The screen takes the rebuilt cached layer as a whole, so inside d it matches the
            // cached layer exactly instead of being redrawn graphic by graphic.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            canvas.restoreToCount(canvasHasSaved);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerDrawerCanvasHasSaved);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerDrawerCanvasHasSaved);
        }

        // Posting once after all rectangles shows the whole update in a single frame.
        surfaceViewDrawer.postCanvas(canvas);
    }

	private void doingWithDrawTextRedo(MSWBDrawerMessage mswbDrawerMessage) {
		MSActionDrawText action = (MSActionDrawText) mswbDrawerMessage.getData();
		// updateRedo reapplies the action and returns the area to repaint, which drives the dirty
		// rectangles below.
		RectF bounds = action.updateRedo();
		MSPage page = action.getPage();
		List<MSGraphic> graphics = page.getGraphicManager().getGraphics();
		List<RectF> rectFS = surfaceViewDrawer.getCurrentDirtyRectsByRect(bounds);


		Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFS);



        if (canvas == null) {
            return;
        }



		for (int i = 0; i < rectFS.size(); i++) {
			RectF rectF = rectFS.get(i);
			int canvasHasSaved = canvas.save();
			int cachedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getCachedLayer().getCanvas().save();
			int drawedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

			canvas.clipRect(rectF);
			surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
			surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);

			// Unlike the finish path, the background is painted straight onto the screen canvas
			// and onto the cached layer, and the drawn layer is cleared, all inside rectF.
			canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
			surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
			surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// This loop skips only graphics with a null bound or one not crossing rectF; it does
			// not consult isAvailable, and each kept graphic is drawn onto the screen and both
			// layers.
			for (int j = 0; j < graphics.size(); j++) {
				MSGraphic graphic = graphics.get(j);
				RectF bound = graphic.getBound();
				if (bound == null) {
					continue;
				}
				if (MathUtils.isRectCross(rectF, bound)) {
					graphic.draw(canvas);
					graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
					graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
				}

			}
			// Restoring all three canvases to their saved counts drops this rectangle's clip
			// before the next one.
			canvas.restoreToCount(canvasHasSaved);
			surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerDrawerCanvasHasSaved);
			surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerDrawerCanvasHasSaved);
		}
		surfaceViewDrawer.postCanvas(canvas);
	}

	private void doingWithDrawTextUndo(MSWBDrawerMessage mswbDrawerMessage) {
		MSActionDrawText action = (MSActionDrawText) mswbDrawerMessage.getData();
		// updateUndo reverts the action and returns the area to repaint; everything after this
		// mirrors the redo path.
		RectF bounds = action.updateUndo();
		MSPage page = action.getPage();
		List<MSGraphic> graphics = page.getGraphicManager().getGraphics();
		List<RectF> rectFS = surfaceViewDrawer.getCurrentDirtyRectsByRect(bounds);


		Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFS);


		if (canvas == null) {
			return;
		}

		for (int i = 0; i < rectFS.size(); i++) {
			RectF rectF = rectFS.get(i);
			int canvasHasSaved = canvas.save();
			int cachedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getCachedLayer().getCanvas().save();
			int drawedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

			canvas.clipRect(rectF);
			surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
			surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);

			canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
			surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
			surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			for (int j = 0; j < graphics.size(); j++) {
				MSGraphic graphic = graphics.get(j);
				RectF bound = graphic.getBound();
				if (bound == null) {
					continue;
				}
				if (MathUtils.isRectCross(rectF, bound)) {
					graphic.draw(canvas);
					graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
					graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
				}

			}
			canvas.restoreToCount(canvasHasSaved);
			surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerDrawerCanvasHasSaved);
			surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerDrawerCanvasHasSaved);
		}
		surfaceViewDrawer.postCanvas(canvas);
	}
}
