/*
 * Assigns an integer id to each whiteboard background kind by drawing from the shared counter in
 * MSPageBgType. Static fields initialize in declaration order when this class loads, so the
 * sixteen ids are consecutive and follow the order listed. The first id is whatever the counter
 * holds at that moment.
 */
package com.gartanix.mswbframework.bg;

import com.gartanix.mswbframework.page.MSPageBgType;

/**
 * 白板背景类型常量
 */
public class WBBgType {
    /**
     * Each constant takes the counter's current value, then increments it; adding 0 does not
     * change the value.
     */
    public static final int FOURLINE_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int GRIDLINE_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int MUSICLINE_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int EMPTY_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int TIANZHI_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int GRIDLINE_DENSE_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int DOT_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int NONE_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int STAFF_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int CARTESIAN_PLANE_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int HORIZONTAL_STRIPES_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int VERTICAL_STRIPES_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int DENSE_GRID_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int FOUR_LINE_THREE_GRID_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int MIZI_BOX_GRID_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
    public static final int MIZI_GRID_TYPE = 0 + MSPageBgType.CURRENT_BG_TYPE++;
}
