/*
 * Holds the short map keys under which a triangle's stroke size, color, points, transparency type
 * and props are stored.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.triangle;

public class MSGraphicTriangleKeys {
    public static final String KEY_POINTS = "pp";
    public static final String KEY_SIZE = "ps";
    public static final String KEY_COLOR = "pc";
    public static final String KEY_PROPS = "prop";
    public static final String KEY_TYPE = "pt";
}
