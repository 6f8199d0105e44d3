/*
 * Names the map key that carries a triangle action's graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.equilateraltriangle;

/**
 *         绘制正三角形的动作参数key定义类
 */

public class MSActionDrawEquilateralTriangleKeys {
    public static final String KEY_GRAPHICID = "gid";
}
