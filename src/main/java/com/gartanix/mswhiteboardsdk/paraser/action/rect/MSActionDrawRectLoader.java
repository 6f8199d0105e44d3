/*
 * Rebuilds a rectangle-drawing action from a parsed JSON map. It reads the graphic id and fetches
 * that graphic from the page's graphic manager. The remote path reuses the same logic.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.rect;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawRect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawRectLoader extends MSActionLoader {
    public MSActionDrawRectLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionDrawRect(page);
    }

    /**
     * Returns false for every tag, so this loader claims nothing from the streaming reader itself.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String tag, MSAction action, MSPage page) {
        return false;
    }

    /**
     * The referenced graphic must already be registered on the page when this runs, since only its
     * id is in the map.
     */
    @Override
    public MSAction loadChildToAction(Map<String, Object> jo, MSPage page) {
        //构建画矩形action
        MSActionDrawRect action = (MSActionDrawRect) createAction(page);
        //设置绘制的矩形
        String gid = (String) jo.get(MSActionDrawRectKeys.KEY_GRAPHICID);
        MSGraphic graphic = page.getGraphicManager().getGraphicById(gid);
        // An unknown id yields null instead of an action, so callers must check for null.
        if (graphic == null) {
            return null;
        }
        // Rectangles are typed as quadrilaterals here; a graphic of any other type throws
        // ClassCastException.
        action.setGraphic((MSGraphicQuadrilateral) graphic);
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
