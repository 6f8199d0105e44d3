/*
 * Fills the page with a solid colour and draws a square grid whose cell size is the largest that
 * lets 18 columns fit across or 8 rows fit down, whichever is smaller. draw stores the canvas size
 * on the first non-empty call, paints the background, then drawGrid strokes vertical and then
 * horizontal lines from the top-left corner. All lines go through one Paint, so every setter and
 * clone that changes colour or width also updates it.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class GridDrawable extends AbsBgDrawable {
    private static final String TAG = "MSPageGridDrawable";
    private int bgColor = DefaultBgColors.LightBgColor; // 背景色（可修改）
    private int lineColor = DefaultBgColors.ForegroundColor; // 线条色（可修改）
    private float lineWidth = 2.0f; // 线条宽度（可修改）
    private int targetCols = 18; // 目标显示列数（固定，不可修改）
    private int targetRows = 8; // 目标显示行数（固定，不可修改）
    private int width=-1;
    private int height=-1;
    /**
     * Single Paint for all grid lines; drawGrid takes colour and stroke from it alone, not from
     * lineColor or lineWidth.
     */
    private Paint linePaint=new Paint();

    public GridDrawable(){
        super();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
    }

    /**
     * 绘制背景
     * @param canvas 画布
     */
    private void drawBackground(Canvas canvas) {
        // SRC mode writes bgColor over every pixel including alpha, so nothing drawn earlier shows
        // through.
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
    }

    /**
     * 核心绘制方法：按18列x8行计算正方形格子大小，从画布左上角开始铺满网格线
     * @param canvas 画布
     */
    private void drawGrid(Canvas canvas) {
        // 画布宽高
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        // 计算单个正方形格子的边长（取宽高约束中小的那个）
        float cellWidth = canvasWidth / targetCols;//获取宽度最大格子
        float cellHeight = canvasHeight / targetRows;//获取高度最大格子
        // Example: 1800x900 gives 100 and 112.5, so squares are 100 px, set by the width.
        float cubeSize = Math.min(cellWidth, cellHeight);//取出宽高中最小的格子
        // Returns on a zero-sized canvas, which would otherwise feed a zero divisor into the
        // counts below.
        if (cubeSize <= 0) {
            return;
        }
        //  计算画布实际可容纳的格子数
        int actualCols = (int) Math.floor(canvasWidth / cubeSize);
        // For 1800x900 this is 18 columns and 9 rows, giving 19 vertical lines at x = 0 to 1800
        // and 10 horizontal lines at y = 0 to 900; a height with a remainder would leave an open
        // partial row at the bottom.
        int actualRows = (int) Math.floor(canvasHeight / cubeSize);

        // 绘制垂直线：y从0→画布高度
        for (int col = 0; col <= actualCols; col++) {
            float x = col * cubeSize;
            canvas.drawLine(x, 0, x, canvasHeight, linePaint);
        }
        // 绘制水平线：x从0→画布宽度
        for (int row = 0; row <= actualRows; row++) {
            float y = row * cubeSize;
            canvas.drawLine(0, y, canvasWidth, y, linePaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the first non-empty draw's size is kept; drawGrid reads the live canvas size.
        if(width<=0 || height<=0){
            width = canvas.getWidth();
            height = canvas.getHeight();
        }
        if(width==0 || height==0){
            return;
        }
        //绘制背景
        drawBackground(canvas);
        //绘制 - 18列x8行正方形网格
        drawGrid(canvas);

    }

    @Override
    public MSPageBgDrawable clone() {
        // A new instance starts with a default Paint, so colour and width are reapplied to it
        // after the fields are copied; the cached size is left at -1 for the clone to capture on
        // its own first draw.
        GridDrawable mDrawable = new GridDrawable();
        mDrawable.bgColor = this.bgColor;
        mDrawable.lineColor = this.lineColor;
        mDrawable.lineWidth = this.lineWidth;
        mDrawable.linePaint.setColor(this.lineColor);//重置线条画笔颜色
        mDrawable.linePaint.setStrokeWidth(this.lineWidth);//重置线条画笔宽度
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
        return WBBgType.GRIDLINE_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        this.lineColor = color;
        // The Paint is the only colour source for the lines; setBgColor needs no matching step
        // because drawBackground reads bgColor directly.
        linePaint.setColor(this.lineColor);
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

    @Override
    public boolean isSame(MSPageBgDrawable drawable) {
        // Only the class and both colours decide sameness; two instances that differ just in line
        // width compare as the same.
        return drawable!=null &&
                this.getClass()==drawable.getClass() &&
                this.getBgColor()==((GridDrawable) drawable).getBgColor()&&
                this.lineColor==((GridDrawable) drawable).getLineColor();

    }

    /**
     * 设置线条宽度（可动态修改）
     * @param lineWidth 线条宽度（单位：像素）
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        // 同步更新画笔宽度，保证绘制生效
        this.linePaint.setStrokeWidth(lineWidth);
    }
}
