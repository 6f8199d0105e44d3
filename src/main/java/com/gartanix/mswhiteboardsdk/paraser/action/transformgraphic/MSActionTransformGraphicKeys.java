/*
 * Map keys for a graphic transform action: selected graphic ids, transform matrix values,
 * transform type code, origin drawer width and height, and a second matrix list.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.transformgraphic;

public class MSActionTransformGraphicKeys {
    public static final String KEY_TRANSFORMGRAPHIC = "g_id_list";
    public static final String KEY_TRANSFORMMATRIX = "m_list";

    public static final String KEY_TRANSTYPE = "g_trans_type";
    public static final String KEY_ORIGINDRAWER_SIZE_W = "curWidth";
    public static final String KEY_ORIGINDRAWER_SIZE_H = "curHeight";

    public static final String KEY_LASTTRANSFORMMATRIX = "m_last_list";
}
