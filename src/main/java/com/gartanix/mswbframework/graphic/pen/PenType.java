/*
 * Integer codes identifying pen kinds, as returned by Pen.getType(): NormalBezierPen reports
 * NORMALPEN and PressuresPen reports PRESSURES. The constants are listed alphabetically rather
 * than by value, and each value from 1 to 16 appears exactly once.
 */
package com.gartanix.mswbframework.graphic.pen;

public class PenType {
    public static final int FOUNTAINPEN_WITHSPEED = 3;
    public static final int FOUNTAINPEN_WITHSPEED_EXPERIMENTAL = 16;
    public static final int FUNTAINPEN = 1;
    public static final int INK_PEN = 15;
    public static final int NORMALPEN = 2;
    public static final int PRESSURES = 4;
    public static final int THICK_PEN = 14;
    public static final int THIN_PEN = 13;
    public static final int TOOL_AI_PEN = 12;
    public static final int TOOL_HIGHLIGHT = 7;
    public static final int TOOL_LASER = 8;
    public static final int TOOL_MAGIC_PEN = 11;
    public static final int TOOL_MARKER = 6;
    public static final int TOOL_PENCIL = 5;
    public static final int TOOL_SHAPE_PEN = 10;
    public static final int TOOL_TEXT_PEN = 9;

}
