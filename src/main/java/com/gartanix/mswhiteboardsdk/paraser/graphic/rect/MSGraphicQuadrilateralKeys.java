/*
 * JSON keys for a quadrilateral's stroke size, stroke color, corner points, transparency type and
 * props.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.rect;

/**
 * 绘制四边形 keys
 */

public class MSGraphicQuadrilateralKeys {

    public static final String KEY_SIZE = "ps";
    public static final String KEY_COLOR = "pc";
    public static final String KEY_POINTS = "rect";
    public static final String KEY_TYPE = "pt";
    public static final String KEY_PROPS = "props";
}
