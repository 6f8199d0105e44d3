/*
 * Writes a remote redo action's id and target action id into the given map, using the same form
 * for local and remote saving.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.redo;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRedo4Remote;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionRedoSaver extends MSActionSaver {

    public MSActionRedoSaver(MSSaverContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction action) {
        // A non-redo action yields null rather than the map, unlike the rect erasure saver, so a
        // caller gets no map back for a mismatched action.
        if (!(action instanceof MSActionRedo4Remote)) {
            return null;
        }
        MSActionRedo4Remote msActionRedo4Remote = (MSActionRedo4Remote) action;
        map.put(MSActionRedoKeys.KEY_ID, msActionRedo4Remote.getId());
        map.put(MSActionRedoKeys.KEY_REDO_ACTION_ID, msActionRedo4Remote.getRedoActionId());
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction action) {
        return saveChildToString(map, action);
    }
}
