/*
 * Map key constant shared by the empty background loader and saver.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSEmptyDrawableBgKeys {
    public static final String KEY_BGCOLOR = "c";
}
