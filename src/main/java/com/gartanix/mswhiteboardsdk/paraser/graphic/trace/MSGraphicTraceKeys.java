/*
 * Short map keys for a pen stroke's type, size, colour and point list.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.trace;

/**
 * 白板笔迹保存key值
 */
public class MSGraphicTraceKeys {
    public static final String KEY_PENTYPE = "pt";

    public static final String KEY_PENSIZE = "ps";

    public static final String KEY_PENCOLOR = "pc";

    public static final String KEY_PENPOINT = "points";
}
