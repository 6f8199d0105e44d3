/*
 * Rebuilds a circle draw action from a parsed JSON map. It reads gid, looks the graphic up on the
 * page and binds it as a circle. Because the streaming hook handles no keys, the map path is the
 * only place the graphic gets bound, and the remote variant simply reuses it.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.circle;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawCircleLoader extends MSActionLoader
{

    public MSActionDrawCircleLoader(MSLoaderContext in_loaderContext)
    {
        super(in_loaderContext);
    }

    @Override
    protected MSAction createAction(MSPage in_page)
    {
        return new MSActionDrawCircle(in_page);
    }

    /**
     * Reports every key as not handled, so gid is not read on the streaming path.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader in_reader, String in_key,
                                              MSAction in_outAction, MSPage in_page)
    {
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> in_jsonContent, MSPage in_page)
    {
        // Building the action through createAction keeps the concrete type in one place, which
        // makes the cast safe to rely on.
        MSActionDrawCircle drawCircle = (MSActionDrawCircle) createAction(in_page);
        String gid = (String) in_jsonContent.get(MSActionDrawCircleKeys.KEY_GRAPHICID);
        MSGraphic graphic = in_page.getGraphicManager().getGraphicById(gid);
        // If the graphic has been removed from the page, null is returned and no action is
        // rebuilt.
        if (graphic == null)
        {
            return null;
        }
        // Throws ClassCastException if the id names a non-circle graphic.
        drawCircle.setGraphic((MSGraphicCircle) graphic);
        return drawCircle;
    }

    /**
     * 处理remote
     */
    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> in_jsonContent, MSPage in_page)
    {
        // Remote content carries the same gid field, so it is handled by the local path.
        return loadChildToAction(in_jsonContent, in_page);
    }
}
