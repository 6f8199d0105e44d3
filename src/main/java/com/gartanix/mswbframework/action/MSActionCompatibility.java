/*
 * Fits all available graphics on a page into the page area as one action. updateStart gathers the
 * available graphics, unions their non-empty bounds and builds a matrix that scales and centres
 * that union into (0,0,width,height). updateEnd applies the matrix to each gathered graphic and
 * returns the old and new areas together, grown by 5, for repaint. It relies on updateStart having
 * filled the list and the matrix, and otherwise removes the action. Start and end only post
 * COMPATIBILITY_START and COMPATIBILITY_END; undo and redo do nothing.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionCompatibility extends MSAction {
	private List<MSGraphic> transformGraphics = new ArrayList<>();
	private Matrix transformMatrix = new Matrix();
	private RectF lastBound = null;

	public MSActionCompatibility(MSPage page) {
		super(page);
	}

	@Override
	public int getType() {
		return MSActionType.ACTION_COMPATIBILITY;
	}

	@Override
	protected void onStart(Object param) {
		if (page.getDrawer() != null) {
			MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.COMPATIBILITY_START, this);
			page.getDrawer().requestDraw(msg);
		}
	}

	@Override
	protected void onDoing(Object param) {
	}

	@Override
	protected void onEnd(Object param) {
		if (page.getDrawer() != null) {
			MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.COMPATIBILITY_END, this);
			page.getDrawer().requestDraw(msg);
		}
	}

	@Override
	protected void onUndo(Object param) {
	}

	@Override
	protected void onRedo(Object param) {
	}

	@Override
	protected void onAsync(Object param) {
		onEnd(param);
	}

	@Override
	public RectF updateStart() {
		// Cleared first so that a repeated call does not gather the same graphics twice.
		transformGraphics.clear();
		List<MSGraphic> allGraphics = page.getGraphicManager().getGraphics();

		RectF totalUnionBound = new RectF();
		boolean hasValidGraphic = false;

		// Graphics with a null or empty bound are still transformed later but do not shape the
		// union.
		for (MSGraphic graphic : allGraphics) {
			if (graphic.isAvailable()) {
				transformGraphics.add(graphic);
				RectF bound = graphic.getBound();
				if (bound != null && !bound.isEmpty()) {
					if (!hasValidGraphic) {
						totalUnionBound.set(bound);
						hasValidGraphic = true;
					} else {
						totalUnionBound.union(bound);
					}
				}
			}
		}
		// With no non-empty bound, null is returned and the matrix keeps whatever it held before.
		if (!hasValidGraphic) {
			return null;
		}

		lastBound = new RectF(totalUnionBound);

		RectF targetRect = new RectF(0, 0, page.getWidth(), page.getHeight());
		transformMatrix.reset();
		// CENTER keeps the aspect ratio: a 200x100 union on an 800x800 page scales by 4 to 800x400
		// and sits 200 from the top.
		transformMatrix.setRectToRect(totalUnionBound, targetRect, Matrix.ScaleToFit.CENTER);

		// 统一在这里扩展 5px 进行返回
		expandBound(lastBound);
		return lastBound;
	}

	@Override
	public RectF updateDoing() {
		return null;
	}

	@Override
	public RectF updateEnd() {
		// An identity matrix means the union already matches the page rectangle, so nothing would
		// move and the action removes itself.
		if (transformGraphics.isEmpty() || transformMatrix.isIdentity()) {
			page.getActionManager().removeAction(this);
			return null;
		}
		// Starting from an empty RectF works because RectF.union replaces an empty receiver with
		// its argument.
		RectF finalUnionBound = new RectF();
		for (MSGraphic graphic : transformGraphics) {
			graphic.transform(transformMatrix);
			graphic.transformEnd();

			RectF bound = graphic.getBound();
			if (bound != null) {
				finalUnionBound.union(bound);
			}
		}
		// Adding the pre-transform area makes the result cover both where the content was and
		// where it now is.
		if (lastBound != null) {
			finalUnionBound.union(lastBound);
		}
		expandBound(finalUnionBound);
		page.getPageThumbnail().dirtyThumbnail();
		return finalUnionBound;

	}

	@Override
	public RectF updateRedo() {
		return null;
	}

	@Override
	public RectF updateUndo() {
		return null;
	}

	private void expandBound(RectF rect) {
		if (rect != null) {
			rect.inset(-5, -5);
		}
	}
}
