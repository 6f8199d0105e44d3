/*
 * Holds the JSON key under which picture actions store their graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.pic;

public class MSActionDrawPicKeys {
    public static final String KEY_GRAPHICID = "gid";
}
