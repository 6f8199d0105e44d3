/*
 * Holds the JSON key under which an arrow-line draw action stores the id of its bound graphic.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.arrowline;

public class MSActionDrawArrowLineKeys
{
    /**
     * 【计算属性】绑定的图形
     */
    public static final String KEY_GRAPHICID = "gid";
}
