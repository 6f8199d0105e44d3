/*
 * Draws five evenly spaced groups of five horizontal lines over a solid background, inset from the
 * canvas edges. All geometry is recomputed from the canvas size on each draw using ratio fields,
 * so the pattern scales with the canvas. Line colour and width are kept both in fields and in the
 * Paint, and their setters keep the two in step.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class EnglishDrawable extends AbsBgDrawable {
    private int bgColor = Color.WHITE;
    private int lineColor = Color.BLACK;
    private float lineWidth = 2.5f;
    /**
     * Fraction of the height left blank at the top and bottom; the next field is the fraction of
     * the width left blank at each side.
     */
    private float verticalPaddingRatio = 0.1f;
    private float horizontalPaddingRatio = 0.05f;
    private float groupSpacingRatio = 0.05f; // 组间间距相对于高度的比例
    /**
     * Shifts every group down by this fraction of the height; at 0 there is no shift.
     */
    private float verticalShiftRatio = 0f; // 向下偏移量相对于高度的比例
    private Paint linePaint;

    public EnglishDrawable() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
    }

    @Override
    public void draw(Canvas canvas) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();

        // 绘制背景
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);

        // 计算绘制区域
        float verticalPadding = height * verticalPaddingRatio;
        float horizontalPadding = width * horizontalPaddingRatio;

        // 计算组间间距
        float groupSpacing = height * groupSpacingRatio;

        // 计算单组高度
        int totalGroups = 5;  // 总共绘图区分为5组
        // For example, height 1000 gives padding 100 and spacing 50, so 1000 - 200 - 200 = 600
        // remain, and each group is 120 high.
        float totalAvailableHeight = height - 2 * verticalPadding - (totalGroups - 1) * groupSpacing;  // 总高度减去内框和组间间距
        float eachGroupHeight = totalAvailableHeight / totalGroups;  // 每组的高度

        // 计算向下移动的偏移量
        float verticalShift = height * verticalShiftRatio;

        // 绘制线条（5组）
        for (int i = 0; i < totalGroups; i++) {
            // Group i starts below the top padding, after i groups and gaps; in the example, group
            // 2 starts at 2 * 170 + 100 = 440.
            float groupVerticalOffset = i * (eachGroupHeight + groupSpacing) + verticalPadding + verticalShift;
            // Five lines have four gaps, so the first and fifth lines lie on the group's top and
            // bottom edges, 30 apart in a 120-high group.
            float lineSpacing = eachGroupHeight / 4;  // 间距为每组高度的四分之一
            for (int j = 0; j < 5; j++) {  // 每组绘制5条线
                float y = groupVerticalOffset + j * lineSpacing;
                canvas.drawLine(horizontalPadding, y, width - horizontalPadding, y, linePaint);
            }
        }
    }

    @Override
    public MSPageBgDrawable clone() {
        EnglishDrawable clone = new EnglishDrawable();
        clone.bgColor = bgColor;
        // The setters are used so the clone's own Paint matches; the ratio fields have no setters,
        // so their defaults already match.
        clone.setLineColor(lineColor);
        clone.setLineWidth(lineWidth);

        return clone;
    }

    @Override
    public int getBgColor() {
        return bgColor;
    }

    @Override
    public int getLineColor() {
        return lineColor;
    }

    @Override
    public int getType() {
        return WBBgType.FOUR_LINE_THREE_GRID_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        lineColor = color;
        linePaint.setColor(lineColor);
    }

    @Override
    public void setBgColor(int color) {
        bgColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
        linePaint.setStrokeWidth(lineWidth);
    }

    @Override
    public void reload() {

    }

    @Override
    public void unload() {

    }

    @Override
    public boolean isSame(MSPageBgDrawable bgDrawable) {
        // Compares class, background colour and line colour; line width is not compared.
        return bgDrawable != null
            && getClass() == bgDrawable.getClass()
            && bgColor == ((EnglishDrawable) bgDrawable).getBgColor()
            && lineColor == ((EnglishDrawable) bgDrawable).getLineColor();
    }
}
