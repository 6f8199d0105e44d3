/*
 * Maps a recognized shape's type code to a new MSGraphic built by MSGraphicAppGenerator. Line,
 * polyline, circle and ellipse get their own graphic type, and every closed-polygon code shares
 * TYPE_POLYGON. UNKNOWN and any integer outside the table give null. Only the type is read here,
 * so vertices, center and the other ShapeInfo geometry are not copied onto the returned graphic.
 */
package com.gartanix.mswbframework.shape;

import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicType;

public class ShapeInfoMapper {
    /**
     * Codes run consecutively from 0 to 23, and isClosedPolygon depends on these exact values.
     */
    public static final int LINE = 0;
    public static final int POLYLINE = 1;
    public static final int TRIANGLE = 2;
    public static final int ISOSCELES_TRIANGLE = 3;
    public static final int EQUILATERAL_TRIANGLE = 4;
    public static final int RIGHT_TRIANGLE = 5;
    public static final int SQUARE = 6;
    public static final int RECTANGLE = 7;
    public static final int PARALLELOGRAM = 8;
    public static final int RHOMBUS = 9;
    public static final int QUADRILATERAL = 10;
    public static final int REGULAR_POLYGON_3 = 11; // 正三角形等同等边三角形
    public static final int REGULAR_POLYGON_4 = 12; // 正四边形等同正方形
    public static final int REGULAR_POLYGON_5 = 13;
    public static final int REGULAR_POLYGON_6 = 14;
    public static final int CIRCLE = 15;
    public static final int ELLIPSE = 16;
    public static final int POLYGON_5 = 17; // 五边形
    public static final int POLYGON_6 = 18; // 六边形
    public static final int POLYGON_7 = 19; // 七边形
    public static final int POLYGON_8 = 20; // 八边形
    public static final int POLYGON_9 = 21; // 九边形
    public static final int POLYGON_10 = 22; // 十边形
    public static final int UNKNOWN = 23; // 无法识别

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private ShapeInfoMapper() {}

    /**
     * 将ShapeInfo转换为MSGraphic对象
     *
     * @param shapeInfo 形状信息对象
     * @return 转换后的MSGraphic对象，若类型不支持则返回null
     */
    public static MSGraphic toGraphic(ShapeInfo shapeInfo) {
        // A null input yields null, the same result as an unmappable type, so callers cannot tell
        // the two apart.
        if (shapeInfo == null) {
            return null;
        }

        switch (shapeInfo.type) {
            case LINE:
                return MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_LINE);
            case POLYLINE:
                return MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_POLYLINE);
            case CIRCLE:
                return MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_CIRCLE);
            case ELLIPSE:
                return MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_ELLIPSE);
            default:
                // Example: RHOMBUS (9) passes isClosedPolygon and maps to TYPE_POLYGON, while
                // UNKNOWN (23) fails it and returns null.
                if (isClosedPolygon(shapeInfo.type)) {
                    return MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_POLYGON);
                } // 无法映射的类型
                return null;
        }

    }

    /**
     * 判断是否为封闭多边形类型
     *
     * @param type 形状类型
     * @return 是封闭多边形返回true，否则返回false
     */
    private static boolean isClosedPolygon(int type) {
        // Accepts every code except LINE, POLYLINE, CIRCLE, ELLIPSE and UNKNOWN, that is 2 to 14
        // and 17 to 22. A new polygon constant must be added here or toGraphic returns null for
        // it.
        return type == TRIANGLE ||
                type == ISOSCELES_TRIANGLE ||
                type == EQUILATERAL_TRIANGLE ||
                type == RIGHT_TRIANGLE ||
                type == SQUARE ||
                type == RECTANGLE ||
                type == PARALLELOGRAM ||
                type == RHOMBUS ||
                type == QUADRILATERAL ||
                type == REGULAR_POLYGON_3 ||
                type == REGULAR_POLYGON_4 ||
                type == REGULAR_POLYGON_5 ||
                type == REGULAR_POLYGON_6 ||
                type == POLYGON_5 ||
                type == POLYGON_6 ||
                type == POLYGON_7 ||
                type == POLYGON_8 ||
                type == POLYGON_9 ||
                type == POLYGON_10;
    }
}
