/*
 * Key names for the horizontal stripes background's line and background colors.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSHorizontalStripesDrawableBgKeys {
    public static final String KEY_LINECOLOR = "lc";
    static public final String KEY_BGCOLOR = "c";
}
