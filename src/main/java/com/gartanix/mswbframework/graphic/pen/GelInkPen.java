/*
 * Draws like FountainPenNibWithSpeed and differs only in reporting type code 15.
 */
package com.gartanix.mswbframework.graphic.pen;

/**
 * 描述: 此类表示一个GelInk笔
 */

public class GelInkPen extends FountainPenNibWithSpeed {
    @Override
    public int getType() {
        return 15;
    }
}
