/*
 * Names the map key that carries a hexagon action's graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.hexagon;

public class MSActionDrawEquilateralHexagonKeys {
    public static final String KEY_GRAPHICID = "gid";
}
