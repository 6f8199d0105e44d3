/*
 * Writes a trace draw action's graphic id into the caller's map, and the remote variant writes the
 * same.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.trace;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawTrace;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawTraceSaver extends MSActionSaver {
    public MSActionDrawTraceSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction msAction) {
        // Unlike the rhombus and text savers, a non-trace action makes this return null, not the
        // map.
        if(!(msAction instanceof MSActionDrawTrace)){
            return null;
        }
        MSActionDrawTrace action = (MSActionDrawTrace)msAction;
        // The action must hold a graphic, because its id is read without a null check.
        map.put(MSActionDrawTraceKeys.KEY_GRAPHICID, action.getGraphic().getId());
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction msAction) {
        return saveChildToString(map, msAction);
    }
}
