/*
 * JSON field names for a copy action. They cover the copied graphic ids, the X and Y offset
 * ratios, and the source drawing board's width and height.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.copy;

public class MSActionCopyKeys {

	public static final String KEY_COPYEDGRAPHICS = "g_cp";//属性为复制元素的id数组
	public static final String KEY_OFFSET_RATIO_X = "offset_ratio_x";
	public static final String KEY_OFFSET_RATIO_Y = "offset_ratio_y";
	public static final String KEY_ORIGINDRAWER_SIZE_W = "curWidth";
	public static final String KEY_ORIGINDRAWER_SIZE_H = "curHeight";
}
