package com.gartanix.mswhiteboardsdk.paraser.graphic.pic;

public class MSGraphicPicKeys {
    public static final String KEY_TYPE = "pt";                 // 图像类型
    public static final String KEY_WIDTH = "p_width";           // 宽度
    public static final String KEY_HEIGHT = "p_height";         // 高度
    public static final String KEY_URL = "p_url";               // URL
    public static final String KEY_MEM_SIZE = "p_mem_size";     // 内存大小
    /**
     * Positions are fractions of the drawer size. For example, 0.25 on a 1920-wide drawer is x =
     * 480.
     */
    public static final String KEY_POS_X = "p_pos_x";           // 图片位置 x 百分比
    public static final String KEY_POS_Y = "p_pos_y";           // 图片位置 y 百分比
    public static final String KEY_ORIGIN_POS_X = "p_origin_pos_x";     // 原始位置 x 百分比
    public static final String KEY_ORIGIN_POS_Y = "p_origin_pos_y";     // 原始位置 y 百分比
}
