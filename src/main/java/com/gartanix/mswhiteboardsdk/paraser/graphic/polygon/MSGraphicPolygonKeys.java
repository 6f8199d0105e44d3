/*
 * Holds the JSON keys under which a polygon's stroke color, stroke size and point list are stored.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.polygon;

/**
 * 绘制多边形的Keys
 */

public final class MSGraphicPolygonKeys {

    public static final String KEY_COLOR = "pgc";
    public static final String KEY_SIZE = "pgs";
    public static final String KEY_POINTS = "pgp";

    private MSGraphicPolygonKeys() {
    }
}
