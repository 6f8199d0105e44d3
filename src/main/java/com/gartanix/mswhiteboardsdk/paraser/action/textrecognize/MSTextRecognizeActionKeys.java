/*
 * Holds the map key that stores a text recognition action's graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.textrecognize;

public class MSTextRecognizeActionKeys {
    public static final String KEY_GRAPHICID = "gid";
}
