/*
 * Key names for the tianzige background's line and background colors.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSTianzigeDrawableBgKeys {
    public static final String KEY_LINECOLOR = "lc";
    public static final String KEY_BGCOLOR = "c";
}
