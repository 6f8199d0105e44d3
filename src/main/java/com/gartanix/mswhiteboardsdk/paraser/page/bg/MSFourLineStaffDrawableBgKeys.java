/*
 * Map key constants shared by the four-line-staff background loader and saver.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSFourLineStaffDrawableBgKeys {
    public static final String KEY_LINECOLOR = "lc";
    public static final String KEY_BGCOLOR = "c";
}
