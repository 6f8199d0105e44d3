/*
 * Holds the JSON key under which parallelogram actions store their graphic id.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.parallelogram;

public class MSActionDrawParallelogramKeys {
    public static final String KEY_GRAPHICID = "gid";
}
