/*
 * Extends trace drawing so that a stroke begun on a grid cell or a mind-map node also drives a
 * child enlarge action. onStart scans the page graphics backwards and takes the first grid whose
 * checkEnterGrid returns a cell, or the first mind-map node hit. Later doing points are forwarded
 * to whichever child exists, and on end the finished trace is attached to the recorded grid cell.
 * The parent trace hook always runs first in each step.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicGrid;
import com.gartanix.mswbframework.graphic.MSGraphicMindMapNode;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.page.MSPage;

import java.util.ArrayList;
import java.util.List;

public class MSActionAccelerateDrawTraceWithControl extends MSActionDrawTrace {
	private MSActionEnlargeGrid actionEnlargeGrid = null;
	private MSActionEnlargeMindMap actionEnlargeMindMap = null;
	private boolean enableEnlarge = true;
	private static final String TAG = "MSActionAccelerateDrawTrace";
	private List<MSGraphicGrid> msGraphicGridList = new ArrayList<>();
	//标记 如果放大网格线的点落在网格内 记录下网格
	private  MSGraphicGrid selectedGrid;
	private  MSGraphicMindMapNode selectedMindMap;
	private PointF attachedGridPoint;
	private int gridStatus = 0;

	public MSActionAccelerateDrawTraceWithControl(MSPage page) {
		super(page);
	}

	public void attachGraphic() {
	}

	public MSActionEnlargeMindMap getToEnlargeMindMap() {
		return actionEnlargeMindMap;
	}

	@Override
	protected void onDoing(Object param) {
		super.onDoing(param);

		// Params that are not a PenPoint still reach the parent trace, but they are not forwarded
		// to the enlarge children.
		if (!(param instanceof PenPoint)) {
			return;
		}
		PenPoint ft = (PenPoint) param;

        if (actionEnlargeGrid != null){
            actionEnlargeGrid.doing(ft.point);
        }

        if (actionEnlargeMindMap != null){
			actionEnlargeMindMap.doing(ft.point);
		}

	}

	@Override
	protected void onStart(Object param) {
		super.onStart(param);
		// With enlarging disabled, the stroke stays a plain trace and no child action is created.
		if (!(param instanceof PenPoint) || !enableEnlarge) {
			return;
		}
		PenPoint ft = (PenPoint) param;
		List<MSGraphic> checkGraphic = page.getGraphicManager().getGraphics();
		// Scanning from the end of the list means that, when several graphics contain the point,
		// the one latest in the list wins; the loop stops at the first hit.
		for (int i = checkGraphic.size() - 1; i >= 0; i--) {
			MSGraphic msGraphic = checkGraphic.get(i);
			if(msGraphic.getType() == MSGraphicType.TYPE_GRID){
				MSGraphicGrid msGraphicGrid = (MSGraphicGrid) msGraphic;
				// A non-null result is the hit cell, kept in attachedGridPoint. Its coordinates
				// are truncated to int, and onEnd passes them to attachGraphic in y, x order.
				PointF point = msGraphicGrid.checkEnterGrid(ft.point);
				if (point != null) {
					state = 1;
					actionEnlargeGrid = new MSActionEnlargeGrid(page);
					actionEnlargeGrid.setGraphicGrid(msGraphicGrid);
					actionEnlargeGrid.setEnlargeGridIndex((int)point.x,(int)point.y);
					// Only the grid child is registered with the action manager here; the mind-map
					// child is started but not added.
					page.getActionManager().addAction(actionEnlargeGrid);
					actionEnlargeGrid.start(null);
					selectedGrid = msGraphicGrid;
					attachedGridPoint = point ;

					return;
				}
			}else if(msGraphic.getType() == MSGraphicType.TYPE_MINDMAP_NODE){
				MSGraphicMindMapNode msGraphicMindMapNode = (MSGraphicMindMapNode) msGraphic;
				MSGraphicMindMapNode msGraphicMindMap = msGraphicMindMapNode.checkClickMindMap(ft.point.x, ft.point.y);
				if (msGraphicMindMap != null) {
					//选择的脑图
					selectedMindMap = msGraphicMindMap;
					actionEnlargeMindMap = new MSActionEnlargeMindMap(page);
					// The mind-map child receives graphicTrace after super.onStart has run.
					actionEnlargeMindMap.setToEnabledGraphic(graphicTrace);
					actionEnlargeMindMap.attachMindMapNode(selectedMindMap);
					actionEnlargeMindMap.start(null);
					return;
				}
			}
		}
	}

	public void setEnableEnlarge(boolean enable) {
		this.enableEnlarge = enable;
	}
	
	@Override
	protected void onEnd(Object param) {
		//图数据结束后 直接在网格中附上数据
		super.onEnd(param);
		// The grid child is ended before the trace is attached. Both the grid and the cell must
		// have been recorded, or the attach is skipped.
		if(actionEnlargeGrid != null){
			actionEnlargeGrid.end(null);
			if(selectedGrid != null && attachedGridPoint != null){
				selectedGrid.attachGraphic((int) attachedGridPoint.y, (int) attachedGridPoint.x, graphicTrace);
			}
		}
		if(actionEnlargeMindMap != null){
			actionEnlargeMindMap.end(null);
		}
	}
	
	@Override
	protected void onInvalidate(Object param) {
		super.onInvalidate(param);
		// Only the grid child is invalidated; a mind-map child is left as it is.
		if (actionEnlargeGrid != null) {
			actionEnlargeGrid.invalidate(null);
		}
	}
	
}
