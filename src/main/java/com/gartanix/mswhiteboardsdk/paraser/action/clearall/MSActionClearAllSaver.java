/*
 * Writes a clear-all action into its JSON map as the ids of the graphics it cleared plus the
 * integer code of its clear type. The local loader reads back only the ids, while the remote
 * loader reads both. The remote form writes the same content.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.clearall;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionClearAll;
import com.gartanix.mswbframework.action.MSClearAllEnum;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionClearAllSaver extends MSActionSaver {
    public MSActionClearAllSaver(MSSaverContext in_saverContext) {
        super(in_saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> in_jsonContent, MSAction in_action) {
        // Non-clear-all actions pass through unchanged.
        if (!(in_action instanceof MSActionClearAll)) {
            return in_jsonContent;
        }
        // Every entry must be non-null, since getId is called on each one.
        List<MSGraphic> graphics = ((MSActionClearAll) in_action).getClearGraphics();
        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < graphics.size(); i++) {
            array.add(graphics.get(i).getId());
        }
        // For example, cleared graphics g1 and g2 with ids "x" and "y" are stored as g_del =
        // ["x","y"], in list order. An empty list is written as an empty array.
        in_jsonContent.put(MSActionClearAllKeys.KEY_GRAPHICDELETED, array);
        // The clear type must be set, because getCode is called on it unconditionally.
        MSClearAllEnum enumType =((MSActionClearAll) in_action).getActionClearAllType();
        in_jsonContent.put(MSActionClearAllKeys.KEY_CLEARTYPE,enumType.getCode());
        // The same map passed in is returned, now holding both keys.
        return in_jsonContent;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> in_jsonContent,
                                                        MSAction in_action) {
        return saveChildToString(in_jsonContent, in_action);
    }
}
