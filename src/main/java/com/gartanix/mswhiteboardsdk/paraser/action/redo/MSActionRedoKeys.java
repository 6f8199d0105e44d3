/*
 * Map keys for a remote redo action's id and target action id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.redo;

public class MSActionRedoKeys {

    public static final String KEY_ID = "g_redo_id";
    public static final String KEY_REDO_ACTION_ID = "g_redo_action_id";

}
