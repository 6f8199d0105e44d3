/*
 * Holds the JSON key strings used when reading and writing a hexagon's properties, stroke size,
 * stroke color, transparency type and points.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.hexagon;

public class MSGraphicHexagonKeys {
    // Properties
    public static final String KEY_PROPS = "props";
    public static final String KEY_SIZE = "ps";
    public static final String KEY_COLOR = "pc";
    public static final String KEY_TYPE = "pt";

    public static final String KEY_POINTS = "pp";
}
