/*
 * JSON keys for a polyline's stroke color, stroke size and point list.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.polyline;

public class MSGraphicPolylineKeys {
    public static final String KEY_COLOR = "c";
    public static final String KEY_SIZE = "sz";
    public static final String KEY_POINTS = "pts";
}
