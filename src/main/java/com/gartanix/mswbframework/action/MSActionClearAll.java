/*
 * Clears graphics from a page as one undoable action. onStart runs the strategy for the chosen
 * clear type over both the main list and the name-label layer, appending matches to clearGraphics.
 * onEnd, undo and redo post CLEAR_ALL, CLEAR_UNDO or CLEAR_REDO to the drawer, and updateEnd and
 * updateUndo flip the availability of the collected graphics and return the area to repaint. A
 * clear that finds nothing removes itself from the action manager.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

//页面清除数据
public class MSActionClearAll extends MSAction {
	/**
	 * Filled by onStart and onAsync, emptied by release, and replaced outright by
	 * setClearGraphics.
	 */
	private List<MSGraphic> clearGraphics = new ArrayList<>();
	//清除类型
	private MSClearAllEnum actionClearAllType;


	@Override
	protected void onStart(Object param) {
		// Both lists go through the same strategy, so the clear type applies to name labels as
		// well.
		ClearStrategy clearStrategy = ClearStrategyFactory.getStrategy(actionClearAllType);
		clearStrategy.process(page.getGraphicManager().getGraphics(),clearGraphics);
		clearStrategy.process(page.getGraphicManager().getNameLabelLayerGraphics(),clearGraphics);
	}

	@Override
	protected void onUndo(Object param) {
		if (clearGraphics.size() <= 0) {
			return;
		}
		if (page.getDrawer() != null) {
			MSSimpleDrawerMsg msSimpleDrawerMsg = new MSSimpleDrawerMsg(
					MSWBDrawerMessageType.CLEAR_UNDO, this);
			page.getDrawer().requestDraw(msSimpleDrawerMsg);
		}
	}

	@Override
	protected void onAsync(Object param) {
		// On the async path only name-label graphics are gathered, by the same test
		// AllTypeStrategy uses, whatever the clear type is; the main list is not scanned.
		List<MSGraphic> fNameLabelList = page.getGraphicManager().getNameLabelLayerGraphics();
		for (MSGraphic msGraphic : fNameLabelList) {
			if (msGraphic.isAvailable()&&msGraphic.isClearAllEnable()) {
				clearGraphics.add(msGraphic);
			}
		}
		// Calls the hook directly rather than end, so the state does not become 2 and no remote
		// message is posted from here.
		onEnd(param);
	}

	@Override
	protected void onRedo(Object param) {
		if (clearGraphics.size() <= 0) {
			return;
		}
		if (page.getDrawer() != null) {
			MSSimpleDrawerMsg msSimpleDrawerMsg = new MSSimpleDrawerMsg(
					MSWBDrawerMessageType.CLEAR_REDO, this);
			page.getDrawer().requestDraw(msSimpleDrawerMsg);
		}
	}

	public MSActionClearAll(MSPage page) {
		super(page);
		// Defaults to SELF_TYPE. Change it with setActionClearAllType before start, because
		// onStart reads it.
		actionClearAllType = MSClearAllEnum.SELF_TYPE;
	}
	
	public int getType() {
		return MSActionType.ACTION_CLEARALL;
	}
	
	@Override
	protected void onDoing(Object param) {

	}
	
	@Override
	protected void onEnd(Object param) {
		// An empty clear leaves nothing to undo, so the action is taken out of the manager instead
		// of drawing.
		if(clearGraphics.size() > 0){
			if (page.getDrawer() != null) {
				MSSimpleDrawerMsg msSimpleDrawerMsg = new MSSimpleDrawerMsg(
						MSWBDrawerMessageType.CLEAR_ALL, this);
				page.getDrawer().requestDraw(msSimpleDrawerMsg);
			}
		}else{
			page.getActionManager().removeAction(this);
		}
	}
	
	@Override
	public void release() {
		super.release();
		clearGraphics.clear();
	}

	public List<MSGraphic> getClearGraphics() {
		return clearGraphics;
	}

	public void setClearGraphics(List<MSGraphic> clearGraphics) {
		this.clearGraphics = clearGraphics;
	}
	
	@Override
	public RectF updateDoing() {
		return null;
	}

	@Override
	public RectF updateRedo() {
		return updateEnd();
	}

	@Override
	public RectF updateEnd() {
		// Hides every collected graphic and unions their bounds, skipping null bounds, then grows
		// the result by 5 on each side. For example, bounds (10,10,20,20) and (30,0,40,15) union
		// to (10,0,40,20) and return as (5,-5,45,25).
		RectF unionRectF = null;
		for (int i = 0; i < clearGraphics.size(); i++) {
			MSGraphic msGraphic = clearGraphics.get(i);
			msGraphic.setAvailable(false);
			RectF graphicRectF = msGraphic.getBound();
			if (unionRectF == null) {
				unionRectF = graphicRectF;
			} else if (graphicRectF != null) {
				unionRectF.union(graphicRectF);
			}
		}
		if (unionRectF != null) {
			unionRectF.left -= 5;
			unionRectF.right += 5;
			unionRectF.top -= 5;
			unionRectF.bottom += 5;
		}
		// The thumbnail is marked dirty even when nothing was collected and null is returned.
		page.getPageThumbnail().dirtyThumbnail();
		return unionRectF;
	}

	@Override
	public RectF updateStart() {
		return null;
	}

	@Override
	public RectF updateUndo() {
		// Mirrors updateEnd but makes the graphics available again; updateRedo reuses updateEnd to
		// hide them once more.
		RectF unionRectF = null;
		for (int i = 0; i < clearGraphics.size(); i++) {
			MSGraphic msGraphic = clearGraphics.get(i);
			msGraphic.setAvailable(true);
			RectF graphicRectF = msGraphic.getBound();
			if (unionRectF == null) {
				unionRectF = graphicRectF;
			} else if (graphicRectF != null) {
				unionRectF.union(graphicRectF);
			}
		}
		if (unionRectF != null) {
			unionRectF.left -= 5;
			unionRectF.right += 5;
			unionRectF.top -= 5;
			unionRectF.bottom += 5;
		}
		page.getPageThumbnail().dirtyThumbnail();
		return unionRectF;
	}

	public MSClearAllEnum getActionClearAllType() {
		return actionClearAllType;
	}

	public void setActionClearAllType(MSClearAllEnum actionClearAllType) {
		this.actionClearAllType = actionClearAllType;
	}
}
