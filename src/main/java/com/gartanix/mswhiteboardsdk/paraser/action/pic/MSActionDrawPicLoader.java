/*
 * Rebuilds a picture-drawing action from a parsed JSON map by resolving its graphic id on the
 * page. The remote path reuses the same logic.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.pic;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawPicLoader extends MSActionLoader {
    public MSActionDrawPicLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    /**
     * Builds the same action type that loadChildToAction constructs directly.
     */
    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionDrawPic(page);
    }

    /**
     * Returns false for every tag, so this loader claims nothing from the streaming reader itself.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String tag, MSAction action, MSPage page) {
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> jo, MSPage page) {
        // Constructs the action directly rather than through createAction, so overriding
        // createAction does not change this path.
        MSActionDrawPic action = new MSActionDrawPic(page);
        String gid = (String) jo.get(MSActionDrawPicKeys.KEY_GRAPHICID);
        MSGraphic graphic = page.getGraphicManager().getGraphicById(gid);
        // An id not registered on the page yields null instead of an action.
        if (graphic == null) {
            return null;
        }
        // The cast assumes the id names a picture graphic; any other graphic type throws
        // ClassCastException.
        action.setGraphicPic((MSGraphicPic) graphic);
        return action;
    }

    /**
     * Delegates, so local and remote maps share one format.
     */
    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> jo, MSPage page) {
        return loadChildToAction(jo, page);
    }
}
