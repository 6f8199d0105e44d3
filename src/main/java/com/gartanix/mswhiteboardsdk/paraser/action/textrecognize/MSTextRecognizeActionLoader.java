/*
 * Rebuilds a text recognition action from a parsed map by resolving its graphic id on the page and
 * requiring that graphic to be text. The remote entry point delegates to the local one, and the
 * streaming reader hook takes no keys.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.textrecognize;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRecognizeText;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSTextRecognizeActionLoader extends MSActionLoader {
    public MSTextRecognizeActionLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage msPage) {
        return new MSActionRecognizeText(msPage);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String s, MSAction msAction, MSPage msPage) {
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> map, MSPage msPage) {
        MSActionRecognizeText actionReText = (MSActionRecognizeText)createAction(msPage);

        String graphicId = (String)map.get(MSTextRecognizeActionKeys.KEY_GRAPHICID);
        MSGraphic graphic = msPage.getGraphicManager().getGraphicById(graphicId);
        // Null comes back both when the id is unknown and when it names a non-text graphic, so
        // callers see one failure value for either case.
        if(graphic == null){
            return null;
        }

        if(graphic instanceof MSGraphicText){
            actionReText.setMsGraphicText( (MSGraphicText)graphic);
        }
        else {
            return null;
        }

        return actionReText;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> map, MSPage msPage) {
        return loadChildToAction(map, msPage);
    }
}
