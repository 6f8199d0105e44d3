/*
 * Stores a hexagon draw action as its graphic id in the save map, under the key the hexagon loader
 * reads. Local and remote saving write the same entry.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.hexagon;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawEquilateralHexagon;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawEquilateralHexagonSaver extends MSActionSaver {
    public MSActionDrawEquilateralHexagonSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> saveData, MSAction action) {
        // Other action types leave the map as it was.
        if (!(action instanceof MSActionDrawEquilateralHexagon)) {
            return saveData;
        }

        MSActionDrawEquilateralHexagon actionHexagon = (MSActionDrawEquilateralHexagon) action;

        // The action must hold a graphic, since its id is read directly.
        saveData.put(MSActionDrawEquilateralHexagonKeys.KEY_GRAPHICID,
                actionHexagon.getGraphic().getId());

        return saveData;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> saveData,
            MSAction action) {
        return saveChildToString(saveData, action);
    }
}
