/*
 * Writes an MSActionRectErasure into a map under the two keys from MSActionRectErasureKeys, in a
 * local form and a remote form that MSActionRectErasureLoader reads back. The local form stores
 * only ids for both lists; the remote form embeds each created graphic as a full map so a receiver
 * can rebuild it, while deleted graphics stay ids. Any other action type gets the map back
 * unchanged.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.recterasure;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.polyline.MSGraphicPolylineSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.trace.MSGraphicTraceSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionRectErasureSaver extends MSActionSaver {

    public MSActionRectErasureSaver(MSSaverContext context) {
        super(context);
    }

    /**
     * Each list becomes an ArrayList of ids in the same order; an empty list is saved as an empty
     * array, not omitted.
     */
    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction action) {
        if (!(action instanceof MSActionRectErasure)) {
            return map;
        }
        MSActionRectErasure msActionRectErasure = (MSActionRectErasure) action;
        List<MSGraphic> createGraphics = msActionRectErasure.getCreateGraphics();
        ArrayList<String> createIds = new ArrayList<>();
        for (int i = 0; i < createGraphics.size(); i++) {
            createIds.add(createGraphics.get(i).getId());
        }
        map.put(MSActionRectErasureKeys.KEY_GRAPHICCREATED, createIds);

        List<MSGraphic> deleteGraphics = msActionRectErasure.getDeleteGraphics();
        ArrayList<String> deleteIds = new ArrayList<>();
        for (int i = 0; i < deleteGraphics.size(); i++) {
            deleteIds.add(deleteGraphics.get(i).getId());
        }
        map.put(MSActionRectErasureKeys.KEY_GRAPHICDELETED, deleteIds);
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction action) {


        if (!(action instanceof MSActionRectErasure)) {
            return map;
        }

        MSActionRectErasure msActionRectErasure = (MSActionRectErasure) action;
        List<MSGraphic> createGraphics = msActionRectErasure.getCreateGraphics();
        ArrayList<Map<String, Object>> createdGraphics = new ArrayList<>();

        // 不单独建立saverContext，直接传入null
        MSGraphicTraceSaver msGraphicTraceSaver = new MSGraphicTraceSaver(null);
        MSGraphicPolylineSaver msGraphicPolylineSaver = new MSGraphicPolylineSaver(null);
        // Only trace and polyline graphics are serialized and any other type is skipped, so three
        // created graphics of trace, polyline and another type produce two maps.
        for (int i = 0; i < createGraphics.size(); i++) {
            MSGraphic createdGraphic = createGraphics.get(i);
            if (createdGraphic.getType() == MSGraphicType.TYPE_TRACE) {
                Map<String, Object> savedGraphic = msGraphicTraceSaver.save4Remote(createdGraphic);
                createdGraphics.add(savedGraphic);
            } else if (createdGraphic.getType() == MSGraphicType.TYPE_POLYLINE) {
                Map<String, Object> savedGraphic = msGraphicPolylineSaver.save4Remote(createdGraphic);
                createdGraphics.add(savedGraphic);
            }
        }
        map.put(MSActionRectErasureKeys.KEY_GRAPHICCREATED, createdGraphics);

        // Deleted graphics go out as ids only, since the remote loader resolves them against its
        // own page.
        List<MSGraphic> deleteGraphics = msActionRectErasure.getDeleteGraphics();
        ArrayList<String> deleteIds = new ArrayList<>();
        for (int i = 0; i < deleteGraphics.size(); i++) {
            deleteIds.add(deleteGraphics.get(i).getId());
        }
        map.put(MSActionRectErasureKeys.KEY_GRAPHICDELETED, deleteIds);
        return map;
    }
}
