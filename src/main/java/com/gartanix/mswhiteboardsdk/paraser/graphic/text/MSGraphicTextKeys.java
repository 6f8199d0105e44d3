/*
 * Constant map keys for a text graphic; the text saver writes all six and the remote text loader
 * reads all but the type key.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.text;

/**
 * 白板图形文字保存的key常量表
 */
public class MSGraphicTextKeys {

    public static final String KEY_TYPE = "pt";
    public static final String KEY_TEXT = "g_text";
    public static final String KEY_COLOR = "g_color";
    public static final String KEY_FONTSIZE = "g_fontsize";

    public static final String KEY_POSITION_X = "g_p_x";
    public static final String KEY_POSITION_Y = "g_p_y";


}
