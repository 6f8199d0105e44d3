/*
 * Loader registered for compatibility actions that builds nothing from JSON. createAction and both
 * map-based loaders return null, and the streaming hook dealWithChildJsonReader returns false for
 * every field name. The remote path returns the same null result as the local one. Any attempt to
 * read a compatibility action through this class therefore yields no action object.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.compatibility;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionCompatibilityLoader extends MSActionLoader {

	public MSActionCompatibilityLoader(MSLoaderContext context) {
		super(context);
	}

	@Override
	protected MSAction createAction(MSPage pPage) {
		return null;
	}

	@Override
	protected boolean dealWithChildJsonReader(JSONReader pJsonReader, String pJsonFieldName,
			MSAction pMsActionCurrent, MSPage pMsPageParent) {
		return false;
	}


	@Override
	public MSAction loadChildToAction(Map<String, Object> pMapInJson, MSPage pMsPageParent) {
		return null;
	}

	@Override
	public MSAction loadChildToAction4Remote(Map<String, Object> pMapInJson, MSPage pMsPageParent) {
		return null;
	}
}
