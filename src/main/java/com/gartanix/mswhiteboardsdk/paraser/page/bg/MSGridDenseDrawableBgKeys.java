/*
 * Key names for the dense grid background's colors in saved maps.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSGridDenseDrawableBgKeys {
    public static final String KEY_LINECOLOR = "lc";
    static public final String KEY_BGCOLOR = "c";
}
