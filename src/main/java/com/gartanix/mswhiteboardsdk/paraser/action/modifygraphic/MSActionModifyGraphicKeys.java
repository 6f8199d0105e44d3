/*
 * Names the three map keys a modify-graphic action is saved under: the modified graphic ids, the
 * origin map and the modified map.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.modifygraphic;

/**
 * 修改图形的动作 对应的动作参数 key定义的类
 *

 */

public class MSActionModifyGraphicKeys {

    public static final String KEY_GRAPHICMODIFYED = "g_modify";
    public static final String KEY_ORIGINMODIFYMAP = "g_o_map";
    public static final String KEY_MODIFYEDMAP = "g_m_map";
}
