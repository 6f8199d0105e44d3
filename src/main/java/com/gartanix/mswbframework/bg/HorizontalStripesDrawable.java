/*
 * Paints a solid background and 11 horizontal lines that split the canvas height into 12 equal
 * bands, each line spanning the full width. draw records the size on the first non-empty call,
 * then fills and draws; drawLines computes positions from the live canvas each time, so they
 * follow any size change. setLineColor, setLineWidth and clone keep the single Paint's colour and
 * stroke matching the fields.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

/**
 * 绘制11根横线而已
 */
public class HorizontalStripesDrawable extends AbsBgDrawable {
    private static final String TAG = "MSPageElevenLineDrawable";
    // 可配置的颜色/线宽
    private int bgColor = DefaultBgColors.LightBgColor;       // 背景色
    private int lineColor = DefaultBgColors.ForegroundColor;    // 线色
    private float lineWidth = 2f;                   // 线宽
    // 画布宽高（初始化为-1，首次绘制赋值）
    private int width = -1;
    private int height = -1;
    // 画笔（复用以提升性能）
    private Paint linePaint =new Paint();
    public HorizontalStripesDrawable(){
        super();
        // 初始化画笔
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
    }

    private void drawBackground(Canvas canvas){
        // SRC mode replaces pixels outright, alpha included, so the background is not blended with
        // what was there before.
        canvas.drawColor(this.bgColor, PorterDuff.Mode.SRC);
    }

    /**
     * 绘制线
     * @param canvas 画布
     */
    private void drawLines(Canvas canvas) {
        float canvasHeight = canvas.getHeight();
        float canvasWidth = canvas.getWidth();
        int totalLines = 11; // 总线数
        int intervalCount = totalLines + 1; // 总间隔数：线数+1
        // 仅绘制总线数（避免循环外多余线段）
        for (int i = 1; i <= totalLines; i++) {
            // Multiplying before dividing keeps each position exact: a height of 1200 gives y =
            // 100, 200 ... 1100, so the bands above the first line and below the last are also 100
            // px.
            float y = i * canvasHeight / intervalCount;

            canvas.drawLine(0, y, canvasWidth, y, linePaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // 首次绘制赋值画布宽高
        if(width<=0 || height<=0){
            // Only the first non-empty draw's size is kept; drawLines reads the live canvas size.
            width = canvas.getWidth();
            height = canvas.getHeight();
        }
        if(width==0 || height==0){
            return;
        }
        //绘制背景
        drawBackground(canvas);
        //绘制11根线
        drawLines(canvas);

    }

    @Override
    public MSPageBgDrawable clone() {
        // A fresh instance holds a default-coloured Paint, so copying the fields alone would not
        // change what it draws; the two Paint setters below apply them.
        HorizontalStripesDrawable mDrawable=new HorizontalStripesDrawable();
        mDrawable.bgColor=this.bgColor;
        mDrawable.lineColor=this.lineColor;
        mDrawable.lineWidth=this.lineWidth;
        mDrawable.linePaint.setColor(this.lineColor);//重置线条画笔颜色
        mDrawable.linePaint.setStrokeWidth(this.lineWidth);//重置线条画笔宽度
        return mDrawable;
    }

    @Override
    public int getBgColor() {
        return this.bgColor;
    }

    @Override
    public int getLineColor() {
        return this.lineColor;
    }

    @Override
    public int getType() {
        return WBBgType.HORIZONTAL_STRIPES_TYPE;
    }

    @Override
    public void reload() {

    }

    @Override
    public void setBgColor(int color) {
        this.bgColor =color;
    }

    @Override
    public void setLineColor(int color) {
        this.lineColor=color;
        // drawLines takes its colour only from the Paint, which is why it changes here; setBgColor
        // needs no such step since drawBackground reads the field.
        linePaint.setColor(this.lineColor);//重置线条画笔颜色
    }

    @Override
    public void unload() {

    }

    @Override
    public boolean isSame(MSPageBgDrawable drawable) {
        // Line width is not compared, so two stripe backgrounds with the same colours count as the
        // same.
        return drawable!=null &&
                this.getClass()==drawable.getClass() &&
                this.getBgColor()==((HorizontalStripesDrawable) drawable).getBgColor()&&
                this.lineColor==((HorizontalStripesDrawable) drawable).getLineColor();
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
