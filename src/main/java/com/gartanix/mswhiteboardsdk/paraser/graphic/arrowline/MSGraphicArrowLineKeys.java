/*
 * JSON field names for an arrow line's stroke color, size, start and end points, arrow type and
 * line type.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.arrowline;

public class MSGraphicArrowLineKeys {

    public static final String KEY_COLOR = "pc";
    public static final String KEY_SIZE = "ps";
    public static final String KEY_STARTP = "pps";
    public static final String KEY_ENDP = "ppe";
    public static final String KEY_TYPE = "pt";
    public static final String KEY_LINETYPE = "plt";

}
