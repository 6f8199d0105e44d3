/*
 * Writes a parallelogram-drawing action into a JSON map as just the id of its graphic, under the
 * same key the loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.parallelogram;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawParallelogram;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawParallelogramSaver extends MSActionSaver {

    public MSActionDrawParallelogramSaver(MSSaverContext ctx) {
        super(ctx);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jo, MSAction action) {
        // Actions of any other type pass through, and the map is returned without an id.
        if (!(action instanceof MSActionDrawParallelogram)) {
            return jo;
        }
        MSActionDrawParallelogram parallelogramAction = (MSActionDrawParallelogram) action;
        // Only the id is stored, so the graphic itself must be saved and registered separately for
        // the loader's lookup to succeed.
        jo.put(MSActionDrawParallelogramKeys.KEY_GRAPHICID, parallelogramAction.getGraphic().getId());
        return jo;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> jo, MSAction action) {
        return saveChildToString(jo, action);
    }
}
