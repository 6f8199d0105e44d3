/*
 * Rebuilds a hexagon draw action from a saved map by resolving the stored graphic id against the
 * page's graphic manager. Only the map path does work. Streamed JSON keys are refused, and remote
 * data reuses the local path.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.hexagon;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawEquilateralHexagon;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawEquilateralHexagonLoader extends MSActionLoader {


    public MSActionDrawEquilateralHexagonLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionDrawEquilateralHexagon(page);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSAction action, MSPage page) {
        // Returning false claims no streamed key.
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> data, MSPage page) {
        // The cast relies on createAction returning a hexagon action.
        MSActionDrawEquilateralHexagon action = (MSActionDrawEquilateralHexagon) createAction(page);
        String gid = (String) data.get(MSActionDrawEquilateralHexagonKeys.KEY_GRAPHICID);
        MSGraphic graphic = page.getGraphicManager().getGraphicById(gid);
        // An id the page does not know drops the action entirely, and the caller receives null.
        if (graphic == null) {
            return null;
        }
        // Throws ClassCastException if the id names a graphic that is not a hexagon.
        action.setGraphic((MSGraphicHexagon) graphic);
        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> data, MSPage page) {
        return loadChildToAction(data, page);
    }
}
