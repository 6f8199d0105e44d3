/*
 * Map key names for the mizige backgrounds' two colors, line width, and row and column counts.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public final class MSMizigeDrawableBgKeys {
    public static final String KEY_BGCOLOR = "c";
    public static final String KEY_LINECOLOR = "lc";
    public static final String KEY_LINE_WIDTH = "lw";
    public static final String KEY_ROWS = "r";
    public static final String KEY_COLS = "co";

    private MSMizigeDrawableBgKeys() {
    }
}
