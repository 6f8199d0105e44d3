/*
 * Writes a picture-drawing action into a JSON map as just its picture graphic's id, under the key
 * the loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.pic;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawPicSaver extends MSActionSaver {

    public MSActionDrawPicSaver(MSSaverContext ctx) {
        super(ctx);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jo, MSAction action) {
        // Actions of any other type pass through, and the map is returned without an id.
        if (!(action instanceof MSActionDrawPic)) {
            return jo;
        }
        MSActionDrawPic actionPic = (MSActionDrawPic) action;
        // Only the id is stored, so the picture graphic must be saved separately for the loader's
        // lookup to succeed.
        jo.put(MSActionDrawPicKeys.KEY_GRAPHICID, actionPic.getGraphicPic().getId());
        return jo;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> jo, MSAction action) {
        return saveChildToString(jo, action);
    }
}
