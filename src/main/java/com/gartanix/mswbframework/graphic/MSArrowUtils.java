/*
 * Computes arrow sizes from a line width, for drawing arrowheads on lines.
 * getMinimumDrawableLength builds on getArrowSize to give the shortest length that still fits the
 * arrowheads for a given LineType.
 */
package com.gartanix.mswbframework.graphic;

import com.gartanix.mswbframework.gesture.LineType;

public class MSArrowUtils {

    /** 箭头级别常量 */
    private static final int LEVEL_MEDIUM = 3; // 粗细 == 3
    private static final int LEVEL_THICK = 4; // 粗细 == 4

    /**
     * 0~2：比例 3
     * 3:比例 2.6
     * 4:比例 2.3
     * 5:比例 2.1
     * 其他:比例 2
     */
    public static float getArrowSize(float lineWidth) {
        // Only widths up to 2 and the exact values 3, 4 and 5 get their own ratio, so a width of
        // 2.5 falls through to 2 and gives 2.5*2*√3 ≈ 8.66, while a width of 3 gives 3*2.6*√3 ≈
        // 13.51.
        float ratio = 2;
        if (lineWidth <= LEVEL_MEDIUM - 1) {
            ratio = 3;
        } else if (lineWidth == LEVEL_MEDIUM) {
            ratio = 2.6f;
        } else if (lineWidth == LEVEL_THICK) {
            ratio = 2.3f;
        } else if (lineWidth == LEVEL_THICK + 1) {
            ratio = 2.1f;
        }
        return (float) (lineWidth * ratio * Math.sqrt(3));
    }

    /**
     * 获取箭头绘制最小长度
     */
    public static float getMinimumDrawableLength(float lineWidth, LineType lineType) {
        float arrowSize = getArrowSize(lineWidth);
        // Worked for width 4: the arrow is 4*2.3*√3 ≈ 15.93, so a single-headed type needs 15.93+8
        // ≈ 23.93 and a double-headed type needs ≈ 31.87. Any other type, including null, gives 0.
        float lineLength = 2 * lineWidth;
        if (lineType == LineType.SOLID_SINGLE || lineType == LineType.HOLLOW_SINGLE) {
            return arrowSize + lineLength;
        } else if (lineType == LineType.SOLID_DOUBLE || lineType == LineType.HOLLOW_DOUBLE) {
            return 2 * arrowSize;
        }
        return 0;
    }
}
