/*
 * Writes a triangle draw action into a save map as the id of its graphic, the one value the
 * triangle loader reads back. Remote saving writes the same entry.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.equilateraltriangle;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

/**
 *         绘制正三角形动作saver的默认实现类
 */

public class MSActionDrawEquilateralTriangleSaver extends MSActionSaver {
    public MSActionDrawEquilateralTriangleSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> saveData, MSAction action) {
        // Actions of any other type pass through, and the map comes back unchanged.
        if (!(action instanceof MSActionDrawEquilateralTriangle)) {
            return saveData;
        }

        MSActionDrawEquilateralTriangle actionTriangle = (MSActionDrawEquilateralTriangle) action;

        // The action must already hold a graphic, since its id is read directly; it goes under the
        // key the loader looks up.
        saveData.put(MSActionDrawEquilateralTriangleKeys.KEY_GRAPHICID,
                actionTriangle.getGraphic().getId());

        return saveData;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> saveData,
            MSAction action) {
        return saveChildToString(saveData, action);
    }
}
