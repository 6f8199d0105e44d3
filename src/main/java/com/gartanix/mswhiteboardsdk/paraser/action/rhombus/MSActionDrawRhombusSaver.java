/*
 * Writes a rhombus draw action's graphic id into the caller's map under the key the rhombus loader
 * reads back. The remote variant writes the same data.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.rhombus;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawRhombus;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawRhombusSaver extends MSActionSaver {

    public MSActionDrawRhombusSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction msAction) {
        // A different action type leaves the map untouched and still returns it.
        if(!(msAction instanceof MSActionDrawRhombus)){
            return map;
        }

        MSActionDrawRhombus drawQuarilaterAction = (MSActionDrawRhombus)msAction;
        MSGraphic graphic = drawQuarilaterAction.getGraphic();
        // The action must already hold a graphic, since its id is read without a null check.
        map.put(MSActionDrawRhombusKeys.KEY_GRAPHICID, graphic.getId());
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction msAction) {
        return saveChildToString(map, msAction);
    }
}
