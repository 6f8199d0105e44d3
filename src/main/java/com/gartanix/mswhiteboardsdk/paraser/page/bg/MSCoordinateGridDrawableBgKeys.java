/*
 * Map key constants shared by the coordinate-grid background loader and saver.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSCoordinateGridDrawableBgKeys {
    public static final String KEY_LINECOLOR = "lc";
    public static final String KEY_BGCOLOR = "c";
}
