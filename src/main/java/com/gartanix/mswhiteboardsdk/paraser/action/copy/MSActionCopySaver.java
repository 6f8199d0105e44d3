/*
 * Serialises a copy action into the caller's JSON map. It writes the copied graphics' ids in list
 * order, the two offset ratios, and the drawing-board size. That size is read from
 * GlobalDataManager's remote origin drawer values, not taken from the action. The same size is
 * also stored back on the action, so saving changes the action's state. The remote save uses the
 * identical path.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.copy;

import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionCopySaver extends MSActionSaver {

	public MSActionCopySaver(MSSaverContext context) {
		super(context);
	}

	@Override
	public Map<String, Object> saveChildToString(Map<String, Object> pMapInJson,
			MSAction pMsActionCurrent) {
		// A non-copy action returns null and leaves the map untouched.
		if (!(pMsActionCurrent instanceof MSActionCopy)) {
			return null;
		}

		MSActionCopy tMsActionCopy = (MSActionCopy) pMsActionCurrent;

		List<String> tListCopiedGraphicsId = new ArrayList<>();

		List<MSGraphic> tListCopiedGraphics = tMsActionCopy.getCopiedGraphics();
		// getCopiedGraphics must not return null, or this loop throws.
		for (MSGraphic tMsGraphic : tListCopiedGraphics) {
			tListCopiedGraphicsId.add(tMsGraphic.getId());
		}

		//源画板尺寸
		int tCurrentCanvasWidth= GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
		int tCurrentCanvasHeight= GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
		Size tSizeOriginDrawer= new Size(tCurrentCanvasWidth,tCurrentCanvasHeight);

		// The action's previous origin size, for example one restored by the loader, is
		// overwritten with the current global size.
		tMsActionCopy.setOriginDrawerSize(tSizeOriginDrawer);


		pMapInJson.put(MSActionCopyKeys.KEY_ORIGINDRAWER_SIZE_W, tSizeOriginDrawer.getWidth());
		pMapInJson.put(MSActionCopyKeys.KEY_ORIGINDRAWER_SIZE_H, tSizeOriginDrawer.getHeight());

		// The ratios are written as float values.
		pMapInJson.put(MSActionCopyKeys.KEY_OFFSET_RATIO_X, tMsActionCopy.getOffsetRatioX());
		pMapInJson.put(MSActionCopyKeys.KEY_OFFSET_RATIO_Y, tMsActionCopy.getOffsetRatioY());

		pMapInJson.put(MSActionCopyKeys.KEY_COPYEDGRAPHICS, tListCopiedGraphicsId);

		return pMapInJson;
	}

	@Override
	public Map<String, Object> saveChildToString4Remote(Map<String, Object> pMapInJson,
			MSAction pMsActionCurrent) {
		return saveChildToString(pMapInJson, pMsActionCurrent);
	}
}
