/*
 * Key names shared by the graphic saver and loader, so a record written with these strings is read
 * back by matching them.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic;

public class MSGraphicKeys {
    public static final String KEY_G = "g";
    public static final String KEY_ID = "id";
    public static final String KEY_TRANSFORM = "transform";
    public static final String KEY_TYPE = "type";
    /**
     * Stored under "delete" although it carries the availability flag; savers write 1 when
     * available, otherwise 0.
     */
    public static final String KEY_AVALIBLE = "delete";
    public static final String KEY_PROPS = "props";

    public static final String KEY_NAMELABELPOINTF_X = "nl_p_x";
    public static final String KEY_NAMELABELPOINTF_Y = "nl_p_y";

    /**
     * Width and height of the drawer the graphic was laid out on, sent only in remote records.
     */
    public static final String KEY_ORIGINDRAWER_SIZE_W = "curWidth";
    public static final String KEY_ORIGINDRAWER_SIZE_H = "curHeight";
}
