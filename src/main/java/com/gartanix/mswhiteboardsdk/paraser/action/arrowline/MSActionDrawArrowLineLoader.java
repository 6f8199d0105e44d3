/*
 * Rebuilds an arrow-line draw action from saved JSON by looking up its stored graphic id in the
 * page's graphic manager. There are two paths. The streaming path gets keys one at a time through
 * dealWithChildJsonReader, and the map path reads the id from an already parsed map. Both cast the
 * graphic they find to an arrow line and bind it to the action. The remote variant reuses the map
 * path unchanged.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.arrowline;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawArrowLineLoader extends MSActionLoader
{
    public MSActionDrawArrowLineLoader(MSLoaderContext in_loaderContext)
    {
        super(in_loaderContext);
    }

    @Override
    protected MSAction createAction(MSPage in_page)
    {
        return new MSActionDrawArrowLine(in_page);
    }

    /**
     * Handles only the gid key: returns true once that key's string value has been read, and false
     * for any other key without reading from the reader.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader in_reader, String in_key, MSAction in_outAction,
            MSPage in_page)
    {
        // 【计算属性】绑定的图形
        if (in_key.equals(MSActionDrawArrowLineKeys.KEY_GRAPHICID))
        {
            // The value must be read before any early return, so the reader moves past this key's
            // value even when the graphic cannot be found.
            String graphicID = in_reader.readString();
            MSGraphic graphic = in_page.getGraphicManager().getGraphicById(graphicID);
            // A missing graphic still returns true, so the key counts as handled and the action is
            // kept with no graphic bound.
            if (graphic == null)
            {
                // 图形被删除了，所以找不到
                return true;
            }
            // If the id resolves to a graphic of another kind, this cast throws
            // ClassCastException.
            MSGraphicArrowLine graphicLine = (MSGraphicArrowLine) graphic;

            ((MSActionDrawArrowLine) in_outAction).setGraphic(graphicLine);

            return true;
        }

        // Any other key was left unread and is reported as not handled here.
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> in_jsonContent, MSPage in_page)
    {
        MSActionDrawArrowLine actionDrawArrowLine = new MSActionDrawArrowLine(in_page);
        String gid = (String)in_jsonContent.get(MSActionDrawArrowLineKeys.KEY_GRAPHICID);
        MSGraphic graphic = in_page.getGraphicManager().getGraphicById(gid);
        // Unlike the streaming path, a missing graphic here returns null, so no action at all is
        // produced for this entry.
        if (graphic == null)
        {
            return null;
        }
        actionDrawArrowLine.setGraphic((MSGraphicArrowLine)graphic);
        return actionDrawArrowLine;
    }

    /**
     * 处理remote
     */
    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> in_jsonContent, MSPage in_page)
    {
        // Remote content has the same shape as local content, so the map path is reused as is.
        return loadChildToAction(in_jsonContent, in_page);
    }
}
