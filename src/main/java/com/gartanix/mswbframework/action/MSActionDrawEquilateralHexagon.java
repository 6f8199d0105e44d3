/*
 * Drives one hexagon-drawing action on a page. onStart derives six vertices from a start and end
 * point, onDoing stores newer points, and each lifecycle step posts a typed message to the page's
 * drawer. The update methods recompute or toggle the graphic for that step and return the area to
 * repaint. Vertices are kept both in drawer pixels and as fractions of the drawer's width and
 * height. Points pass from onDoing to updateDoing under pointLock, and the user's name label is
 * created hidden on start and shown on end locally, or made in onAsync remotely.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawEquilateralHexagonMsg;

import java.util.Map;

public class MSActionDrawEquilateralHexagon extends MSAction {

	/**
	 * setGraphic must supply this before onStart, because calculateHexagonWithPoint and the
	 * lifecycle methods use it without a null check.
	 */
	private MSGraphicHexagon graphicEquilateralHexagon;

	/**
	 * Null until onStart, onAsync or setGraphicNameLabel provides a label, which is tied to the
	 * hexagon through the hexagon's id.
	 */
	protected MSGraphicNameLabel graphicNameLabel;
	
	public MSActionDrawEquilateralHexagon(MSPage page) {
		super(page);
	}
	private PointF startPoint;
    private PointF endPoint;
    /**
     * onDoing locks this while it stores points, and updateDoing locks it while it copies them
     * into new PointF objects.
     */
    private Object pointLock = new Object();

	/**
	 * Builds the six vertices in drawer coordinates from the offsets x and y between the two
	 * points. p1 and p2 lie on the start row, p4 and p5 lie on the end row, and p3 and p6 reach
	 * sideways at half height.
	 */
	private void calculateHexagonWithPoint(PointF startPointF, PointF endPointF){

		float startX=startPointF.x;
		float startY=startPointF.y;

		float endX=endPointF.x;
		float endY=endPointF.y;

		float x=endX-startX;
		float y=endY-startY;
		if (Math.abs(x) >= Math.abs(x)) {
			float middleY = y * 0.5f;
			float adjustedX = ( x < 0 && x > 0 ) ? x * -1 : x;
			adjustedX = ( x > 0 && x < 0 ) ? x * -1 : adjustedX;
			// For start (0,0) and end (10,20), x is 10 and y is 20, which gives p1 (0,0), p2
			// (10,0), p3 (15,10), p4 (10,20), p5 (0,20) and p6 (-5,10).
			PointF p1 = new PointF(startX, startY);
			PointF p2 = new PointF(startX + adjustedX, startY);
			PointF p3 = new PointF(startX + 1.5f * adjustedX, startY + middleY);
			PointF p4 = new PointF(startX + adjustedX, startY + y);
			PointF p5 = new PointF(startX, startY + y);
			PointF p6 = new PointF(startX - adjustedX * 0.5f, startY + middleY);
			graphicEquilateralHexagon.setHexagonPoint(p1, p2, p3, p4, p5, p6);
			// The pixel vertices go to setHexagonPoint, and the same vertices are then stored in
			// drawer-relative form.
			configOriginPoints(p1, p2, p3, p4, p5, p6);
		} else {
			float middleY = (float) ( x * Math.sqrt(3) );
			float adjustedY = ( y < 0 && middleY > 0 ) ? middleY * -1 : middleY;
			adjustedY = ( y > 0 && middleY < 0 ) ? middleY * -1 : adjustedY;
			PointF p1 = new PointF(startX, startY);
			PointF p2 = new PointF(startX + x, startY);
			PointF p3 = new PointF(startX + 1.5f * x, startY + adjustedY * 0.5f);
			PointF p4 = new PointF(startX + x, startY + adjustedY);
			PointF p5 = new PointF(startX, startY + adjustedY);
			PointF p6 = new PointF(startX - x * 0.5f, startY + adjustedY * 0.5f);
			graphicEquilateralHexagon.setHexagonPoint(p1, p2, p3, p4, p5, p6);
			configOriginPoints(p1, p2, p3, p4, p5, p6);
		}
	}

	/**
	 * Divides each vertex by the drawer's current width and height from GlobalDataManager, so a
	 * 1000 by 500 drawer maps (250,100) to (0.25,0.2). The result therefore depends on the drawer
	 * size at the moment of the call.
	 */
	private void configOriginPoints(PointF p1, PointF p2, PointF p3, PointF p4, PointF p5, PointF p6) {
		GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
		PointF op1 = new PointF(p1.x / globalDataManager.getDrawerWidth(), p1.y / globalDataManager.getDrawerHeight());
		PointF op2 = new PointF(p2.x / globalDataManager.getDrawerWidth(), p2.y / globalDataManager.getDrawerHeight());
		PointF op3 = new PointF(p3.x / globalDataManager.getDrawerWidth(), p3.y / globalDataManager.getDrawerHeight());
		PointF op4 = new PointF(p4.x / globalDataManager.getDrawerWidth(), p4.y / globalDataManager.getDrawerHeight());
		PointF op5 = new PointF(p5.x / globalDataManager.getDrawerWidth(), p5.y / globalDataManager.getDrawerHeight());
		PointF op6 = new PointF(p6.x / globalDataManager.getDrawerWidth(), p6.y / globalDataManager.getDrawerHeight());
		graphicEquilateralHexagon.setHexagonOriginPoint(op1, op2, op3, op4, op5, op6);
	}

	public MSGraphicHexagon getGraphic() {
		return graphicEquilateralHexagon;
	}

	@Override
	public int getType() {
		return MSActionType.ACTION_DRAWEQUILATERALHEXAGON;
	}

	/**
	 * Remote drawer mode is set when the user is in remote mode or isCacheMsg is true. With no
	 * drawer on the page, nothing is posted.
	 */
	private void sendFWBDrawerMessage(final int what) {
		MSWBDrawerDrawEquilateralHexagonMsg message = new MSWBDrawerDrawEquilateralHexagonMsg(this, what);
		if (getUserInfo() != null) {
			message.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
		}
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(message);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onDoing(Object params) {
		if (!(params instanceof Map)) {
			return;
		}
		// Stores the caller's PointF objects themselves, and updateDoing copies them before
		// computing.
		Map<String, PointF> pointMap = (Map<String, PointF>) params;
		synchronized (pointLock) {
			if (pointMap.containsKey("start")) {
				startPoint = pointMap.get("start");
			}
			if (pointMap.containsKey("end")) {
				endPoint = pointMap.get("end");
			}
		}
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_DOING);
	}

	@Override
	protected void onEnd(Object params) {
		graphicEquilateralHexagon.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_END);
		// Only a local user's label, created hidden in onStart, is revealed here with a refreshed
		// start timestamp, followed by a NAMELABEL_ADD message.
		if (!getUserInfo().isRemoteMode()) {
			if (graphicNameLabel != null) {
				graphicNameLabel.setAvailable(true);
				graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
				sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_NAMELABEL_ADD);
			}
		}
	}

	@Override
	protected void onInvalidate(Object params) {
		graphicEquilateralHexagon.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_INVALIDATE);
		// Posts INVALIDATE before detaching this action and removing both the label and the
		// hexagon from the page's graphic manager.
		page.getActionManager().removeAction(this);
		page.getGraphicManager().removeGraphic(graphicNameLabel);
		page.getGraphicManager().removeGraphic(graphicEquilateralHexagon);
	}

	@Override
	protected void onRedo(Object params) {
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_REDO);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onStart(Object params) {
		if (!(params instanceof Map)) {
			return;
		}
		Map<String, PointF> pointMap = (Map<String, PointF>) params;
		// A map missing either point leaves the action unstarted: no vertices are computed and no
		// START message is sent.
		if (!pointMap.containsKey("start")) {
			return;
		}
		if (!pointMap.containsKey("end")) {
			return;
		}
		PointF s = pointMap.get("start");
		PointF e = pointMap.get("end");
		// Stores copies for updateDoing to read later, while the vertices are computed from the
		// caller's s and e directly.
		startPoint = new PointF(s.x, s.y);
		endPoint = new PointF(e.x, e.y);
		calculateHexagonWithPoint(s, e);
		graphicEquilateralHexagon.setOperationRunning(true);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_START);

		// Local, non-cached drawing gets a label at the start point that stays hidden until onEnd.
		// If initialNameLabel returns null, the method returns and the action continues without a
		// label.
		if (!getUserInfo().isRemoteMode() && !getUserInfo().isCacheMsg()) {
			if (graphicNameLabel == null) {
				MSGraphicNameLabel tempLabel = MSGraphicNameLabel.initialNameLabel(s, getUserInfo(), page);
				if (tempLabel == null) {
					return;
				}
				setGraphicNameLabel(tempLabel);
				tempLabel.setParentGraphicId(graphicEquilateralHexagon.getId());
				tempLabel.setAvailable(false);
			}
		}
	}

	@Override
	protected void onUndo(Object params) {
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_UNDO);
	}

	public void setGraphic(MSGraphicHexagon graphicEquilateralHexagon) {
		this.graphicEquilateralHexagon = graphicEquilateralHexagon;
	}

	public MSGraphic getGraphic4Remote() {
		return getGraphic();
	}

	@Override
	protected void onAsync(Object params) {
		graphicEquilateralHexagon.setOperationRunning(false);
		// Sends END, then for a remote user creates the label if it is missing, placed at
		// getNameLabelStartPointF. The label is shown with a fresh timestamp before NAMELABEL_ADD
		// is posted.
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_END);
		if (getUserInfo().isRemoteMode()) {
			if (graphicNameLabel == null) {

				MSGraphicNameLabel tempLabel = MSGraphicNameLabel.initialNameLabel(graphicEquilateralHexagon.getNameLabelStartPointF(), getUserInfo(), page);
				if (tempLabel == null) {
					return;
				}
				setGraphicNameLabel(tempLabel);
				tempLabel.setParentGraphicId(graphicEquilateralHexagon.getId());
				tempLabel.setAvailable(true);
				graphicNameLabel = tempLabel;
			}
			graphicNameLabel.setAvailable(true);
			graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
			sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_NAMELABEL_ADD);
		}
	}

	public RectF updateDoing() {
		// Reads the bound first. When both points are set, the vertices are recomputed and that
		// bound is unioned with the bound read afterwards.
		RectF rect = graphicEquilateralHexagon.getBound();
		PointF startPointF = null;
		PointF endPointF = null;
		synchronized (pointLock) {
			if (startPoint != null) {
				startPointF = new PointF(startPoint.x, startPoint.y);
			}
			if (endPoint != null) {
				endPointF = new PointF(endPoint.x, endPoint.y);
			}
		}
		if (startPointF != null && endPointF != null) {
			calculateHexagonWithPoint(startPointF, endPointF);
		}
		rect.union(graphicEquilateralHexagon.getBound());
		return rect;
	}

	public RectF updateEnd() {
		// Marks the thumbnail dirty so it reflects the finished hexagon, and returns the hexagon's
		// bound.
		page.getPageThumbnail().dirtyThumbnail();
		return graphicEquilateralHexagon.getBound();
	}

	public RectF updateInvalidate() {
		// Only hides the hexagon and returns its bound, or an empty rect when there is no graphic.
		page.getPageThumbnail().dirtyThumbnail();
		RectF rtRect = new RectF();
		if (graphicEquilateralHexagon != null) {
			graphicEquilateralHexagon.setAvailable(false);
			rtRect.union(graphicEquilateralHexagon.getBound());
		}
		return rtRect;
	}

	public RectF updateRedo() {
		// Shows the hexagon again and returns its bound as the area to repaint, marking the
		// thumbnail dirty first.
		page.getPageThumbnail().dirtyThumbnail();
		RectF rtRect = new RectF();
		if (graphicEquilateralHexagon != null) {
			graphicEquilateralHexagon.setAvailable(true);
			rtRect.union(graphicEquilateralHexagon.getBound());
		}
		return rtRect;
	}

	public RectF updateStart() {
		return graphicEquilateralHexagon.getBound();
	}

	public RectF updateUndo() {
		// Hides both the hexagon and its label and returns the union of their bounds, which is an
		// empty rect when both are null.
		page.getPageThumbnail().dirtyThumbnail();
		RectF rtRect = new RectF();
		if (graphicEquilateralHexagon != null) {
			graphicEquilateralHexagon.setAvailable(false);
			rtRect.union(graphicEquilateralHexagon.getBound());
		}
		if (graphicNameLabel != null) {
			graphicNameLabel.setAvailable(false);
			rtRect.union(graphicNameLabel.getBound());
		}
		return rtRect;
	}

	public MSGraphicNameLabel getGraphicNameLabel() {
		return graphicNameLabel;
	}

	public void setGraphicNameLabel(final MSGraphicNameLabel graphicNameLabel) {
		this.graphicNameLabel = graphicNameLabel;
	}

}
