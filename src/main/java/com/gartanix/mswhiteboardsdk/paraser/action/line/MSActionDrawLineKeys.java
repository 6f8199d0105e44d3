/*
 * Names the key, used for both streamed JSON and saved maps, that carries a line action's graphic
 * id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.line;

/**
 * 直线相关的动作参数定义类
 *
 */

public class MSActionDrawLineKeys {
    public static final String KEY_GRAPHICID = "gid";
}
