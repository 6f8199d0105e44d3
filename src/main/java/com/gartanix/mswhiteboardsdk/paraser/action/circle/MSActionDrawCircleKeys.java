/*
 * Holds the JSON key under which a circle draw action stores the id of its bound graphic.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.circle;

public class MSActionDrawCircleKeys
{
    /**
     * 【计算属性】绑定的图形
     */
    public static final String KEY_GRAPHICID = "gid";

}
