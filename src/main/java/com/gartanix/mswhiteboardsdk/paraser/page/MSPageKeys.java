/*
 * Defines the page map keys for id, bitmap memory sizes and background, plus the tag that prefixes
 * each saved page line.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

public class MSPageKeys {
    public final static String KEY_ID = "id";
    public final static String KEY_PAGETAG = "p";
    public final static String MAX_BITMEM = "bmmem";
    public final static String CUR_BITMEM = "bcmem";
    public final static String KEY_BGTYPE = "bgt";
    public final static String KEY_BG     = "bg";
}
