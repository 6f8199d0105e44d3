/*
 * Rebuilds a modify-graphic action from a saved map in a fixed order. User info comes first, then
 * the list of graphic ids resolved on the page's graphic manager, then the origin map and the
 * modified map, and last a refresh call on the action. Each of the three keyed entries is
 * optional, and streamed JSON keys are not handled.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.modifygraphic;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionModifyGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 修改动作的loader类
 *

 */

public class MSActionModifyGraphicLoader extends MSActionLoader {
    public MSActionModifyGraphicLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionModifyGraphic(page);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSAction action, MSPage page) {
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> data, MSPage page) {

        MSActionModifyGraphic action = new MSActionModifyGraphic(page);

        // fetchUserInfoData is inherited from the base loader, and user info is set whether or not
        // any other entry is present.
        action.setUserInfo(fetchUserInfoData(data));

        if (data.containsKey(MSActionModifyGraphicKeys.KEY_GRAPHICMODIFYED)) {
            ArrayList<MSGraphic> modifiedGraphics = new ArrayList<>();
            // The raw cast expects an ArrayList of id strings, which is the form the saver writes.
            ArrayList<String> modifiedGids = (ArrayList)
                    data.get(MSActionModifyGraphicKeys.KEY_GRAPHICMODIFYED);
            for (String gid : modifiedGids) {
                MSGraphic modifiedGraphic = page.getGraphicManager().getGraphicById(gid);
                if (modifiedGraphic == null) {
                    // With saved ids a, b and c, and b no longer on the page, the action gets [a,
                    // c] in that order.
                    continue;//如果获取不到跳过
                }
                modifiedGraphics.add(modifiedGraphic);
            }

            action.setModifiedGraphics(modifiedGraphics);
        }

        if (data.containsKey(MSActionModifyGraphicKeys.KEY_ORIGINMODIFYMAP)) {
            Map originMap = (Map)
                    data.get(MSActionModifyGraphicKeys.KEY_ORIGINMODIFYMAP);
            // A key saved with a null value leaves the setter uncalled.
            if (originMap != null) {
                action.setOriginMap(originMap);
            }
        }

        if (data.containsKey(MSActionModifyGraphicKeys.KEY_MODIFYEDMAP)) {
            Map modifyedMap = (Map)
                    data.get(MSActionModifyGraphicKeys.KEY_MODIFYEDMAP);
            if (modifyedMap != null) {
                action.setToModifiedMap(modifyedMap);
            }
        }

        // Runs only after every setter above, so it sees the complete loaded state.
        action.refreshAfterLoadData();

        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> data, MSPage page) {
        return loadChildToAction(data, page);
    }
}
