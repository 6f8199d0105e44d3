/*
 * Rebuilds a rhombus draw action from a parsed key-value map by looking up its graphic id on the
 * page. The remote entry point takes the same path as the local one, and the streaming reader hook
 * handles no keys itself.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.rhombus;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawRhombus;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawRhombusLoader extends MSActionLoader {

    public MSActionDrawRhombusLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage msPage) {
        return new MSActionDrawRhombus(msPage);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String s, MSAction msAction, MSPage msPage) {
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> map, MSPage msPage) {

        MSActionDrawRhombus actionDrawRhombus = (MSActionDrawRhombus)createAction(msPage);
        String graphicId = (String)map.get(MSActionDrawRhombusKeys.KEY_GRAPHICID);
        MSGraphic graphic = msPage.getGraphicManager().getGraphicById(graphicId);
        // An unknown id yields null rather than an action with no graphic.
        if(graphic == null){
            return null;
        }

        // Any graphic found under the id must be a quadrilateral, or the cast throws
        // ClassCastException.
        actionDrawRhombus.setGraphic((MSGraphicQuadrilateral)graphic);
        return actionDrawRhombus;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> map, MSPage msPage) {
        return loadChildToAction(map, msPage);
    }
}
