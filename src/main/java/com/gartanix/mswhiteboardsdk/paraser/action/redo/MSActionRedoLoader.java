/*
 * Rebuilds an MSActionRedo4Remote from a map holding its own id and the id of the action to redo;
 * local and remote data use the same format.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.redo;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRedo4Remote;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionRedoLoader extends MSActionLoader {

    public MSActionRedoLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage page) {
        return new MSActionRedo4Remote(page);
    }

    /**
     * There are no keys of its own for the streaming reader, so every key is returned unhandled.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String key, MSAction action, MSPage page) {
        return false;
    }

    /**
     * Builds a new action directly rather than through createAction, then sets both ids read as
     * Strings.
     */
    @Override
    public MSAction loadChildToAction(Map<String, Object> map, MSPage page) {
        MSActionRedo4Remote msActionRedo4Remote = new MSActionRedo4Remote(page);

        String id = Utils.getValue(map, MSActionRedoKeys.KEY_ID, String.class, "");
        msActionRedo4Remote.setId(id);

        String redoActionId = Utils.getValue(map, MSActionRedoKeys.KEY_REDO_ACTION_ID, String.class, "");
        msActionRedo4Remote.setRedoActionId(redoActionId);

        return msActionRedo4Remote;
    }

    /**
     * Delegates to the local path because the saver writes the same two keys both ways.
     */
    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> map, MSPage page) {
        return loadChildToAction(map, page);
    }
}
