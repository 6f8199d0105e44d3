/*
 * Holds the map keys for an ellipse: stroke color, stroke width, center x and y, one radius per
 * axis, and rotation angle.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.ellipse;

public final class MSGraphicEllipseKeys {

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private MSGraphicEllipseKeys(){

    }
    //颜色
    public final static String KEY_COLOR = "ec";
    //线宽
    public final static String KEY_SIZE = "es";

    //中心点
    public final static String KEY_CENTER_X = "ecx";
    public final static String KEY_CENTER_Y = "ecy";
    //主轴和副轴
    public final static String KEY_RADIUS_X = "erx";
    public final static String KEY_RADIUS_Y = "ery";
    //旋转角度
    public final static String KEY_ANGLE = "ea";


}
