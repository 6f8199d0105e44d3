/*
 * Serialises a delete action by writing the ids of its deleted graphics, in list order, into the
 * caller's map. Any action that is not a delete returns null. The remote save produces the same
 * output through this same path.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.delete;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDelete;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionDeleteSaver extends MSActionSaver {

	public MSActionDeleteSaver(MSSaverContext context) {
		super(context);
	}

	@Override
	public Map<String, Object> saveChildToString(Map<String, Object> pMapInJson,
			MSAction pMsActionCurrent) {

		if (!(pMsActionCurrent instanceof MSActionDelete)) {
			return null;
		}

		MSActionDelete tMsActionAdd = (MSActionDelete) pMsActionCurrent;

		// getDeletedGraphics must not return null, or the loop below throws.
		List<MSGraphic> tListMsGraphic = tMsActionAdd.getDeletedGraphics();
		List<String> tListGraphicId = new ArrayList<>();
		for (MSGraphic tGraphic : tListMsGraphic) {
			String tId = tGraphic.getId();
			tListGraphicId.add(tId);
		}

		// This replaces any value already stored under the key in the caller's map.
		pMapInJson.put(MSActionDeleteKeys.KEY_GRAPHICDELETED, tListGraphicId);

		return pMapInJson;
	}

	@Override
	public Map<String, Object> saveChildToString4Remote(Map<String, Object> pMapInJson,
			MSAction pMsActionCurrent) {
		return saveChildToString(pMapInJson, pMsActionCurrent);
	}
}
