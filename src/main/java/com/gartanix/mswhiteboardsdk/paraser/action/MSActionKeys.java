/*
 * Key names used for action records; the base loader and saver write the same text inline as
 * literals rather than through these constants.
 */
package com.gartanix.mswhiteboardsdk.paraser.action;

public class MSActionKeys
{
  public static final String KEY_STATE = "state";
  public static final String KEY_TYPE = "type";
  public static final String KEY_ID = "id";
  public static final String KEY_CURRENTPAGE_ID = "a_cp_id";
  public static final String KEY_ACTIONTAG = "a";
  public static final String KEY_USERINFO = "a_u_info";
}
