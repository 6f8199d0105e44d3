/*
 * Rebuilds a delete action from a parsed JSON map by looking up each saved graphic id on the
 * parent page. Unlike the copy loader, it stores the page's own graphic objects rather than
 * clones. Those graphics must therefore still be held by the page's graphic manager when loading.
 * The remote loader delegates to the local one, and the streaming hook handles no fields.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.delete;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDelete;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionDeleteLoader extends MSActionLoader {

	public MSActionDeleteLoader(MSLoaderContext context) {
		super(context);
	}

	@Override
	protected MSAction createAction(MSPage pPage) {
		return new MSActionDelete(pPage);
	}

	@Override
	protected boolean dealWithChildJsonReader(JSONReader pJsonReader, String pJsonFieldName,
			MSAction pMsActionCurrent, MSPage pMsPageParent) {
		return false;
	}

	@Override
	public MSAction loadChildToAction(Map<String, Object> pMapInJson, MSPage pMsPageParent) {
		// Builds its own MSActionDelete directly rather than through createAction.
		MSActionDelete tMsActionDelete = new MSActionDelete(pMsPageParent);
		tMsActionDelete.setUserInfo(fetchUserInfoData(pMapInJson));

		ArrayList<MSGraphic> tListMsGraphicsDeleted = new ArrayList<>();
		if (pMapInJson.containsKey(MSActionDeleteKeys.KEY_GRAPHICDELETED)) {
			// Unchecked cast: the value must be a list of strings. A null value returns the action
			// without any deleted list set.
			List<String> tListString = (List<String>) pMapInJson.get(
					MSActionDeleteKeys.KEY_GRAPHICDELETED);
			if (tListString == null) {
				return tMsActionDelete;
			}

			// Ids are resolved in saved order, so the deleted list keeps that order minus the
			// missing entries.
			for (String tGraphicId : tListString) {
				MSGraphic tMsGraphic = pMsPageParent.getGraphicManager()
						.getGraphicById(tGraphicId);
				if (tMsGraphic == null) {
					//没有此元素！
					continue;
				}

				tListMsGraphicsDeleted.add(tMsGraphic);
			}

			// This runs even when every id was missing, leaving an empty deleted list.
			tMsActionDelete.setDeletedGraphics(tListMsGraphicsDeleted);
		}

		return tMsActionDelete;
	}

	@Override
	public MSAction loadChildToAction4Remote(Map<String, Object> pMapInJson,
			MSPage pMsPageParent) {
		return loadChildToAction(pMapInJson, pMsPageParent);
	}
}
