/*
 * Holds scope numbers and app codes; the box codes are instance fields, the others static.
 */
package com.sylarix.upgrade;

public class Constant {

    public static final int SCOPE_INTERVAL = 1;
    public static final int SCOPE_PUBLIC = 2;
    public String APP_CODE_BOX = "box";
    public String APP_CODE_TV = "boxTV";
    public static final String APP_CODE_TV_MOBILE = "mobile";
}
