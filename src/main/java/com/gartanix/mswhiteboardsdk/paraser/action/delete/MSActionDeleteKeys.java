/*
 * JSON field name holding a delete action's list of removed graphic ids.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.delete;

public class MSActionDeleteKeys {

	public static final String KEY_GRAPHICDELETED = "g_del";//属性为已删除元素的id数组
}
