/*
 * Writes a remote undo action's own id and the id of the action it undoes into the record map the
 * caller passes in. It uses the same two keys the undo loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.undo;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionUndo4Remote;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionUndoSaver extends MSActionSaver {
    public MSActionUndoSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction action) {
        if (!(action instanceof MSActionUndo4Remote)) {
            // For any other action type the map is left untouched and null is returned.
            return null;
        }
        MSActionUndo4Remote actionUndo4Remote = (MSActionUndo4Remote) action;
        map.put(MSActionUndoKeys.KEY_ID, actionUndo4Remote.getId());
        map.put(MSActionUndoKeys.KEY_UNDO_ACTION_ID, actionUndo4Remote.getUndoActionId());
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction action) {
        // Remote output carries the same two keys as local output.
        return saveChildToString(map, action);
    }
}
