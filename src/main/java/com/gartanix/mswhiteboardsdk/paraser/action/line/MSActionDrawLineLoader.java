/*
 * Rebuilds a line draw action in one of two ways, both of which resolve the graphic id on the
 * page's graphic manager. One way reads streamed JSON one key at a time and fills an action made
 * by createAction. The other reads a saved map and builds its own action. Remote data shares the
 * map path.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.line;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawLine;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

/**
 * 直线相关的动作的loader的类
 *
 */

public class MSActionDrawLineLoader extends MSActionLoader {

    public MSActionDrawLineLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionDrawLine(page);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSAction action, MSPage page) {
        // Only the graphic id key is consumed; any other key returns false.
        if (key.equals(MSActionDrawLineKeys.KEY_GRAPHICID)) {
            String gid = jsonReader.readString();
            MSGraphic graphic = page.getGraphicManager().getGraphicById(gid);
            if (graphic == null) {
                // The key still counts as consumed when no graphic matches, and the action is left
                // without a graphic.
                return true;
            }
            // The casts assume the id names a line graphic and that the action came from
            // createAction.
            MSGraphicLine msGraphicLine = (MSGraphicLine) graphic;
            MSActionDrawLine drawLine = (MSActionDrawLine) action;
            drawLine.setGraphic(msGraphicLine);
            return true;
        }
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> data, MSPage page) {

        MSActionDrawLine action = new MSActionDrawLine(page);
        String gid = (String) data.get(MSActionDrawLineKeys.KEY_GRAPHICID);
        MSGraphic graphic = page.getGraphicManager().getGraphicById(gid);
        if (graphic == null) {
            // Unlike the streaming path, an unknown id here yields no action at all.
            return null;
        }
        action.setGraphic((MSGraphicLine) graphic);

        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> data, MSPage page) {
        return loadChildToAction(data, page);
    }
}
