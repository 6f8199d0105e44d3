/*
 * Map key names under which an undo action's identifiers are stored.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.undo;

public class MSActionUndoKeys {
    public static final String KEY_ID = "g_undo_id";
    public static final String KEY_UNDO_ACTION_ID = "g_undo_action_id";
}
