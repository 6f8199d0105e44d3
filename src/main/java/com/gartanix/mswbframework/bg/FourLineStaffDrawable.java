/*
 * Draws four groups of four horizontal lines between top and bottom margins of 10% of the canvas
 * height. The outer lines of each group are solid and the inner ones dashed. The first non-empty
 * canvas size is stored only to decide whether to draw; the line geometry comes from the canvas
 * being drawn. Colour and width are kept both in fields and in two Paint objects, which the
 * setters update together.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class FourLineStaffDrawable extends AbsBgDrawable {
    private static final String TAG = "MSPageFourLineStaffDrawable";

    private int bgColor = DefaultBgColors.LightBgColor;
    private int lineColor = DefaultBgColors.ForegroundColor;
    private float lineWidth = 2.0f;
    private Paint solidPaint; // 用于绘制两边的实线
    private Paint dashPaint;  // 用于绘制中间的虚线
    private float sidePadding = 60;

    private int width = -1;
    private int height = -1;

    public FourLineStaffDrawable() {
        solidPaint = new Paint();
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setStrokeWidth(lineWidth);
        solidPaint.setAntiAlias(true);
        solidPaint.setColor(lineColor);

        // Copying solidPaint gives the dashed paint the same style, width, anti-aliasing and
        // colour before the dash effect is added; the two are separate objects, so setters must
        // update both.
        dashPaint = new Paint(solidPaint);
        // 15 px dashes alternate with 15 px gaps, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
    }

    private void drawStaff(Canvas canvas) {
        float viewHeight = canvas.getHeight();
        float viewWidth = canvas.getWidth();
        float headerHeight = viewHeight * 0.1f; // 顶部预留 10% 空白
        float footerHeight = viewHeight * 0.1f; // 底部预留 10% 空白
        float availableHeight = viewHeight - headerHeight - footerHeight;

        // The margins take 20% of the height, so this is zero or less only when the canvas height
        // is zero or less.
        if (availableHeight <= 0) {
            return;
        }

        int groupCount = 4; // 分成 4组
        int linesPerGroup = 4;

        // 每组的高度
        float groupHeight = availableHeight / groupCount;

        for (int group = 0; group < groupCount; group++) {
            float groupStartY = group * groupHeight + headerHeight; // 从顶部预留位置开始绘制
            // Four lines with five gaps keep every line off the group edges; a 1000-high canvas
            // has 800 px available, 200 per group and 40 between lines, so the first group's lines
            // are at 140, 180, 220 and 260.
            float lineSpacing = groupHeight / (linesPerGroup + 1);

            for (int line = 0; line < linesPerGroup; line++) {
                // 每条线的 Y 坐标
                float y = groupStartY + (line + 1) * lineSpacing;

                // Each end is inset by 3% of the width, e.g. 57.6 px on a 1920-wide canvas.
                float originSidePadding = viewWidth * 0.03f; // 两端各留白 3%
                float adjustedSidePadding = originSidePadding;
                float startX = originSidePadding;
                float endX = viewWidth - adjustedSidePadding;

                // 选择实线或虚线绘制
                if (line == 0 || line == linesPerGroup - 1) {
                    // The first and last lines of each group are solid, and the middle two are
                    // dashed.
                    canvas.drawLine(startX, y, endX, y, solidPaint);
                } else {
                    canvas.drawLine(startX, y, endX, y, dashPaint);
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Size is latched from the first non-empty canvas; later canvases of another size do not
        // update it.
        if (width <= 0 || height <= 0) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }

        // A zero-sized canvas suppresses the draw, background included.
        if (width == 0 || height == 0)
            return;

        drawBackground(canvas);
        drawStaff(canvas);
    }

    @Override
    public MSPageBgDrawable clone() {
        FourLineStaffDrawable r = new FourLineStaffDrawable();
        r.bgColor = bgColor;
        // Setters are used so the new instance's two paints pick up the copied colour and width.
        r.setLineColor(lineColor);
        r.setLineWidth(lineWidth);
        r.sidePadding = sidePadding;
        return r;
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
        return WBBgType.STAFF_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        lineColor = color;
        solidPaint.setColor(lineColor);
        dashPaint.setColor(lineColor);
    }

    @Override
    public void setBgColor(int color) {
        bgColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
        solidPaint.setStrokeWidth(lineWidth);
        dashPaint.setStrokeWidth(lineWidth);
    }

    public void setSidePadding(float padding) {
        sidePadding = padding;
    }

    @Override
    public void reload() {
        // No-op
    }

    @Override
    public void unload() {
        // No-op
    }

    @Override
    public boolean isSame(MSPageBgDrawable bgDrawable) {
        // Compares class, background colour and line colour; line width is not compared.
        return bgDrawable != null
            && getClass() == bgDrawable.getClass()
            && bgColor == ((FourLineStaffDrawable) bgDrawable).getBgColor()
            && lineColor == ((FourLineStaffDrawable) bgDrawable).getLineColor();
    }
}
