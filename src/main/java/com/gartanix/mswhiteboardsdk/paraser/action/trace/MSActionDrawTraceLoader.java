/*
 * Rebuilds a trace draw action from a streaming JSON reader or from a parsed map, attaching the
 * trace graphic found by id on the page. The map path keeps the action even when no graphic
 * matches.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.trace;

import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawTrace;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawTraceLoader extends MSActionLoader  {
    public MSActionDrawTraceLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage msPage) {
        return new MSActionDrawTrace(msPage);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String s, MSAction msAction, MSPage msPage) {
        // Only the graphic id key is consumed. Its value is read as a string and true is returned
        // even when no graphic matches, so that key counts as handled, while any other key returns
        // false.
        if(s.equals(MSActionDrawTraceKeys.KEY_GRAPHICID)){

            String graphicId = jsonReader.readString();
            MSGraphic graph = msPage.getGraphicManager().getGraphicById(graphicId);
            if(graph == null){
                return true;
            }
            // The graphic found must be a trace, or the cast throws ClassCastException.
            MSGraphicTrace graphTrace = (MSGraphicTrace)graph;
            ((MSActionDrawTrace) msAction).setGraphic(graphTrace);
            return true;
        }
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> map, MSPage msPage) {
        // Builds the action directly rather than through createAction, and both give a new
        // MSActionDrawTrace for the page.
        MSActionDrawTrace action = new MSActionDrawTrace(msPage);
        String graphicId = (String)map.get(MSActionDrawTraceKeys.KEY_GRAPHICID);
        MSGraphic graphic = msPage.getGraphicManager().getGraphicById(graphicId);
        if(graphic != null){
            action.setGraphic((MSGraphicTrace) graphic);
        }
        else{
            // A missing graphic is only logged at info level, and the action is still returned
            // without one.
            Log.i("MSActionDrawTraceLoader", "loadChildToAction 获取graphic为空啊");
        }

        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> map, MSPage msPage) {
        return loadChildToAction(map, msPage);
    }
}
