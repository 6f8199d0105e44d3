/*
 * Holds the JSON key strings for a straight line's type, stroke size, color, start point and end
 * point.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.line;

public class MSGraphicLineKeys {
    public static final String KEY_TYPE = "pt";
    public static final String KEY_SIZE = "ps";
    public static final String KEY_COLOR = "pc";
    public static final String KEY_STARTP = "pps";
    public static final String KEY_ENDP = "ppe";
}
