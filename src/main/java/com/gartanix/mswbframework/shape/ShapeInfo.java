/*
 * Mutable holder for one recognized shape, whose type field holds a ShapeInfoMapper code. Which
 * geometry fields matter depends on that type. A circle uses center and radius, an ellipse uses
 * the axes and angle, and polygons use vertices.
 */
package com.gartanix.mswbframework.shape;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ShapeInfo {
    public int type;          // 形状类型（如ShapeInfoMapper.LINE等）
    public List<Point> vertices = new ArrayList<>(); // 顶点列表

    public float stroke; // 笔触值

    public Point center = new Point(); // （圆形）圆心

    public float radius; // （圆形）半径

    public float axisA; // （椭圆）长轴（半长轴）a

    public float axisB; // （椭圆）短轴（半短轴）b

    public float angle; // （椭圆）旋转角度

    public Rect boundingBox = new Rect(); // 外接矩形

    public float area; // 面积

    /**
     * Every field except stroke appears in the output.
     */
    @Override
    public String toString() {
        return "ShapeInfo{type=" + type +
                ", vertices=" + vertices +
                ", center=" + center +
                ", radius=" + radius +
                ", axisA=" + axisA +
                ", axisB=" + axisB +
                ", angle=" + angle +
                ", boundingBox=" + boundingBox +
                ", area=" + area +
                '}';
    }
}
