/*
 * Paints a background of square cells laid out as a centered grid. Each cell gets a solid outline
 * and dashed midlines that split it into quarters. The constructor builds two Paint objects once.
 * The setters and clone keep those Paints in step with the line color and width fields. draw
 * checks a remembered canvas size, then fills the background before drawing the grid, so the lines
 * sit on top of the fill.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

/**
 * 田字格背景
 */
public class TianzigeDrawable extends AbsBgDrawable {
    private static final String TAG = "MSPageTianzigeDrawable";
    private int bgColor = DefaultBgColors.LightBgColor;
    private int lineColor = DefaultBgColors.ForegroundColor;
    /**
     * Stroke width shared by both Paints; setLineWidth and clone update the Paints along with this
     * field.
     */
    private float lineWidth = 2F;
    /**
     * rows and cols change only through setTargetCells, which keeps them positive, so the
     * divisions in drawTianzige never divide by zero.
     */
    private int rows = 5; // 默认5行
    private int cols = 11; // 默认11列
    /**
     * width and height stay at -1 until draw sees a canvas; they only gate drawing, since the
     * layout reads the canvas size directly.
     */
    private int width = -1;
    private int height = -1;
    private Paint solidPaint;
    private Paint dashPaint;

    public TianzigeDrawable() {
        solidPaint = new Paint();
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setStrokeWidth(this.lineWidth);
        solidPaint.setAntiAlias(true);
        solidPaint.setColor(this.lineColor);
        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(this.lineWidth);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(this.lineColor);
        // Dash pattern of 10 px drawn then 10 px skipped, starting at phase 0.
        float[] intervals = {10, 10};
        DashPathEffect dashEffect = new DashPathEffect(intervals, 0);
        dashPaint.setPathEffect(dashEffect);
    }

    private void drawBackground(Canvas canvas) {
        // SRC mode replaces the pixels, alpha included, instead of blending, so a translucent
        // bgColor leaves translucent pixels.
        canvas.drawColor(this.bgColor, PorterDuff.Mode.SRC);
    }

    private void drawTianzige(Canvas canvas) {
        float width = (float) canvas.getWidth();
        float height = (float) canvas.getHeight();
        // First pass: the largest square cell that fits both dimensions, used only to work out a
        // vertical margin.
        float widthCalculateDiff = width / cols;
        float heightCalculateDiff = height / rows;
        float cellSize = Math.min(widthCalculateDiff, heightCalculateDiff);
        float totalWidth = cellSize * cols;
        float totalHeight = cellSize * rows;
        float topBottomSpeace = (height - totalHeight) / 2;
        // The horizontal margin is set to 0.6 of the vertical one, so the second pass has side
        // margins to fit within.
        float leftRightSpeace = topBottomSpeace * 0.6f;
        float left = leftRightSpeace;
        float top = topBottomSpeace;
        float right = width - leftRightSpeace;
        float bottom = height - topBottomSpeace;
        float currentWidth = right - left;
        float currentHeight = bottom - top;
        // Second pass fits the cells inside the margined box; for a 1200x600 canvas the first cell
        // is 109.09, the margins 27.27 and 16.36, and the refit cell min(1167.27/11, 545.45/5) is
        // 106.12.
        widthCalculateDiff = currentWidth / cols;
        heightCalculateDiff = currentHeight / rows;
        cellSize = Math.min(widthCalculateDiff, heightCalculateDiff);
        totalWidth = this.cols * cellSize;
        totalHeight = this.rows * cellSize;
        // Recenter on the full canvas; in the 1200x600 example the grid is 1167.27x530.58 with
        // margins of 16.36 left and right and 34.71 top and bottom.
        leftRightSpeace = (width - totalWidth) / 2;
        topBottomSpeace = (height - totalHeight) / 2;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                left = j * cellSize + leftRightSpeace;
                top = i * cellSize + topBottomSpeace;
                right = left + cellSize;
                bottom = top + cellSize;
                // Neighboring cells share edges, so interior grid lines are stroked twice.
                canvas.drawRect(left, top, right, bottom, solidPaint);
                //绘制垂直虚线
                float lX = (left + right) / 2;
                float lStartY = top;
                float lEndY = bottom;
                canvas.drawLine(lX, lStartY, lX, lEndY, dashPaint);

                //绘制水平虚线
                float lStartX = left;
                float lEndX = right;
                float lY = (top + bottom) / 2;
                canvas.drawLine(lStartX, lY, lEndX, lY, dashPaint);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The size is stored from the first non-empty canvas only.
        if (this.width <= 0 || this.height <= 0) {
            this.width = canvas.getWidth();
            this.height = canvas.getHeight();
        }
        // Skips all drawing only while no non-empty canvas size has been stored.
        if (this.width == 0 || this.height == 0) {
            return;
        }
        drawBackground(canvas);
        drawTianzige(canvas);
    }

    @Override
    public MSPageBgDrawable clone() {
        // width and height are not copied, so the clone reads its size on its first draw.
        TianzigeDrawable tianzigeDrawable = new TianzigeDrawable();
        tianzigeDrawable.bgColor = bgColor;
        tianzigeDrawable.lineColor = lineColor;
        tianzigeDrawable.lineWidth = lineWidth;
        tianzigeDrawable.rows = rows;
        tianzigeDrawable.cols = cols;
        tianzigeDrawable.solidPaint.setColor(lineColor);
        tianzigeDrawable.solidPaint.setStrokeWidth(lineWidth);
        tianzigeDrawable.dashPaint.setColor(lineColor);
        tianzigeDrawable.dashPaint.setStrokeWidth(lineWidth);
        return tianzigeDrawable;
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
        return WBBgType.TIANZHI_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        this.lineColor = color;
        solidPaint.setColor(color);
        dashPaint.setColor(color);
    }

    @Override
    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        solidPaint.setStrokeWidth(lineWidth);
        dashPaint.setStrokeWidth(lineWidth);
    }

    /**
     * A zero or negative argument leaves that dimension unchanged, so either value can be set
     * alone.
     */
    public void setTargetCells(int rows, int cols) {
        if (rows > 0) {
            this.rows = rows;
        }
        if (cols > 0) {
            this.cols = cols;
        }
    }

    @Override
    public void reload() {
        // 不需要重新加载
    }

    @Override
    public void unload() {
        // 不需要卸载
    }

    @Override
    public boolean isSame(MSPageBgDrawable bg) {
        // Only class, background color and line color are compared; grid size and line width are
        // not.
        return bg != null
               && this.getClass() == bg.getClass()
               && this.getBgColor() == ((TianzigeDrawable)bg).getBgColor()
               && this.lineColor == ((TianzigeDrawable)bg).getLineColor();
    }

}
