/*
 * Holds the map key that stores a rhombus action's graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.rhombus;

public class MSActionDrawRhombusKeys {
    public static final String KEY_GRAPHICID = "gid";
}
