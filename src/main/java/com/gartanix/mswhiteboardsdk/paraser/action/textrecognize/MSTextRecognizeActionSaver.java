/*
 * Writes a text recognition action's graphic id into the caller's map, and the remote variant
 * writes the same.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.textrecognize;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRecognizeText;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSTextRecognizeActionSaver extends MSActionSaver {
    public MSTextRecognizeActionSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction msAction) {
        // Other action types pass through, with the map returned as given.
        if(!(msAction instanceof MSActionRecognizeText)){
            return map;
        }

        MSActionRecognizeText actionReText = (MSActionRecognizeText)msAction;
        // Assumes the action holds a text graphic, because its id is read with no null check.
        map.put(MSTextRecognizeActionKeys.KEY_GRAPHICID, actionReText.getMsGraphicText().getId());
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction msAction) {
        return saveChildToString(map, msAction);
    }
}
