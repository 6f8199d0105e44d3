/*
 * Map key constants shared by the dot background loader and saver.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSDotDrawableBgKeys {
    public static final String KEY_DOTCOLOR = "dc";
    public static final String KEY_BGCOLOR = "c";
}
