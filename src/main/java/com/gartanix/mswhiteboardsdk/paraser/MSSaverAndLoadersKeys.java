/*
 * Shared key names for saved data; only the timestamp key so far.
 */
package com.gartanix.mswhiteboardsdk.paraser;

public class MSSaverAndLoadersKeys {
    public static final String TIME_STAMP = "ts";
}
