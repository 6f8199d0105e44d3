/*
 * Saves a line draw action as the id of its graphic, under the key that both line loader paths
 * read. Remote saving writes the same entry.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.line;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawLine;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

/**
 * 直线具体动作的saver的类
 */

public class MSActionDrawLineSaver extends MSActionSaver {
    public MSActionDrawLineSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> saveData, MSAction action) {
        // Any other action type returns the map untouched.
        if (!(action instanceof MSActionDrawLine)) {
            return saveData;
        }

        MSActionDrawLine msActionDrawLine = (MSActionDrawLine) action;

        // The action must already hold a graphic for its id to be read.
        saveData.put(MSActionDrawLineKeys.KEY_GRAPHICID,
                msActionDrawLine.getGraphic().getId());

        return saveData;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> saveData,
            MSAction action) {
        return saveChildToString(saveData, action);
    }
}
