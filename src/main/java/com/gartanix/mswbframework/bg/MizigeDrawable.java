/*
 * Draws a page of square character-practice cells, 5 rows by 11 columns by default, each with a
 * solid outline and dashed vertical, horizontal and two diagonal guide lines. drawMizige sizes the
 * cells in two passes: fitting the grid into the canvas yields a vertical margin, a horizontal
 * margin of 0.6 times that is derived from it, and the cells are refitted into what remains and
 * centred. Two Paints share colour and width, one solid for outlines and one dashed for guides, so
 * setLineColor, setLineWidth and clone update both.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

/**
 * 绘制米字格
 */
public class MizigeDrawable extends AbsBgDrawable {
    private static final String TAG = "MizigeDrawable";
    private int bgColor = DefaultBgColors.LightBgColor;
    private int lineColor = DefaultBgColors.ForegroundColor;
    private float lineWidth = 2f;

    // 行列数（可被外部调整）
    private int rows = 5;// 行数
    private int cols = 11; //列数

    private int width = -1;
    private int height = -1;

    private Paint solidPaint = new Paint();//外框画笔
    private Paint dashPaint; //米字格虚线画笔

    public MizigeDrawable() {
        super();
        // 初始化外框画笔
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setStrokeWidth(lineWidth);
        solidPaint.setAntiAlias(true);
        solidPaint.setColor(lineColor);

        // 初始化虚线画笔
        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(lineWidth);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(lineColor);
        // Dashes of 10 px alternate with 10 px gaps, with phase 0 so each line starts on a dash.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
    }

    private void drawMizige(Canvas canvas) {
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        // 计算图纸最大可能的单元格尺寸（适配canvas）
        float cellW = canvasWidth / cols;
        float cellH = canvasHeight / rows;
        // First pass: the largest square that lets all cells fit both ways. On a 2200x1200 canvas
        // the candidates are 200 and 240, so cells are 200 and the grid is 2200 by 1000.
        float cellSize = Math.min(cellW, cellH);

        // 计算图纸总尺寸
        float workWidth = cellSize * cols;
        float workHeight = cellSize * rows;

        // 计算图纸整体边距
        float offsetY = (canvasHeight - workHeight) / 2f;  // 垂直边距
        // In the example offsetY is (1200 - 1000) / 2 = 100 and offsetX is 60. When height sets
        // the first pass the grid already fills the height, both margins are 0, and the second
        // pass changes nothing.
        float offsetX = offsetY*0.6f;  // 水平边距取垂直边距的0.6倍
        // 计算绘制范围
        float startX = offsetX;
        float startY = offsetY;
        float endX = canvasWidth - offsetX;
        float endY = canvasHeight - offsetY;

        // 重新计算单元格尺寸和图纸尺寸（基于缩小后的区域）
        float availableWidth = endX - startX;
        float availableHeight = endY - startY;

        cellW = availableWidth / cols;
        cellH = availableHeight / rows;
        // Second pass on the 2080 by 1000 area: 189.09 against 200, so cells shrink to about
        // 189.09 px to leave room for the side margins.
        cellSize = Math.min(cellW, cellH);  // 取较小值保持比例

        // 重新计算实际绘制的总宽高
        float actualWorkWidth = cellSize * cols;
        float actualWorkHeight = cellSize * rows;

        // 重新计算偏移使图纸居中
        float actualOffsetX = (canvasWidth - actualWorkWidth) / 2f;
        // Centring uses the final grid size, not the margins above: in the example the offsets
        // come to 60 and about 127.27, so the vertical margin grows as cells shrink.
        float actualOffsetY = (canvasHeight - actualWorkHeight) / 2f;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // 计算格子左上角和右下角
                float left = col * cellSize + actualOffsetX;
                float top = row * cellSize + actualOffsetY;
                float right = left + cellSize;
                float bottom = top + cellSize;
                // 绘制格子实线外框
                canvas.drawRect(left, top, right, bottom, solidPaint);
                // 绘制格子内十字虚线（米字格）
                float centerX = (left + right) / 2;
                float centerY = (top + bottom) / 2;
                // 绘制垂直虚线（从上到下中心线）
                canvas.drawLine(centerX, top, centerX, bottom, dashPaint);
                // 绘制水平虚线（从左到右中心线）
                canvas.drawLine(left, centerY, right, centerY, dashPaint);
                // 绘制左上角到右下角的对角虚线（米字格对角线）
                canvas.drawLine(left, top, right, bottom, dashPaint);
                // 绘制右上角到左下角的对角虚线（米字格对角线）
                canvas.drawLine(right, top, left, bottom, dashPaint);
            }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        if (width <= 0 || height <= 0) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }
        // Only the first non-empty draw's size is kept; drawMizige reads the live canvas size.
        if (width == 0 || height == 0) {
            return;
        }
        //第一步：绘制背景
        drawBackground(canvas);
        //第二步：核心绘制 - 绘制米字格
        drawMizige(canvas);

    }

    @Override
    public MSPageBgDrawable clone() {
        // rows and cols are copied along with the colours, and both Paints of the new instance
        // need colour and width reapplied because its constructor gave them defaults.
        MizigeDrawable mDrawable = new MizigeDrawable();
        mDrawable.bgColor = this.bgColor;
        mDrawable.lineColor = this.lineColor;
        mDrawable.lineWidth = this.lineWidth;
        mDrawable.rows = this.rows;
        mDrawable.cols = this.cols;
        mDrawable.solidPaint.setColor(this.lineColor);//重置线条画笔颜色
        mDrawable.solidPaint.setStrokeWidth(this.lineWidth);//重置线条画笔宽度
        mDrawable.dashPaint.setColor(this.lineColor);//重置线条画笔颜色
        mDrawable.dashPaint.setStrokeWidth(this.lineWidth);//重置线条画笔宽度
        return mDrawable;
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
        return WBBgType.MIZI_GRID_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        lineColor = color;
        solidPaint.setColor(color);
        dashPaint.setColor(color);
    }

    @Override
    public void setBgColor(int color) {
        this.bgColor = color;
    }

    @Override
    public void reload() {

    }

    @Override
    public void unload() {

    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        solidPaint.setStrokeWidth(lineWidth);
        dashPaint.setStrokeWidth(lineWidth);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    /**
     * 设置格子行列数，非正数的值被忽略
     *
     * @param rows 多少行
     * @param cols 多少列
     */
    public void setTargetCells(int rows, int cols) {
        // Keeping both counts positive ensures the divisions in drawMizige never use a zero
        // divisor.
        if (rows > 0) this.rows = rows;
        if (cols > 0) this.cols = cols;
    }

    @Override
    public boolean isSame(MSPageBgDrawable drawable) {
        // Only the class and both colours are compared; rows, cols and line width are not.
        return drawable!=null &&
                this.getClass()==drawable.getClass() &&
                this.getBgColor()==((MizigeDrawable) drawable).getBgColor()&&
                this.lineColor==((MizigeDrawable) drawable).getLineColor();
    }
}
