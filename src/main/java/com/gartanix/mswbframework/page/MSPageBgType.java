/*
 * Background type codes set once when the class loads: GRIDLINE_BG is 0, DOT_BG is 2 and
 * PATHBITMAP_BG is 99.
 */
package com.gartanix.mswbframework.page;

public class MSPageBgType {
    public static int DOT_BG;
    public static int GRIDLINE_BG;
    public static int PATHBITMAP_BG;
    public static int CURRENT_BG_TYPE = 0;

    static {
        GRIDLINE_BG = CURRENT_BG_TYPE++;
        PATHBITMAP_BG = 99;
        DOT_BG = ++CURRENT_BG_TYPE;
    }
}
