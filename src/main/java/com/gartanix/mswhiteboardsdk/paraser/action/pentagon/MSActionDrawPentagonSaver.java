/*
 * Writes a pentagon-drawing action into a JSON map as just its graphic's id, under the key the
 * loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.pentagon;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawPentagon;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawPentagonSaver extends MSActionSaver {

    public MSActionDrawPentagonSaver(MSSaverContext ctx) {
        super(ctx);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jo, MSAction action) {
        // Actions of any other type pass through, and the map is returned without an id.
        if (!(action instanceof MSActionDrawPentagon)) {
            return jo;
        }
        MSActionDrawPentagon pentagonAction = (MSActionDrawPentagon) action;
        // Only the id is stored, so the graphic itself must be saved separately for the loader's
        // lookup to work.
        jo.put(MSActionDrawPentagonKeys.KEY_GRAPHICID, pentagonAction.getGraphic().getId());
        return jo;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> jo, MSAction action) {
        return saveChildToString(jo, action);
    }
}
