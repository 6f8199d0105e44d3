/*
 * Rebuilds an MSActionRectErasure from saved data in three ways: a streaming JSONReader path, a
 * map path for locally saved data, and a remote map path. In the first two, both the created and
 * the deleted lists hold graphic ids that are looked up in the page's graphic manager, so those
 * graphics must already be registered on the page; ids with no match are dropped. The remote path
 * instead receives the created graphics in full, builds them with the trace or polyline loader and
 * registers them on the page, while deleted entries stay ids and are flagged unavailable.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.recterasure;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.polyline.MSGraphicPolylineLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.trace.MSGraphicTraceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionRectErasureLoader extends MSActionLoader {

    public MSActionRectErasureLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionRectErasure(page);
    }

    /**
     * Handles only the created and deleted keys, reading each as an array of id strings; returns
     * true once it has consumed one of them and false for any other key, leaving that value
     * unread.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String key, MSAction action, MSPage page) {
        if (key.equals(MSActionRectErasureKeys.KEY_GRAPHICCREATED)) {
            reader.startArray();
            ArrayList<MSGraphic> graphics = new ArrayList<>();
            while (reader.hasNext()) {
                String id = reader.readString();
                // An id whose graphic is not on the page yields null and is skipped, so the
                // resulting list can be shorter than the array.
                MSGraphic msGraphic = page.getGraphicManager().getGraphicById(id);
                if (msGraphic != null) {
                    graphics.add(msGraphic);
                }
            }
            // endArray must pair with startArray so the reader moves past the array to the next
            // key.
            reader.endArray();
            ((MSActionRectErasure) action).setCreateGraphics(graphics);
            return true;
        }
        // Deleted ids are resolved the same way; unknown ids are dropped, not kept as
        // placeholders.
        if (key.equals(MSActionRectErasureKeys.KEY_GRAPHICDELETED)) {
            ArrayList<MSGraphic> graphics = new ArrayList<>();
            reader.startArray();
            while (reader.hasNext()) {
                String id = reader.readString();
                MSGraphic msGraphic = page.getGraphicManager().getGraphicById(id);
                if (msGraphic != null) {
                    graphics.add(msGraphic);
                }
            }
            reader.endArray();
            ((MSActionRectErasure) action).setDeleteGraphics(graphics);
            return true;
        }
        return false;
    }

    /**
     * Reads locally saved data as written by MSActionRectErasureSaver.saveChildToString: both
     * values are cast to JSONArray of id strings and resolved against the page. It builds its own
     * MSActionRectErasure instead of going through createAction.
     */
    @Override
    public MSAction loadChildToAction(Map<String, Object> map, MSPage page) {
        MSActionRectErasure msActionRectErasure = new MSActionRectErasure(page);

        JSONArray createArray = (JSONArray) map.get(MSActionRectErasureKeys.KEY_GRAPHICCREATED);
        ArrayList<MSGraphic> graphics = new ArrayList<>();
        for (int i = 0; i < createArray.size(); i++) {
            String id = createArray.getString(i);
            MSGraphic msGraphic = page.getGraphicManager().getGraphicById(id);
            if (msGraphic != null) {
                graphics.add(msGraphic);
            }
        }
        msActionRectErasure.setCreateGraphics(graphics);

        JSONArray deleteArray = (JSONArray) map.get(MSActionRectErasureKeys.KEY_GRAPHICDELETED);
        // Starts a new list instead of clearing the one already passed to setCreateGraphics, which
        // stays untouched.
        graphics = new ArrayList<>();
        for (int i = 0; i < deleteArray.size(); i++) {
            String id = deleteArray.getString(i);
            MSGraphic msGraphic = page.getGraphicManager().getGraphicById(id);
            if (msGraphic != null) {
                graphics.add(msGraphic);
            }
        }
        msActionRectErasure.setDeleteGraphics(graphics);
        return msActionRectErasure;
    }

    /**
     * Reads the form written by MSActionRectErasureSaver.saveChildToString4Remote: created entries
     * are whole graphic maps, deleted entries are ids. A value that is not a List, including a
     * missing key, yields an empty list instead of failing.
     */
    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> map, MSPage page) {
        MSActionRectErasure msActionRectErasure = new MSActionRectErasure(page);

        Object createdObj = map.get(MSActionRectErasureKeys.KEY_GRAPHICCREATED);
        ArrayList<MSGraphic> createdGraphics = new ArrayList<>();

        if (createdObj instanceof List) {
            List<?> createdList = (List<?>) createdObj;

            // Both loaders get a null context and are reused for every entry in the list.
            MSGraphicTraceLoader msGraphicTraceLoader = new MSGraphicTraceLoader(null);
            MSGraphicPolylineLoader msGraphicPolylineLoader = new MSGraphicPolylineLoader(null);
            // Entries that are not maps are skipped without error.
            for (Object item : createdList) {
                if (item instanceof Map) {
                    Map<String, Object> createdGraphMap = (Map<String, Object>) item;

                    // type stays -1 when the field is absent or not a number; every value other
                    // than TYPE_POLYLINE, -1 included, goes to the trace loader, so a map with no
                    // type field is parsed as a trace.
                    int type = -1;
                    if (createdGraphMap.get("type") instanceof Number) {
                        type = ((Number) createdGraphMap.get("type")).intValue();
                    }

                    MSGraphic msGraphic;
                    if (type == MSGraphicType.TYPE_POLYLINE) {
                        msGraphic = msGraphicPolylineLoader.load4Remote(createdGraphMap);
                    } else {
                        msGraphic = msGraphicTraceLoader.load4Remote(createdGraphMap);
                    }
                    // A parsed graphic is flagged available and registered with the page's graphic
                    // manager, so later id lookups on this page can find it.
                    if (msGraphic != null) {
                        msGraphic.setAvailable(true);
                        createdGraphics.add(msGraphic);
                        page.getGraphicManager().addGraphic(msGraphic);
                    }
                }
            }
        }
        msActionRectErasure.setCreateGraphics(createdGraphics);
        Object deletedObj = map.get(MSActionRectErasureKeys.KEY_GRAPHICDELETED);
        ArrayList<MSGraphic> deletedGraphics = new ArrayList<>();

        if (deletedObj instanceof List) {
            List<?> deletedList = (List<?>) deletedObj;

            for (Object item : deletedList) {
                // Only string ids are accepted; other items and ids unknown to the page are
                // skipped.
                if (item instanceof String) {
                    String id = (String) item;
                    MSGraphic msGraphic = page.getGraphicManager().getGraphicById(id);
                    if (msGraphic != null) {
                        // Deleted graphics are not removed from the manager here; they are only
                        // flagged unavailable, the reverse of what happens to created ones.
                        msGraphic.setAvailable(false);
                        deletedGraphics.add(msGraphic);
                    }
                }
            }

        }
        msActionRectErasure.setDeleteGraphics(deletedGraphics);
        return msActionRectErasure;
    }
}
