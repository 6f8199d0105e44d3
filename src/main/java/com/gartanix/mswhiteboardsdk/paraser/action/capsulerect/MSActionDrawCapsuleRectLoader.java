/*
 * Rebuilds a capsule-rect draw action from a parsed JSON map by resolving its gid against the
 * page's graphic manager and binding the capsule-rect graphic it finds. The streaming hook handles
 * no keys, and the remote variant delegates to the map path.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.capsulerect;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

	public class MSActionDrawCapsuleRectLoader extends MSActionLoader
	{
	public MSActionDrawCapsuleRectLoader(MSLoaderContext in_loaderContext)
	{
		super(in_loaderContext);
	}

@Override
protected MSAction createAction(MSPage in_page)
	{
		return new MSActionDrawCapsuleRect(in_page);
	}

/**
 * Consumes no keys, not even gid, so on the streaming path this action never gets its graphic
 * bound here.
 */
@Override
protected boolean dealWithChildJsonReader(JSONReader in_reader, String in_key,
                                          MSAction in_outAction,
                                          MSPage in_page)
		{
		return false;
		}

@Override
public MSAction loadChildToAction(Map<String, Object> in_jsonContent, MSPage in_page)
	{
	// createAction always returns an MSActionDrawCapsuleRect, so this cast holds.
	MSActionDrawCapsuleRect actionDrawCapsuleRect = (MSActionDrawCapsuleRect)createAction(in_page);
	String gid = (String)in_jsonContent.get(MSActionDrawCapsuleRectKeys.KEY_GRAPHICID);
	MSGraphic graphic = in_page.getGraphicManager().getGraphicById(gid);
	// A graphic that is no longer on the page drops the whole action, and null is returned.
	if (graphic == null)
	{
		return null;
	}
	// Throws ClassCastException if the id belongs to a graphic of a different kind.
	actionDrawCapsuleRect.setGraphic((MSGraphicCapsuleRect)graphic);
	return actionDrawCapsuleRect;
	}

	/**
	 * 处理remote
	 */
	@Override
	public MSAction loadChildToAction4Remote(Map<String, Object> in_jsonContent, MSPage in_page)
	{
		// Remote maps use the same gid key, so no separate handling is needed.
		return loadChildToAction(in_jsonContent, in_page);
	}
}
