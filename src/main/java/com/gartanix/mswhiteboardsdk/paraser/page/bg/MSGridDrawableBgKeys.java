/*
 * Key names for the grid background's line and background colors in saved maps.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSGridDrawableBgKeys {
    public static final String KEY_LINECOLOR = "lc";
    static public final String KEY_BGCOLOR = "c";
}
