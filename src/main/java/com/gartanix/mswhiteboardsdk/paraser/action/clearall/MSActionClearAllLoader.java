/*
 * Rebuilds a clear-all action from saved JSON. It turns a list of graphic ids back into the
 * graphics found on the page. Ids that no longer match a graphic are dropped, so the action may
 * end up covering fewer graphics than were saved. Only the remote path also restores the clear
 * type and marks each found graphic unavailable. The streaming path and the local map path do
 * neither.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.clearall;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionClearAll;
import com.gartanix.mswbframework.action.MSClearAllEnum;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionClearAllLoader extends MSActionLoader {
    /**
     * Log tag used when a remote id cannot be resolved.
     */
    private static final String TAG = "MSActionClearAllLoader";

    public MSActionClearAllLoader(MSLoaderContext in_loaderContext) {
        super(in_loaderContext);
    }

    @Override
    protected MSAction createAction(MSPage in_page) {
        return new MSActionClearAll(in_page);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader in_reader, String in_key, MSAction in_outAction, MSPage in_page) {
        // For example, a g_del array of ["a","b","c"] where "b" is gone yields the list [a, c].
        // Order is kept and missing ids are skipped silently.
        if (in_key.equals(MSActionClearAllKeys.KEY_GRAPHICDELETED)) {
            ArrayList<MSGraphic> graphics = new ArrayList<MSGraphic>();
            // startArray and endArray must be paired around the loop, so the reader ends up just
            // past the array.
            in_reader.startArray();
            while (in_reader.hasNext()) {
                String id = in_reader.readString();
                MSGraphic graphic = in_page.getGraphicManager().getGraphicById(id);
                if (graphic == null) {
                    continue;
                }
                graphics.add(graphic);
            }
            in_reader.endArray();
            ((MSActionClearAll) in_outAction).setClearGraphics(graphics);
            // Only g_del is consumed here; g_clear_type is not handled on this path and returns
            // false below.
            return true;
        }
        return false;
    }

    /**
     * Expects g_del to be a JSONArray; any other type fails the cast. Unlike the draw loaders,
     * this path never returns null, and an action whose ids all fail to resolve still carries an
     * empty list.
     */
    @Override
    public MSAction loadChildToAction(Map<String, Object> in_jsonContent, MSPage in_page) {
        MSActionClearAll clearAll = new MSActionClearAll(in_page);
        JSONArray jsonArray = (JSONArray) in_jsonContent.get(MSActionClearAllKeys.KEY_GRAPHICDELETED);
        ArrayList<MSGraphic> graphics = new ArrayList<MSGraphic>();
        for (int i = 0; i < jsonArray.size(); i++) {
            String id = jsonArray.getString(i);
            MSGraphic graphic = in_page.getGraphicManager().getGraphicById(id);
            if (graphic != null) {
                graphics.add(graphic);
            }
        }
        clearAll.setClearGraphics(graphics);
        return clearAll;
    }

    /**
     * 处理remote
     */
    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> in_jsonContent, MSPage in_page) {
        // Accepts any List for g_del. If the key is absent or holds a non-list, the action gets an
        // empty list instead of failing.
        MSActionClearAll actionClearAll = new MSActionClearAll(in_page);

        Object jsonArreyObj = in_jsonContent.get(MSActionClearAllKeys.KEY_GRAPHICDELETED);
        ArrayList<MSGraphic> graphics = new ArrayList<MSGraphic>();

        if (jsonArreyObj instanceof List) {
            List jsonArrey = (List) jsonArreyObj;
            for (Object o : jsonArrey) {
                // Non-string entries are ignored rather than cast.
                if (o instanceof String) {
                    String id = (String) o;
                    MSGraphic graphic = in_page.getGraphicManager().getGraphicById(id);
                    if (graphic != null) {
                        // Graphics cleared by a remote action are switched to unavailable as they
                        // are loaded. The other two paths do not change them.
                        graphic.setAvailable(false);
                        graphics.add(graphic);
                    } else {
                        // An unresolved id is logged and skipped, so the action keeps whichever
                        // ids were resolved.
                        Log.e(TAG, "loadChildToAction4Remote 获取需要clear的图形失败 id -> " + id);
                    }
                }
            }
        }

        // The clear type is only set when the key is present. Otherwise the action keeps whatever
        // type its constructor gave it.
        if (in_jsonContent.containsKey(MSActionClearAllKeys.KEY_CLEARTYPE)) {
            // The stored value must be an Integer, or this cast throws. fromCode then maps the
            // integer back to its enum value.
            Integer code = (Integer) in_jsonContent.get(MSActionClearAllKeys.KEY_CLEARTYPE);
            MSClearAllEnum enumType = MSClearAllEnum.fromCode(code);
            actionClearAll.setActionClearAllType(enumType);
        }

        // The list is attached last, after the optional clear type, and may be empty.
        actionClearAll.setClearGraphics(graphics);

        return actionClearAll;
    }
}
