/*
 * Repaints the whiteboard surface after undo or redo of a trace drawn before recognition. Both
 * handlers let the action apply its undo or redo and return the changed rectangle, then share
 * redrawDirtyArea. That method rebuilds the drawn and cached layers inside each dirty rectangle
 * from the background bitmap and the page's available graphics. It then copies the cached layer to
 * the screen and posts the canvas.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawTraceBeforeRecognize;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

public class MSActionDrawTraceBefroeRecgDrawer extends MSActionNormalDrawer {
	public MSActionDrawTraceBefroeRecgDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
		super(surfaceViewDrawer);
		addActionKeys(MSWBDrawerMessageType.DRAWTRACE_BEFORERECOGNIZE_UNDO);
		addActionKeys(MSWBDrawerMessageType.DRAWTRACE_BEFORERECOGNIZE_REDO);
	}

	@Override
	public void doingWithMessage(MSWBDrawerMessage mswbDrawerMessage) {
		if (mswbDrawerMessage.getType() == MSWBDrawerMessageType.DRAWTRACE_BEFORERECOGNIZE_UNDO) {
			doingWithRecognizeUndoMessage(mswbDrawerMessage);
		} else if (mswbDrawerMessage.getType() == MSWBDrawerMessageType.DRAWTRACE_BEFORERECOGNIZE_REDO) {
			doingWithRecognizeRedoMessage(mswbDrawerMessage);
		}
	}

	private void doingWithRecognizeUndoMessage(MSWBDrawerMessage mswbDrawerMessage) {
		MSActionDrawTraceBeforeRecognize action = (MSActionDrawTraceBeforeRecognize) mswbDrawerMessage.getData();
		RectF bounds = action.updateUndo();
		// The rectangle from updateUndo may be null; redrawDirtyArea treats that as nothing to
		// repaint.
		redrawDirtyArea(action.getPage(), bounds);

	}

	private void doingWithRecognizeRedoMessage(MSWBDrawerMessage mswbDrawerMessage) {
		MSActionDrawTraceBeforeRecognize action = (MSActionDrawTraceBeforeRecognize) mswbDrawerMessage.getData();
		RectF bounds = action.updateRedo();
		redrawDirtyArea(action.getPage(), bounds);
	}

	/**
	 * Returning on null bounds happens before the lock, so no canvas is locked or posted when
	 * nothing changed.
	 */
	private void redrawDirtyArea(MSPage page, RectF bounds) {
		if (bounds == null) {
			return;
		}

		List<RectF> rectFS = surfaceViewDrawer.getCurrentDirtyRectsByRect(bounds);
		Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(rectFS);
		if (canvas == null) {
			return;
		}

		List<MSGraphic> graphics = page.getGraphicManager().getGraphics();

		// The finally block posts the canvas even if a graphic throws while drawing, so a
		// successfully locked canvas is always handed back.
		try {
			for (RectF rectF : rectFS) {
				// Saving before clipping and restoring after each rectangle keeps clips from one
				// rectangle narrowing the next.
				int drawedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
				int cachedLayerDrawerCanvasHasSaved = surfaceViewDrawer.getCachedLayer().getCanvas().save();
				int canvasHasSaved = canvas.save();

				surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(rectF);
				surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(rectF);
				canvas.clipRect(rectF);

				// The drawn layer is wiped to transparent and the cached layer reset to background
				// inside the clip before graphics are redrawn onto both.
				surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

				for (int i = 0; i < graphics.size(); i++) {
					MSGraphic graphic = graphics.get(i);
					if (graphic.isAvailable()) {
						RectF graphicBound = graphic.getBound();
						if (graphicBound != null && MathUtils.isRectCross(graphicBound, rectF)) {
							graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
							graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
						}
					}
				}

				// The screen receives the rebuilt cached layer inside rectF, so it shows exactly
				// what the cached layer now holds.
				canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

				canvas.restoreToCount(canvasHasSaved);
				surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedLayerDrawerCanvasHasSaved);
				surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedLayerDrawerCanvasHasSaved);
			}
		} finally {
			surfaceViewDrawer.postCanvas(canvas);
		}
	}

}
