/*
 * Holds the two JSON keys of a clear-all action: the list of removed graphic ids, and an integer
 * code for the kind of clear.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.clearall;

public class MSActionClearAllKeys {
    // 【计算属性】被删除的图形
    public static final String KEY_GRAPHICDELETED = "g_del";

    /**
     * 【属性】ClearType
     */
    public static final String KEY_CLEARTYPE = "g_clear_type";
}
