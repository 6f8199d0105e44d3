/*
 * Holds the JSON key under which a capsule-rect draw action stores the id of its bound graphic.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.capsulerect;

public class MSActionDrawCapsuleRectKeys
{
    /**
     * 【计算属性】绑定的图形
     */
    public static final String KEY_GRAPHICID = "gid";
}
