/*
 * Short JSON field names under which an arc's center, start and end points, sweep, stroke color,
 * size, alpha and pure flag are stored.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.arc;

public final class MSGraphicArcKeys {

    public static final String CENTER = "ac";
    public static final String START = "as";
    public static final String END = "ae";
    public static final String SWEEP = "ar";
    public static final String COLOR = "pc";
    public static final String SIZE = "ps";
    public static final String ALPHA = "pa";
    public static final String PURE = "pure";

    private MSGraphicArcKeys() {
    }
}
