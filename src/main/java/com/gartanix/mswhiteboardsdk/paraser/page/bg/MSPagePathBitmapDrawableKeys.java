/*
 * Key names for a path bitmap background's color and path entries.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSPagePathBitmapDrawableKeys {
    public static final String KEY_BGCOLOR = "c";
    public static final String KEY_PATH = "p";
}
