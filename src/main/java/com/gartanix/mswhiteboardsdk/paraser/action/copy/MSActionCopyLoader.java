/*
 * Rebuilds a copy action from a parsed JSON map. Each copied graphic is recreated by cloning its
 * source graphic from the parent page and giving the clone its saved id. The source drawing-board
 * size and the offset ratios are restored only when their keys are present. The remote loader
 * delegates to the local one, and the streaming hook handles no fields.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.copy;

import android.util.Size;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionCopyLoader extends MSActionLoader {

	public MSActionCopyLoader(MSLoaderContext context) {
		super(context);
	}

	@Override
	protected MSAction createAction(MSPage pPage) {
		return new MSActionCopy(pPage);
	}

	@Override
	protected boolean dealWithChildJsonReader(JSONReader pJsonReader, String pJsonFieldName,
			MSAction pMsActionCurrent, MSPage pMsPageParent) {
		return false;
	}

	@Override
	public MSAction loadChildToAction(Map<String, Object> pMapInJson, MSPage pMsPageParent) {

		// Builds its own MSActionCopy directly instead of going through createAction.
		MSActionCopy tActionCopy = new MSActionCopy(pMsPageParent);
		tActionCopy.setUserInfo(fetchUserInfoData(pMapInJson));

		ArrayList<MSGraphic> tListCopied = new ArrayList<>();

		//加载源画板尺寸
		if (pMapInJson.containsKey(MSActionCopyKeys.KEY_ORIGINDRAWER_SIZE_W) && pMapInJson
				.containsKey(MSActionCopyKeys.KEY_ORIGINDRAWER_SIZE_H)) {
			// The size is set only when both width and height keys exist; -1 is passed as the
			// fallback value for each read.
			int tndrawerWidth = Utils
					.getValue(pMapInJson, MSActionCopyKeys.KEY_ORIGINDRAWER_SIZE_W, Integer.class,
							-1);
			int tndrawerHeight = Utils
					.getValue(pMapInJson, MSActionCopyKeys.KEY_ORIGINDRAWER_SIZE_H, Integer.class,
							-1);

			tActionCopy.setOriginDrawerSize(new Size(tndrawerWidth, tndrawerHeight));
		}

		//加载X方向偏移比例
		if (pMapInJson.containsKey(MSActionCopyKeys.KEY_OFFSET_RATIO_X)) {
			// The ratio arrives as a Double and is narrowed to float; when the key is absent, the
			// action keeps whatever ratio it had.
			Double tOffsetX = Utils.getValue(pMapInJson, MSActionCopyKeys.KEY_OFFSET_RATIO_X, Double.class, -1.0);
			tActionCopy.setOffsetRatioX((float)(tOffsetX.doubleValue()));
		}

		//加载Y方向偏移比例
		if (pMapInJson.containsKey(MSActionCopyKeys.KEY_OFFSET_RATIO_Y)) {
			Double tOffsetY = Utils
					.getValue(pMapInJson, MSActionCopyKeys.KEY_OFFSET_RATIO_Y, Double.class, -1.0);
			tActionCopy.setOffsetRatioY((float)(tOffsetY.doubleValue()));
		}

		if (pMapInJson.containsKey(MSActionCopyKeys.KEY_COPYEDGRAPHICS)) {
			// Unchecked cast: the value must be a list of strings. A null value returns early, so
			// the copy list is never set.
			List<String> tListCopiedId = (List<String>) pMapInJson.get(
					MSActionCopyKeys.KEY_COPYEDGRAPHICS);
			if (tListCopiedId == null) {
				return tActionCopy;
			}
			for (String tId : tListCopiedId) {
				//去掉复制后缀，得到源元素的id
				String tSourceId = Utils.getSubStringBeforeC(tId);
				// An id with no usable part before the suffix cannot be matched to a source
				// graphic, so it is skipped.
				if (tSourceId == null || tSourceId.isEmpty()) {
					continue;
				}
				// The source must already be on the parent page when this runs. Ids whose source
				// is missing, or whose clone returns null, are silently dropped.
				MSGraphic tMsGraphicSource = pMsPageParent.getGraphicManager().getGraphicById(tSourceId);
				if (tMsGraphicSource == null) {
					continue;
				}
				MSGraphic tMsGraphicCopied = tMsGraphicSource.clone();
				if (tMsGraphicCopied == null) {
					continue;
				}
				// The clone takes the saved copy id rather than the source id. This keeps the copy
				// distinct from its source on the page.
				tMsGraphicCopied.setId(tId);
				tListCopied.add(tMsGraphicCopied);
			}

			// If no id resolves, an empty list is still set here, unlike the early return for a
			// null value.
			tActionCopy.justSetCopyList(tListCopied);
		}

		return tActionCopy;
	}

	@Override
	public MSAction loadChildToAction4Remote(Map<String, Object> pMapInJson,
			MSPage pMsPageParent) {
		return loadChildToAction(pMapInJson, pMsPageParent);
	}
}
