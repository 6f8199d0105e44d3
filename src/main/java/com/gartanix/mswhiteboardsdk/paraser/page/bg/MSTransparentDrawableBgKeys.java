/*
 * Key name for the transparent background's single color entry.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

public class MSTransparentDrawableBgKeys {
    static public final String KEY_BGCOLOR = "c";
}
