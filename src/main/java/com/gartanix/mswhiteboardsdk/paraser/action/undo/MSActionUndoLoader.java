/*
 * Rebuilds remote undo actions from saved records. Every entry point creates an
 * MSActionUndo4Remote for the given page. The map-based paths then fill in its own id and the id
 * of the action it undoes, using the keys in MSActionUndoKeys.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.undo;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionUndo4Remote;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionUndoLoader extends MSActionLoader {
    public MSActionUndoLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionUndo4Remote(page);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSAction action, MSPage page) {
        // Claims no key, so no field from the reader is handled by this class.
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> value, MSPage page) {
        MSActionUndo4Remote action = new MSActionUndo4Remote(page);
        // A missing id or target id becomes an empty string rather than null.
        String id = Utils.getValue(value, MSActionUndoKeys.KEY_ID, String.class, "");
        action.setId(id);
        String undoActionId = Utils.getValue(value, MSActionUndoKeys.KEY_UNDO_ACTION_ID, String.class, "");
        action.setUndoActionId(undoActionId);
        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> value, MSPage page) {
        // Local and remote records share one layout, so both are read by the same code.
        return loadChildToAction(value, page);
    }
}
