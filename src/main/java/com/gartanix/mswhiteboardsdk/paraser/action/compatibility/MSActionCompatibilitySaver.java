/*
 * Saver for compatibility actions that writes no fields of its own. When the action is an
 * MSActionCompatibility, it hands back the caller's map exactly as it came in. For any other
 * action type it returns null. The remote save delegates to the same method, so both paths give
 * identical output.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.compatibility;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionCompatibility;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionCompatibilitySaver extends MSActionSaver {

	public MSActionCompatibilitySaver(MSSaverContext context) {
		super(context);
	}

	@Override
	public Map<String, Object> saveChildToString(Map<String, Object> pMapInJson,
			MSAction pMsActionCurrent) {

		if (!(pMsActionCurrent instanceof MSActionCompatibility)) {
			return null;
		}
		return pMapInJson;
	}

	@Override
	public Map<String, Object> saveChildToString4Remote(Map<String, Object> pMapInJson,
			MSAction pMsActionCurrent) {
		return saveChildToString(pMapInJson, pMsActionCurrent);
	}
}
