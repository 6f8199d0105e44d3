/*
 * Holds the JSON key under which rectangle actions store their graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.rect;

public class MSActionDrawRectKeys {
    public static final String KEY_GRAPHICID = "gid";
}
