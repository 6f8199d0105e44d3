/*
 * Turns a recognition result into a picture graphic on the page and lets the drawer swap that
 * picture with the graphics it came from. onEnd records the result's bounds and source graphics
 * and checks the page's runtime picture limit. It then creates the picture at the top-left of the
 * bounds, adds it to the graphic manager and starts loading it from the result's text. The load
 * callback posts a draw request once the bitmap is ready, and undo and redo post drawer messages
 * whose drawer-side update methods flip availability between the picture and its sources.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswbframework.graphic.PicLoadListener;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places a picture built from a recognition result over the area of its source graphics. Undo and
 * redo toggle the picture's availability instead of removing it, and the sources' the other way.
 */
public class MSActionDrawPic extends MSAction implements PicLoadListener {

	private String TAG = "MSActionDrawPic";

	private MSGraphicPic graphicPic;

	/**
	 * Area covered by the recognized source graphics; updateEnd uses it as the region to redraw.
	 */
	private RectF sourceBounds = new RectF();

	/**
	 * Graphics the picture stands in for; updateEnd and updateRedo hide them and updateUndo shows
	 * them again.
	 */
	protected List<MSGraphic> sourceGraphics = new ArrayList<MSGraphic>();

	/**
	 * 传给生成的图片的 isNeedSelected
	 */
	public boolean isNeedSelected = false;
	public MSActionDrawPic(MSPage page) {
		super(page);
	}
	public RectF getSourceBounds() {
		return sourceBounds;
	}
	public void setSourceBounds(RectF sourceBounds) {
		this.sourceBounds = sourceBounds;
	}
	@Override
	public int getType() {
		return MSActionType.ACTION_DRAWPIC;
	}
	@Override
	protected void onDoing(Object extraData) {
		//do nothing
	}
	@Override
	protected void onEnd(Object extraData) {
		// Only a RecognizeResult can build the picture; any other end data leaves graphicPic
		// unchanged.
		if(!(extraData instanceof RecognizeResult)) return;
		MSWBLogger.i(MSWBLogType.WB_CORE,TAG, "legacy_log_i","图片加载处理ing");
		RecognizeResult rr = (RecognizeResult)extraData;

		// Sources are recorded before the limit check, so they are kept even when no picture is
		// created.
		setSourceBounds(rr.totalBounds);
		setSourceGraphics(rr.sourceGraphics);

		// Asks for room for one more normal picture; when the page is full the action ends without
		// one.
		if(!page.canAddRuntimeNormalPics(1)){
			MSWBLogger.w(MSWBLogType.WB_CORE,TAG, "draw_pic_limit_reached",
					"skip draw pic because page runtime normal pic limit reached, current=" + page.getAvailableRuntimeNormalPicCount(), null);
			return;
		}
		
		// A repeated end replaces the earlier picture, unloading it first; the identity check in
		// onPicLoadSuccess then drops that picture's late load callbacks.
		if(graphicPic!=null){
			graphicPic.unload();
			graphicPic=null;
		}
		// The picture's stored, transformed and origin positions all start at the top-left of the
		// recognized bounds, e.g. bounds (120, 80, 300, 160) place it at (120, 80).
		graphicPic =  (MSGraphicPic) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_PIC);
		graphicPic.setUserInfo(getUserInfo().clone());
		graphicPic.setPicCategory(MSPicCategory.NORMAL);
		graphicPic.setPos_x(rr.totalBounds.left);
		graphicPic.setPos_y(rr.totalBounds.top);
		graphicPic.setTransformed_pos_x(rr.totalBounds.left);
		graphicPic.setTransformed_pos_y(rr.totalBounds.top);
		graphicPic.setOrigin_pos_x(rr.totalBounds.left);
		graphicPic.setOrigin_pos_y(rr.totalBounds.top);
		graphicPic.isNeedSelected = isNeedSelected;
		graphicPic.setAvailable(true);
		page.getGraphicManager().addGraphic(graphicPic);
		// The listener is added before setUrl and reload so the load result for this URL reaches
		// this action.
		graphicPic.addPicLoadListener(this);
		graphicPic.setUrl(rr.text);
		graphicPic.reload();
	}
	@Override
	public MSGraphic getGraphic4Remote() {
		return getGraphicPic();
	}
	@Override
	protected void onRedo(Object extraData) {
		// The drawer receives the picture, page and action under the keys g, p and a; with no
		// drawer on the page the redo is not drawn.
		Map<String, Object> params = new HashMap<>();
		params.put("g", graphicPic);
		params.put("p", page);
		params.put("a", this);
		MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWPIC_REDO,params);
		if(page.getDrawer()!=null){
			page.getDrawer().requestDraw(msg);
		}
	}
	@Override
	protected void onStart(Object extraData){
		// A String start argument is a new image path for an existing picture; with no picture yet
		// nothing happens.
		if(!(extraData instanceof String)) return;
		String imgPath = (String)extraData;
		if(graphicPic!=null){
			graphicPic.setUrl(imgPath);
			graphicPic.reload();
		}
	}

	@Override
	protected void onUndo(Object extraData) {
		// Same keys as in onRedo, but tagged as an undo.
		Map<String, Object> params = new HashMap<>();
		params.put("g", graphicPic);
		params.put("p", page);
		params.put("a", this);
		MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWPIC_UNDO,params);
		if(page.getDrawer()!=null){
			page.getDrawer().requestDraw(msg);
		}
	}
	@Override
	protected void onAsync(Object param) {
		MSWBLogger.i(MSWBLogType.WB_CORE,TAG, "legacy_log_i","图片graph onAsync");
		graphicPic.reload();
	}
	@Override
	public RectF updateDoing() {
		return null;
	}
	@Override
	public RectF updateEnd() {
		page.getPageThumbnail().dirtyThumbnail();
		RectF rect = new RectF();
		// Each source graphic is hidden once the picture takes its place.
		for (MSGraphic g : sourceGraphics) {
			g.setAvailable(false);
			rect.union(g.getBound());
		}
		rect.set(sourceBounds);
		if(graphicPic!=null){
			rect.union(graphicPic.getBound());
		}
		rect.right +=15f;
		return rect;
	}
	@Override
	public RectF updateRedo() {
		page.getPageThumbnail().dirtyThumbnail();
		// Redo hides the sources and shows the picture; the returned area is only the picture's
		// bound, or null when there is no picture.
		for (MSGraphic g : sourceGraphics) {
			g.setAvailable(false);
		}
		if(graphicPic!=null) graphicPic.setAvailable(true);
		page.getPageThumbnail().dirtyThumbnail();
		return graphicPic!=null?graphicPic.getBound():null;
	}
	@Override
	public RectF updateStart() {
		return null;
	}
	@Override
	public RectF updateUndo() {
		page.getPageThumbnail().dirtyThumbnail();
		// Undo does the reverse of redo: sources shown, picture hidden.
		for (MSGraphic g : sourceGraphics) {
			g.setAvailable(true);
		}
		if(graphicPic!=null) graphicPic.setAvailable(false);
		page.getPageThumbnail().dirtyThumbnail();
		return graphicPic!=null?graphicPic.getBound():null;

	}
	@Override
	public void release() {
		super.release();
		// The picture is released and dropped after the base release, so later callbacks no longer
		// match graphicPic.
		if(graphicPic!=null){
			graphicPic.release();
			graphicPic=null;
		}
	}
	@Override
	public void onPicLoadFailed(MSGraphic g, String result) {
		//do nothing
	}
	@Override
	public void onPicLoadRemoved(MSGraphic g) {
		MSWBLogger.i(MSWBLogType.WB_CORE,TAG, "legacy_log_i","图片移除成功了!");
		page.getPageThumbnail().dirtyThumbnail();
	}
	@Override
	public void onPicLoadSuccess(MSGraphic g) {
		MSWBLogger.i(MSWBLogType.WB_CORE,TAG, "legacy_log_i","图片加载成功了!");
		page.getPageThumbnail().dirtyThumbnail();
		// The thumbnail is marked dirty before the type and identity checks, so even ignored
		// callbacks refresh it.
		if(!(g instanceof MSGraphicPic)) return;
		MSGraphicPic gp = (MSGraphicPic)g;
		// Callbacks from a picture this action no longer owns, such as one replaced in onEnd, are
		// logged and ignored.
		if(gp!=graphicPic){
			MSWBLogger.w(MSWBLogType.WB_CORE,TAG, "legacy_log_w","忽略非当前action持有的图片加载回调",null);
			return;
		}
		// Only normal pictures mark their bitmap ready and request a DRAWPIC_REC draw carrying
		// this action.
		if(gp.getPicCategory()==MSPicCategory.NORMAL){
			gp.setBitmapReady(true);
			MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWPIC_REC,this);
			if(page.getDrawer()!=null){
				page.getDrawer().requestDraw(msg);
			}
		}
	}
	public MSGraphicPic getGraphicPic() {
		return graphicPic;
	}
	public void setGraphicPic(MSGraphicPic graphicPic) {
		this.graphicPic = graphicPic;
		// Registering here lets a picture set from outside report its load results to this action.
		graphicPic.addPicLoadListener(this);
	}
	public List<MSGraphic> getSourceGraphics() {
		return sourceGraphics;
	}
	public void setSourceGraphics(List<MSGraphic> sourceGraphics) {
		// Elements are copied into the action's own list, so later changes to the caller's list do
		// not affect it.
		this.sourceGraphics.clear();
		this.sourceGraphics.addAll(sourceGraphics);
	}
}
