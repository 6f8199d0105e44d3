/*
 * Holds the map key that stores a trace draw action's graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.trace;

public class MSActionDrawTraceKeys {
    public static final String KEY_GRAPHICID = "gid";
}
