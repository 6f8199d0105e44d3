/*
 * Drives one circle-drawing action on a page. onStart turns a start and end point into a circle
 * whose diameter joins them, onDoing records newer points, and each lifecycle step posts a typed
 * message to the page's drawer. The update methods change the graphic for that step and return the
 * area to repaint. Points pass from onDoing to updateDoing under pointLock. A local user's name
 * label, tied to the circle by id, is created hidden on start and shown on end, while a remote
 * user's label is made and shown in onAsync.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawCircleMsg;

import java.util.Map;

public class MSActionDrawCircle extends MSAction {

	/**
	 * setGraphic must supply this before onStart, because the lifecycle methods dereference it
	 * without a null check.
	 */
	private MSGraphicCircle graphicCircle;

	/**
	 * Stays null until onStart or onAsync creates a label or setGraphicNameLabel supplies one, and
	 * it is linked to the circle through the circle's id.
	 */
	protected MSGraphicNameLabel graphicNameLabel;

	private PointF startPoint;
    private PointF endPoint;
    /**
     * onDoing holds this lock while it stores new points, and updateDoing holds it while it copies
     * them, so the two steps do not interleave.
     */
    private Object pointLock = new Object();
	@Override
	public MSGraphic getGraphic4Remote() {
		return getGraphic();
	}

	/**
	 * Treats the segment from s to e as the diameter, so the center is its midpoint and the radius
	 * is half its length. For s (0,0) and e (6,8) the length is 10, which gives radius 5 and
	 * center (3,4). The same values are also stored as the origin radius and center.
	 */
	private void calculateCircleWithPoint(PointF s,PointF e){

		float sx=s.x;
		float ex=e.x;
		
		float sy=s.y;
		float ey=e.y;
		float r=PointF.length(s.x-e.x, s.y-e.y);
		float radius=0.5f*r;
		
		float cx=(sx+ex)*0.5f;
		float cy=(sy+ey)*0.5f;
		
		graphicCircle.setCircle(radius, cx, cy);
		graphicCircle.setOriginRadius(radius);
		graphicCircle.setOriginCenterX(cx);
		graphicCircle.setOriginCenterY(cy);
	}
    
	public PointF getEndPoint() {
		return endPoint;
	}
	
	public MSGraphicCircle getGraphic() {
		return graphicCircle;
	}
	
	public PointF getStartPoint() {
		return startPoint;
	}

	@Override
	public int getType() {
		return MSActionType.ACTION_DRAWCIRCLE;
	}
	public void setGraphicNameLabel(final MSGraphicNameLabel graphicNameLabel) {
		this.graphicNameLabel = graphicNameLabel;
	}
	/**
	 * Remote drawer mode is on when the user is in remote mode or isCacheMsg is set. When the page
	 * has no drawer, the message is dropped.
	 */
	private void sendFWBDrawerMessage(int what) {
		MSWBDrawerDrawCircleMsg frameBufferDrawerDrawCircleMessage = new MSWBDrawerDrawCircleMsg(this, what);
		if (getUserInfo() != null) {
			frameBufferDrawerDrawCircleMessage.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
		}
		if (page.getDrawer() != null) {
			page.getDrawer().requestDraw(frameBufferDrawerDrawCircleMessage);
		}
	}

	public MSActionDrawCircle(MSPage page) {
		super(page);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onDoing(Object params) {
		if (!(params instanceof Map)) {
			return;
		}
		// Keeps the map's own PointF objects rather than copies, and updateDoing makes the copies
		// it computes with.
		Map<String, PointF> pointMap = (Map<String, PointF>) params;
		synchronized (pointLock) {
			if (pointMap.containsKey("start")) {
				startPoint = pointMap.get("start");
			}
			if (pointMap.containsKey("end")) {
				endPoint = pointMap.get("end");
			}
		}
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_DOING);
	}

	@Override
	protected void onEnd(Object params) {
		graphicCircle.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_END);
		// Only a local user's label, created hidden in onStart, is revealed here; its timestamp is
		// refreshed as it becomes visible.
		if (!getUserInfo().isRemoteMode()) {
			if (graphicNameLabel != null) {
				graphicNameLabel.setAvailable(true);
				graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
				sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_NAMELABEL_ADD);
			}
		}
	}

	@Override
	protected void onInvalidate(Object params) {
		graphicCircle.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_INVALIDATE);
		// Posts INVALIDATE first, then detaches this action and removes both the label and the
		// circle from the page's graphic manager.
		page.getActionManager().removeAction(this);
		page.getGraphicManager().removeGraphic(graphicNameLabel);
		page.getGraphicManager().removeGraphic(graphicCircle);
	}

	@Override
	protected void onRedo(Object params) {
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_REDO);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onStart(Object params) {
		if (!(params instanceof Map)) {
			return;
		}
	
		Map<String, PointF> pointMap = (Map<String, PointF>) params;
		// Both points are required. A map missing either key leaves the action unstarted and sends
		// no message.
		if (!pointMap.containsKey("start")) {
			return;
		}
		if (!pointMap.containsKey("end")) {
			return;
		}
		PointF s=pointMap.get("start");
		PointF e=pointMap.get("end");
        // Copies are stored so that later changes to the caller's points do not move the circle,
        // until onDoing replaces them with the caller's own objects.
        startPoint=new PointF(s.x,s.y);
        endPoint=new PointF(e.x,e.y);
        calculateCircleWithPoint(startPoint, endPoint);
        
        graphicCircle.setOperationRunning(true);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_START);

		// Local, non-cached drawing gets a label at the start point, hidden until onEnd. If
		// initialNameLabel returns null, the action continues without a label.
		if (!getUserInfo().isRemoteMode() && !getUserInfo().isCacheMsg()) {
			if (graphicNameLabel == null) {
				MSGraphicNameLabel tempLabel = MSGraphicNameLabel.initialNameLabel(s, getUserInfo(), page);
				if (tempLabel == null) {
					return;
				}
				setGraphicNameLabel(tempLabel);
				tempLabel.setParentGraphicId(graphicCircle.getId());
				tempLabel.setAvailable(false);
			}
		}
	}

	@Override
	protected void onUndo(Object params) {
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_UNDO);
	}

	public void setGraphic(MSGraphicCircle graphicCircle) {
		this.graphicCircle = graphicCircle;
	}

	public void setStartPoint(PointF startPoint) {
		this.startPoint = startPoint;
	}
	public void setEndPoint(PointF endPoint) {
		this.endPoint = endPoint;
	}
	
	public RectF updateDoing() {
		// The bound is read before the points are recalculated and is then unioned with the bound
		// afterwards. If either point is null, the first bound is returned with no recalculation.
		RectF rect = graphicCircle.getBound();
		PointF s = null;
        PointF e = null;
        synchronized (pointLock) {
			if (startPoint != null) {
				s = new PointF(startPoint.x, startPoint.y);
			}
			if (endPoint != null) {
				e = new PointF(endPoint.x, endPoint.y);
			}
		}
        if (s==null||e==null) {
			return rect;
		}
		calculateCircleWithPoint(s, e);
		rect.union(graphicCircle.getBound());
		return rect;
	}

	public RectF updateStart() {
		return graphicCircle.getBound();
	}

	public RectF updateEnd() {
		page.getPageThumbnail().dirtyThumbnail();
		return graphicCircle.getBound();
	}

	/**
	 * Marks the thumbnail dirty, hides both the circle and its label, and returns the union of
	 * their bounds. The result is an empty rect when both are null.
	 */
	public RectF updateUndo() {
		page.getPageThumbnail().dirtyThumbnail();
		RectF rtRect = new RectF();
		if (graphicCircle != null) {
			graphicCircle.setAvailable(false);
			rtRect.union(graphicCircle.getBound());
		}
		if (graphicNameLabel != null) {
			graphicNameLabel.setAvailable(false);
			rtRect.union(graphicNameLabel.getBound());
		}
		return rtRect;
	}
	public RectF updateRedo() {
		page.getPageThumbnail().dirtyThumbnail();
		RectF rtRect = new RectF();
		if (graphicCircle != null) {
			graphicCircle.setAvailable(true);
			rtRect.union(graphicCircle.getBound());
		}
		return rtRect;
	}
	/**
	 * Only hides the circle, because onInvalidate is what removes the graphics from the page.
	 */
	public RectF updateInvalidate() {
		page.getPageThumbnail().dirtyThumbnail();
		RectF rtRect = new RectF();
		if (graphicCircle != null) {
			graphicCircle.setAvailable(false);
			rtRect.union(graphicCircle.getBound());
		}
		return rtRect;
	}

	@Override
	protected void onAsync(Object params) {
		// Sends END the same way onEnd does. For a remote user it then creates the label if one is
		// missing, placed at the circle's getNameLabelStartPointF, and shows it with a fresh
		// timestamp before posting NAMELABEL_ADD.
		graphicCircle.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_END);
		if (getUserInfo().isRemoteMode()) {
			if (graphicNameLabel == null) {

				MSGraphicNameLabel tempLabel = MSGraphicNameLabel.initialNameLabel(graphicCircle.getNameLabelStartPointF(), getUserInfo(), page);
				if (tempLabel == null) {
					return;
				}
				setGraphicNameLabel(tempLabel);
				tempLabel.setParentGraphicId(graphicCircle.getId());
				tempLabel.setAvailable(true);
				graphicNameLabel = tempLabel;
			}
			graphicNameLabel.setAvailable(true);
			graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
			sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCIRCLE_NAMELABEL_ADD);
		}
	}
}
