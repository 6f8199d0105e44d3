/*
 * Flattens a modify-graphic action into a save map. It writes the ids of the modified graphics as
 * a list, plus the origin map and the modified map as returned by the action. These are the three
 * entries the modify loader reads back, and remote saving writes the same entries.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.modifygraphic;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionModifyGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 修改图形的具体动作保存类
 *

 */

public class MSActionModifyGraphicSaver extends MSActionSaver {
    public MSActionModifyGraphicSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> saveData, MSAction action) {
        if (!(action instanceof MSActionModifyGraphic)) {
            // Unlike the shape savers, a non-matching action returns null instead of the incoming
            // map.
            return null;
        }
        MSActionModifyGraphic msActionModifyGraphic = (MSActionModifyGraphic) action;
        List<MSGraphic> modifyGraphics = msActionModifyGraphic.getModifiedGraphics();
        ArrayList<String> gids = new ArrayList<>();
        // The modified-graphics list must be non-null. Ids keep the list's order, and an empty
        // list saves an empty id list.
        for (MSGraphic msg : modifyGraphics) {
            String gid = msg.getId();
            gids.add(gid);
        }

        saveData.put(MSActionModifyGraphicKeys.KEY_GRAPHICMODIFYED, gids);

        // If either map is null, the loader's null checks skip it when reading back.
        saveData.put(MSActionModifyGraphicKeys.KEY_ORIGINMODIFYMAP,
                msActionModifyGraphic.getOriginMap());

        saveData.put(MSActionModifyGraphicKeys.KEY_MODIFYEDMAP,
                msActionModifyGraphic.getToModifiedMap());

        return saveData;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> saveData,
            MSAction action) {
        return saveChildToString(saveData, action);
    }
}
