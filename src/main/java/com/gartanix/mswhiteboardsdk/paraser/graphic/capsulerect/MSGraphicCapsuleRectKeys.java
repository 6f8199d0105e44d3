/*
 * Holds the map keys a capsule rectangle is stored under: its points, stroke width, stroke color
 * and transparency type.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.capsulerect;

public class MSGraphicCapsuleRectKeys {
    public final static String KEY_POINTS = "rect";
    public final static String KEY_SIZE = "ps";
    public final static String KEY_COLOR = "pc";
    public final static String KEY_TYPE = "pt";
}
