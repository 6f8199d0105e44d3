/*
 * Holds the map keys for a circle: radius, center x and y, stroke width, color, transparency type
 * and props. The width, color and type keys use the same strings as the capsule rectangle keys.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.circle;

public class MSGraphicCircleKeys {
    public final static String KEY_CIRCLERADIUS = "cr";
    public final static String KEY_CIRCLECENTERX = "cx";
    public final static String KEY_CIRCLECENTERY = "cy";
    public final static String KEY_CIRCLESIZE = "ps";
    public final static String KEY_CIRCLECOLOR = "pc";
    public final static String KEY_CIRCLETYPE = "pt";
    public final static String KEY_CIRCLEPROPS = "props";
}
