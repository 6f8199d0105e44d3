/*
 * Holds the JSON key under which pentagon actions store their graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.pentagon;

public class MSActionDrawPentagonKeys {
    public static final String KEY_GRAPHICID = "gid";
}
