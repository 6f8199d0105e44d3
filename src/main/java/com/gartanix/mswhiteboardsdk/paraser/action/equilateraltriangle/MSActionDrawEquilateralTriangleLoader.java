/*
 * Rebuilds a triangle draw action from a saved map by looking up the recorded graphic id on the
 * page's graphic manager and attaching that graphic. Only the map path does any work. Streamed
 * JSON keys are not handled here, and remote data takes the same path as local data.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.equilateraltriangle;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

/**
 *         绘制正三角形动作loader的默认实现类
 */

public class MSActionDrawEquilateralTriangleLoader extends MSActionLoader {
    public MSActionDrawEquilateralTriangleLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionDrawEquilateralTriangle(page);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSAction action, MSPage page) {
        // Returning false declines every streamed key, so this loader consumes none.
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> data, MSPage page) {

        MSActionDrawEquilateralTriangle action = new MSActionDrawEquilateralTriangle(page);
        String gid = (String) data.get(MSActionDrawEquilateralTriangleKeys.KEY_GRAPHICID);
        MSGraphic graphic = page.getGraphicManager().getGraphicById(gid);
        // If the page does not know the id, no action is returned at all, rather than an action
        // without a graphic.
        if (graphic == null) {
            return null;
        }
        // The cast assumes the id names a triangle graphic; any other graphic type throws
        // ClassCastException here.
        action.setGraphic((MSGraphicTriangle) graphic);

        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> data, MSPage page) {
        return loadChildToAction(data, page);
    }
}
