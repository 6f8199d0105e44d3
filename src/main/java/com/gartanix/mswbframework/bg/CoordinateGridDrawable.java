/*
 * Paints a solid background, a square grid and two thicker axes through the grid centre, each
 * ending in an open arrowhead. Cell size is the canvas width divided by a fixed column count, and
 * the row count is recomputed from the height on every draw. Colours and stroke widths are kept
 * both in fields and in two Paint objects, so the setters update both. clone copies the settings
 * into a new instance that builds its own paints.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class CoordinateGridDrawable extends AbsBgDrawable {
    private int bgColor = DefaultBgColors.DarkBgColor;
    private int gridColor = Color.parseColor("#33000000");
    private int axisColor = DefaultBgColors.ForegroundColor;
    private float lineWidth = 2f;
    /**
     * Fixed number of columns across the width, so a 1920-wide canvas gets cells of about 41.7 px.
     */
    private int targetCols = 46;

    private Paint gridPaint;
    private Paint axisPaint;
    /**
     * Set by each draw call, so it holds a meaningful value only after the first draw.
     */
    private int rows;

    public CoordinateGridDrawable() {
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(gridColor);

        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        // Axes are 1.5 times as thick as grid lines, and setLineWidth keeps that ratio.
        axisPaint.setStrokeWidth(lineWidth * 1.5f);
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(axisColor);
    }

    @Override
    public void draw(Canvas canvas) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();

        // 绘制背景
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);

        // 计算水平方向的网格大小，使其适配固定数量的列
        float cellSize = width / targetCols; // 每个单元格的大小
        // Rounding up makes the grid reach the full height: a 1080-high canvas with 41.7 px cells
        // gives ceil(25.9) = 26 rows, about 1085 px tall.
        rows = (int) Math.ceil(height / cellSize); // 根据高度和cellSize计算行数，确保填满高度

        float gridWidth = cellSize * targetCols; // 网格总宽度
        float gridHeight = cellSize * rows;     // 网格总高度

        // 计算网格的偏移量，确保最后一行填满整个高度
        float offsetX = (width - gridWidth) / 2;  // 水平偏移
        float offsetY = 0; // 竖直偏移，保持顶部对齐
        // gridWidth equals width apart from float rounding, so offsetX is effectively zero and the
        // grid starts at the left edge.
        float startX = offsetX;
        float startY = offsetY;
        float endX = startX + gridWidth;
        float endY = startY + gridHeight;

        // 绘制网格
        for (int col = 0; col < targetCols; col++) {
            // Lines are drawn at the left edge of each column, so the line at x = endX is not
            // drawn; the row loop below leaves out y = endY in the same way.
            float x = startX + col * cellSize;
            canvas.drawLine(x, startY, x, endY, gridPaint);
        }

        for (int row = 0; row < rows; row++) {
            float y = startY + row * cellSize;
            canvas.drawLine(startX, y, endX, y, gridPaint);
        }

        // 绘制坐标轴
        float axisX = startX + gridWidth / 2;  // 竖轴的位置（网格中心）
        // The grid starts at y = 0, so this is half the grid height, e.g. 542.6 rather than 540 in
        // the 1080 example, because the rows overshoot.
        float axisY = gridHeight / 2;          // 横轴的位置（网格中心）

        // 绘制横轴（水平轴）
        canvas.drawLine(startX, axisY, endX, axisY, axisPaint);
        // The horizontal axis gets its arrow at the right end and the vertical axis at the top.
        drawArrow(canvas, endX, axisY, true);

        // 绘制竖轴（垂直轴）
        canvas.drawLine(axisX, startY, axisX, endY, axisPaint);
        drawArrow(canvas, axisX, startY, false);
    }

    /**
     * Draws two strokes from the tip at (x, y), each reaching back 20 px along the axis and 10 px
     * to one side; horizontal arrows point right and vertical ones point up.
     */
    private void drawArrow(Canvas canvas, float x, float y, boolean isHorizontal) {
        float arrowSize = 20;
        Path path = new Path();
        if (isHorizontal) {
            path.moveTo(x, y);
            path.lineTo(x - arrowSize, y - arrowSize / 2);
            path.moveTo(x, y);
            path.lineTo(x - arrowSize, y + arrowSize / 2);
        } else {
            path.moveTo(x, y);
            path.lineTo(x - arrowSize / 2, y + arrowSize);
            path.moveTo(x, y);
            path.lineTo(x + arrowSize / 2, y + arrowSize);
        }
        canvas.drawPath(path, axisPaint);
    }

    @Override
    public MSPageBgDrawable clone() {
        // Axis colour and width go through the setters so the new instance's paints match the
        // copied values.
        CoordinateGridDrawable newDrawable = new CoordinateGridDrawable();
        newDrawable.bgColor = this.bgColor;
        newDrawable.gridColor = this.gridColor;
        newDrawable.setAxisColor(this.axisColor);
        newDrawable.setLineWidth(this.lineWidth);
        newDrawable.targetCols = this.targetCols;
        return newDrawable;
    }

    @Override
    public int getBgColor() {
        return bgColor;
    }

    @Override
    public int getLineColor() {
        // Reports the axis colour as the line colour; setLineColor likewise changes only the axes.
        return axisColor;
    }

    @Override
    public int getType() {
        return WBBgType.CARTESIAN_PLANE_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        axisColor = color;
        axisPaint.setColor(axisColor);
    }

    public void setAxisColor(int color) {
        axisColor = color;
        axisPaint.setColor(axisColor);
    }

    @Override
    public void setBgColor(int color) {
        bgColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
        gridPaint.setStrokeWidth(lineWidth);
        axisPaint.setStrokeWidth(lineWidth * 1.5f);
    }

    @Override
    public void reload() {

    }

    @Override
    public void unload() {

    }

    @Override
    public boolean isSame(MSPageBgDrawable bgDrawable) {
        // Equality covers class, background colour and axis colour only; grid colour and line
        // width are not compared.
        return bgDrawable != null
            && getClass() == bgDrawable.getClass()
            && bgColor == ((CoordinateGridDrawable) bgDrawable).getBgColor()
            && getLineColor() == ((CoordinateGridDrawable) bgDrawable).getLineColor();
    }
}
