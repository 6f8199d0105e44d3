/*
 * Map keys for a rectangle-erasure action's created and deleted graphic lists.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.recterasure;

public class MSActionRectErasureKeys {

    public static final String KEY_GRAPHICCREATED = "g_create";
    public static final String KEY_GRAPHICDELETED = "g_del";

}
