/*
 * Writes a rectangle-drawing action into a JSON map as just its graphic's id, under the key the
 * loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.rect;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawRect;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawRectSaver extends MSActionSaver {

    public MSActionDrawRectSaver(MSSaverContext ctx) {
        super(ctx);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jo, MSAction action) {
        // Actions of any other type pass through, and the map is returned without an id.
        if (!(action instanceof MSActionDrawRect)) {
            return jo;
        }
        MSActionDrawRect rectAction = (MSActionDrawRect) action;
        // Only the id is stored, so the graphic must be saved separately for the loader's lookup
        // to succeed.
        jo.put(MSActionDrawRectKeys.KEY_GRAPHICID, rectAction.getGraphic().getId());
        return jo;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> jo, MSAction action) {
        return saveChildToString(jo, action);
    }
}
