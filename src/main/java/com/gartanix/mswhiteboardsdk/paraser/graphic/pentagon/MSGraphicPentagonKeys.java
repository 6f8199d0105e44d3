/*
 * Short map keys shared by the pentagon loader and saver, so both read and write the same JSON
 * fields.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.pentagon;

public class MSGraphicPentagonKeys {
    public static final String KEY_TYPE = "pt";
    public static final String KEY_SIZE = "ps";
    public static final String KEY_COLOR = "pc";
    public static final String KEY_POINTS = "pp";
    public static final String KEY_PROPS = "props";
}
