/*
 * Moves, scales or otherwise transforms every available graphic on a page as one undoable action,
 * driven by the start, doing, end, undo and redo callbacks. Each callback only posts a drawer
 * message with this action attached, and the matching update method then changes the graphics and
 * returns the padded screen region to redraw. While a gesture runs, onDoing adds each incoming
 * matrix to a pending delta, and updateDoing applies that delta and clears it. The running total
 * in transformMatrix is reapplied on redo and inverted on undo.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionTransformAll extends MSAction {

	private static final String TAG = "FActionTransformAll";

	/**
	 * Padded union of every region reported so far in the gesture. It is reused across frames, so
	 * areas the graphics have left are still repainted.
	 */
	private RectF lastBound = null;

	/**
	 * Pending delta since the last update. It is also the lock shared by onDoing and the update
	 * methods.
	 */
	private final Matrix lastTransformMatrix = new Matrix();

	private List<MSGraphic> transformGraphics = new ArrayList<MSGraphic>();

	/**
	 * Product of every matrix received during the gesture. It is never reset here, so undo and
	 * redo can replay the whole gesture at once.
	 */
	private Matrix transformMatrix = new Matrix();

	public MSActionTransformAll(MSPage page) {
		super(page);
	}

	public List<MSGraphic> getTransformGraphics() {
		return this.transformGraphics;
	}

	public Matrix getTransformMatrix() {
		return this.transformMatrix;
	}

	public void setTransformGraphics(List<MSGraphic> paramList) {
		this.transformGraphics = paramList;
	}

	public void setTransformMatrix(Matrix paramMatrix) {
		this.transformMatrix = paramMatrix;
	}

	@Override
	public int getType() {
		return MSActionType.ACTION_TRANSFORMALL;
	}

	@Override
	protected void onAsync(Object data) {

	}

	@Override
	protected void onDoing(Object data) {
		// Any data that is not a Matrix is ignored. For example, two calls with translate(10,0)
		// before one updateDoing leave both matrices at translate(20,0).
		if (data instanceof Matrix) {
			Matrix matrix = (Matrix) data;

			this.transformMatrix.postConcat(matrix);
			// Accumulating the delta under the same lock as its apply-and-reset keeps any delta
			// from being lost or applied twice.
			synchronized (this.lastTransformMatrix) {
				this.lastTransformMatrix.postConcat(matrix);
				sendMsg(MSWBDrawerMessageType.TRANSFORMALL_DOING);
				return;
			}
		}
	}

	@Override
	protected void onEnd(Object data) {
		sendMsg(MSWBDrawerMessageType.TRANSFORMALL_END);
	}

	@Override
	protected void onRedo(Object data) {
		// When updateStart found no available graphics, nothing was moved, so no redo or undo
		// message is sent.
		if (this.transformGraphics.size() <= 0) {
			return;
		}
		sendMsg(MSWBDrawerMessageType.TRANSFORMALL_REDO);

	}

	@Override
	protected void onStart(Object data) {
		sendMsg(MSWBDrawerMessageType.TRANSFORMALL_START);

	}

	@Override
	protected void onUndo(Object data) {
		if (this.transformGraphics.size() <= 0) {
			return;
		}
		sendMsg(MSWBDrawerMessageType.TRANSFORMALL_UNDO);
	}

	private void sendMsg(int msgBody) {
		if (page.getDrawer() != null) {
			MSSimpleDrawerMsg drawerMsg = new MSSimpleDrawerMsg(msgBody,
					this);
			page.getDrawer().requestDraw(drawerMsg);
		}
	}

	@Override
	public RectF updateDoing() {
		if (this.transformGraphics.size() <= 0) {
			return null;
		}
		RectF currentBound = null;
		synchronized (this.lastTransformMatrix) {
			for (int i = 0; i < transformGraphics.size(); i++) {
				MSGraphic graphic = this.transformGraphics.get(i);

				// The pending delta is applied on top of the graphic's current state, not from its
				// original position, which is why the delta must be cleared afterwards.
				graphic.transform(this.lastTransformMatrix);

				RectF graphicBound = graphic.getBound();
				if (currentBound == null) {
					if (graphicBound == null)
						continue;
					currentBound = graphicBound;
				} else {
					if (graphicBound == null)
						continue;
					currentBound.union(graphicBound);
				}
			}
			// Resetting the delta to identity means the next frame applies only matrices received
			// after this point.
			this.lastTransformMatrix.reset();

		}
		if (currentBound == null) {
			return null;
		}
		if (this.lastBound == null) {
			this.lastBound = new RectF(currentBound);
		} else {
			this.lastBound.union(currentBound);
		}
		// The padding is added on top of an already padded lastBound, so the redraw region grows
		// by 5 on each side with every update.
		this.lastBound.left -= 5.0F;
		this.lastBound.right += 5.0F;
		this.lastBound.top -= 5.0F;
		this.lastBound.bottom += 5.0F;

		page.getPageThumbnail().dirtyThumbnail();

		return this.lastBound;
	}

	@Override
	public RectF updateEnd() {
		// A gesture that had nothing to transform removes itself from the action manager, so it
		// leaves no empty entry in undo history.
		if (this.transformGraphics.size() <= 0) {
			page.getActionManager().removeAction(this);
			return null;
		}
		RectF currentBound = null;
		synchronized (this.lastTransformMatrix) {
			for (int i = 0; i < this.transformGraphics.size(); i++) {
				MSGraphic graphic = this.transformGraphics.get(i);

				graphic.transform(this.lastTransformMatrix);
				// transformEnd follows the final delta, as it does in undo and redo, so each
				// graphic can commit its transformed state.
				graphic.transformEnd();

				RectF graphicBound = graphic.getBound();
				if (currentBound == null) {
					if (graphicBound == null)
						continue;
					currentBound = graphicBound;
				} else {
					if (graphicBound == null)
						continue;
					currentBound.union(graphicBound);
				}
			}
			this.lastTransformMatrix.reset();

		}
		if (currentBound == null) {
			return null;
		}
		if (this.lastBound == null) {
			this.lastBound = new RectF(currentBound);
		} else {
			this.lastBound.union(currentBound);
		}
		this.lastBound.left -= 5.0F;
		this.lastBound.right += 5.0F;
		this.lastBound.top -= 5.0F;
		this.lastBound.bottom += 5.0F;

		page.getPageThumbnail().dirtyThumbnail();

		return this.lastBound;
	}

	@Override
	public RectF updateRedo() {
		if (this.transformGraphics.size() <= 0) {
			return null;
		}
		// Bounds are gathered before and after the transform so that both the vacated and the new
		// area are redrawn.
		RectF unionBefore = null;
		RectF unionAfter = null;
		for (int i = 0; i < this.transformGraphics.size(); i++) {
			MSGraphic graphic = this.transformGraphics.get(i);
			RectF bound = graphic.getBound();
			if (unionBefore == null) {
				if (bound != null)
					unionBefore = bound;
			} else if (bound != null) {
				unionBefore.union(bound);
			}

			graphic.transform(this.transformMatrix);
			graphic.transformEnd();

			bound = graphic.getBound();
			if (unionAfter == null) {
				if (bound != null)
					unionAfter = bound;
			} else if (bound != null) {
				unionAfter.union(bound);
			}

		}

		// If any graphic yields a bound, both unions are set. A null here means no graphic had a
		// bound.
		if (unionBefore == null || unionAfter == null) {
			return null;
		}
		// Example: bound (0,0,10,10) translated by 20 in x becomes (20,0,30,10). The union is
		// (0,0,30,10), and after padding it becomes (-5,-5,35,15).
		unionBefore.union(unionAfter);

		unionBefore.left -= 5.0F;
		unionBefore.right += 5.0F;
		unionBefore.top -= 5.0F;
		unionBefore.bottom += 5.0F;

		page.getPageThumbnail().dirtyThumbnail();

		return unionBefore;
	}

	@Override
	public RectF updateStart() {
		// Only graphics that report isAvailable are captured. Later calls reuse this list and
		// never rescan the page.
		List<MSGraphic> allGraphics = page.getGraphicManager().getGraphics();
		for (int i = 0; i < allGraphics.size(); i++) {
			MSGraphic graphic = allGraphics.get(i);
			if (graphic.isAvailable()) {
				this.transformGraphics.add(graphic);
			}
		}

		for (int i = 0; i < this.transformGraphics.size(); i++) {
			MSGraphic graphic = this.transformGraphics.get(i);
			RectF bound = graphic.getBound();
			// The first bound is stored as it comes, even if it is null. Later non-null bounds
			// replace that null through this branch on the next pass.
			if (this.lastBound == null) {
				this.lastBound = bound;
			} else if (bound != null) {
				this.lastBound.union(bound);
			}

		}
		if (this.lastBound == null) {
			return null;
		}
		this.lastBound.left -= 5.0F;
		this.lastBound.right += 5.0F;
		this.lastBound.top -= 5.0F;
		this.lastBound.bottom += 5.0F;
		page.getPageThumbnail().dirtyThumbnail();
		return this.lastBound;
	}

	@Override
	public RectF updateUndo() {
		if (this.transformGraphics.size() <= 0) {
			return null;
		}
		// Undo applies the inverse of the whole gesture's matrix in one step, rather than
		// replaying each delta in reverse.
		Matrix reverseMatrix = MathUtils.getReverseMatrix(this.transformMatrix);
		RectF unionBefore = null;
		RectF unionAfter = null;
		for (int i = 0; i < this.transformGraphics.size(); i++) {
			MSGraphic graphic = this.transformGraphics.get(i);
			RectF bound = graphic.getBound();
			if (unionBefore == null) {
				if (bound != null)
					unionBefore = bound;

			} else if (bound != null) {
				unionBefore.union(bound);
			}

			graphic.transform(reverseMatrix);
			graphic.transformEnd();

			bound = graphic.getBound();
			if (unionAfter == null) {
				if (bound != null)
					unionAfter = bound;

			} else if (bound != null) {
				unionAfter.union(bound);
			}

		}

		if (unionBefore == null || unionAfter == null)
			return null;

		unionBefore.union(unionAfter);

		unionBefore.left -= 5.0F;
		unionBefore.right += 5.0F;
		unionBefore.top -= 5.0F;
		unionBefore.bottom += 5.0F;

		page.getPageThumbnail().dirtyThumbnail();
		return unionBefore;
	}
}
