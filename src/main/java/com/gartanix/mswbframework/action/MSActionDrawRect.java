/*
 * Lets a user drag out a square on the page and carries it through start, drag, end, undo, redo
 * and invalidation. onStart and onDoing take start and end points from a map, and
 * calculateRectWithPoint turns them into the four corners of a square on the graphic set through
 * setGraphic. Each step posts a typed drawer message so the drawer calls the matching update
 * method, which changes availability and returns the area to redraw. A name label tied to the user
 * info is created at start and shown at end for local drawing, or built and shown in onAsync for
 * remote drawing. setGraphic must come before onStart, since most methods use graphicRect without
 * a null check.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawRectMsg;

import java.util.Map;

public class MSActionDrawRect extends MSAction {

	private MSGraphicQuadrilateral graphicRect;

	private PointF startPoint;
	private PointF endPoint;
	/**
	 * Guards startPoint and endPoint, which onDoing writes and updateDoing reads.
	 */
	private Object pointLock = new Object();
	/**
	 * Label linked to the square by parent graphic id; null until onStart or onAsync creates one.
	 */
	protected MSGraphicNameLabel graphicNameLabel;

	public MSActionDrawRect(MSPage page) {
		super(page);
	}

	/**
	 * Builds a square whose side is the larger of the two spans, with one corner fixed at a and
	 * the square extending toward b. For a = (40, 20) and b = (10, 10) the spans are 30 and 10, so
	 * the side is 30; a lies right of and below b, so the top-left becomes (40 - 30, 20 - 30) =
	 * (10, -10) and the square spans x 10..40, y -10..20.
	 */
	private void calculateRectWithPoint(PointF a,PointF b){
		float start_x;
		float end_x;
		if (a.x<b.x) {
			start_x = a.x;
			end_x = b.x;
		}else {
			start_x = b.x;
			end_x = a.x;
		}
		float start_y;
		float end_y;
		if (a.y < b.y) {
			start_y = a.y;
			end_y = b.y;
		}else {
			start_y = b.y;
			end_y = a.y;
		}
		//边长取宽高中较大者
		float delta_x = end_x-start_x;
		float delta_y = end_y-start_y;
		// When the height is larger it wins; delta_x then holds the side for both axes.
		if (delta_x<=delta_y) delta_x=delta_y;
		//顶点初始化
		if (a.x>b.x)
			start_x = a.x - delta_x;
		// On each axis where a lies past b, the square ends at a instead of starting there.
		if (a.y>b.y)
			start_y = a.y  - delta_x;
		// Corners run clockwise from the top-left: p1 top-left, p2 top-right, p3 bottom-right, p4
		// bottom-left, with y growing downward.
		PointF p1 = new PointF(start_x,start_y);
		PointF p2 = new PointF(start_x + delta_x, start_y);
		PointF p3 = new PointF(start_x + delta_x, start_y + delta_x);
		PointF p4 = new PointF(start_x, start_y + delta_x);
		graphicRect.setQuadrilateralPoint(p1, p2, p3, p4);
		//set origin pos
		GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
		// Origin points store each corner as a fraction of the drawer's width and height, e.g. x
		// 200 on a 1000-wide drawer becomes 0.2.
		PointF op1 = new PointF(p1.x / globalDataManager.getDrawerWidth(),
				p1.y / globalDataManager.getDrawerHeight());
		PointF op2 = new PointF(p2.x / globalDataManager.getDrawerWidth(),
				p2.y / globalDataManager.getDrawerHeight());
		PointF op3 = new PointF(p3.x / globalDataManager.getDrawerWidth(),
				p3.y / globalDataManager.getDrawerHeight());
		PointF op4 = new PointF(p4.x / globalDataManager.getDrawerWidth(),
				p4.y / globalDataManager.getDrawerHeight());
		graphicRect.setQuadrilateralOriginPoint(op1, op2, op3, op4);

	}

	public MSGraphicQuadrilateral getGraphic(){
		return graphicRect;
	}

	@Override
	public int getType() {

		return MSActionType.ACTION_DRAWRECT;
	}

	/**
	 * Remote or cached user info marks the message for remote drawer mode; with no drawer on the
	 * page the message is dropped.
	 */
	private void sendFWBDrawerMessage(int type){
		MSWBDrawerDrawRectMsg msg = new MSWBDrawerDrawRectMsg(this,type);
		if (getUserInfo() != null) {
			msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
		}
		if(page.getDrawer()!=null){
			page.getDrawer().requestDraw(msg);
		}
	}

	@Override
	protected void onDoing(Object param) {
		if(!(param instanceof Map)) return;
		Map map = (Map)param;
		// Only points present in the map are replaced, so a drag update may carry just the end
		// point.
		synchronized (pointLock) {
			if (map.containsKey("start")) {
				startPoint = (PointF) map.get("start");
			}
			if (map.containsKey("end")) {
				endPoint = (PointF) map.get("end");
			}
		}
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_DOING);
	}

	@Override
	protected void onEnd(Object param) {
		// Marks the drag finished before the END message; the name label is shown only for local
		// drawing.
		graphicRect.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_END);
		if (!getUserInfo().isRemoteMode()) {
			if (graphicNameLabel != null) {
				graphicNameLabel.setAvailable(true);
				graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
				sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_NAMELABEL_ADD);
			}
		}
	}

	@Override
	protected void onInvalidate(Object param) {
		// Invalidation tells the drawer first, then drops the action and both graphics from the
		// page.
		graphicRect.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_INVALIDATE);
		page.getActionManager().removeAction(this);
		page.getGraphicManager().removeGraphic(graphicNameLabel);
		page.getGraphicManager().removeGraphic(graphicRect);
	}

	@Override
	protected void onRedo(Object param) {
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_REDO);
	}

	@Override
	protected void onStart(Object param) {
		if(!(param instanceof Map)) return;
		Map map = (Map)param;
		// Both points are required; without them the square is neither computed nor started.
		if(!map.containsKey("start")||!map.containsKey("end")) return;
		PointF start = (PointF)map.get("start");
		PointF end = (PointF)map.get("end");
		// Points are copied so later changes to the caller's objects don't move the square.
		startPoint = new PointF(start.x, start.y);
		endPoint = new PointF(end.x,end.y);
		// The end point is passed first, so it is the fixed corner of the square.
		calculateRectWithPoint(endPoint,startPoint);
		graphicRect.setOperationRunning(true);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_START);

		// Local, non-cached drawing gets a label right away, hidden until onEnd shows it; a null
		// result from initialNameLabel ends onStart without a label.
		if (!getUserInfo().isRemoteMode() && !getUserInfo().isCacheMsg()) {
			if (graphicNameLabel == null) {
				MSGraphicNameLabel g = MSGraphicNameLabel.initialNameLabel(start, getUserInfo(), page);
				if (g == null) {
					return;
				}
				setGraphicNameLabel(g);
				g.setParentGraphicId(graphicRect.getId());
				g.setAvailable(false);
			}
		}
	}

	@Override
	protected void onUndo(Object param) {
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_UNDO);
	}

	public void setGraphic(MSGraphicQuadrilateral g){
		graphicRect=g;
	}

	@Override
	protected void onAsync(Object param) {
		// Remote drawing finishes here: the label is built from the graphic's own label start
		// point and shown at once.
		graphicRect.setOperationRunning(false);
		sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_END);
		if (getUserInfo().isRemoteMode()) {
			if (graphicNameLabel == null) {
				MSGraphicNameLabel g = MSGraphicNameLabel.initialNameLabel(
						graphicRect.getNameLabelStartPointF(), getUserInfo(), page);
				if (g == null) {
					return;
				}
				setGraphicNameLabel(g);
				g.setParentGraphicId(graphicRect.getId());
				g.setAvailable(true);
				graphicNameLabel = g;
			}
			graphicNameLabel.setAvailable(true);
			graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
			sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWRECT_NAMELABEL_ADD);
		}
	}

	@Override
	public RectF updateDoing() {
		// The bound from before the recalculation is unioned with the bound after it, so the
		// returned area covers both the old and the new square.
		RectF rect = graphicRect.getBound();
		synchronized (pointLock) {
			// Both points are replaced by copies under the lock before the square is computed from
			// them.
			if(startPoint!=null) startPoint = new PointF(startPoint.x,startPoint.y);
			if (endPoint!=null) endPoint = new PointF(endPoint.x,endPoint.y);
		}
		if (startPoint != null && endPoint != null) {
			calculateRectWithPoint(endPoint, startPoint);
		}
		rect.union(graphicRect.getBound());
		return rect;
	}

	@Override
	public MSGraphic getGraphic4Remote() {
		return getGraphic();
	}


	@Override
	public RectF updateEnd() {
		page.getPageThumbnail().dirtyThumbnail();
		return graphicRect.getBound();
	}

	@Override
	public RectF updateInvalidate() {
		// Invalidation hides the square and returns its bound as the area to redraw; an unset
		// graphic yields an empty rectangle.
		page.getPageThumbnail().dirtyThumbnail();
		MSGraphicQuadrilateral graphic = graphicRect;
		RectF rect = new RectF();
		if(graphic!=null){
			graphic.setAvailable(false);
			rect.union(graphicRect.getBound());
		}

		return rect;
	}

	@Override
	public RectF updateRedo() {
		// Redo shows the square again and returns its bound.
		page.getPageThumbnail().dirtyThumbnail();
		MSGraphicQuadrilateral graphic = graphicRect;
		RectF rect = new RectF();
		if(graphic!=null){
			graphic.setAvailable(true);
			rect.union(graphicRect.getBound());
		}
		return rect;
	}

	@Override
	public RectF updateStart() {
		return graphicRect.getBound();
	}

	@Override
	public RectF updateUndo() {
		// Undo hides both the square and its label and returns the union of their bounds.
		page.getPageThumbnail().dirtyThumbnail();
		MSGraphicQuadrilateral graphic = graphicRect;
		RectF rect = new RectF();
		if(graphic!=null){
			graphic.setAvailable(false);
			rect.union(graphicRect.getBound());
		}
		if (graphicNameLabel != null) {
			graphicNameLabel.setAvailable(false);
			rect.union(graphicNameLabel.getBound());
		}
		return rect;
	}

	public MSGraphicNameLabel getGraphicNameLabel() {
		return graphicNameLabel;
	}

	public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
		this.graphicNameLabel = graphicNameLabel;
	}
}
