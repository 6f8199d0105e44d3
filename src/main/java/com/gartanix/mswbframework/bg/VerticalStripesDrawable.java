/*
 * Draws a solid background with 21 evenly spaced vertical lines running the full height on top.
 * The constructor builds one Paint holding the line color and width, and the setters and clone
 * keep it in step with the fields. draw paints only once a non-empty canvas size has been stored.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

/**
 * 垂直线
 */
public class VerticalStripesDrawable extends AbsBgDrawable {
    private static final String TAG = "MSPageVerticalElevenLineDrawable";
    private int bgColor = DefaultBgColors.LightBgColor;
    private int lineColor = DefaultBgColors.ForegroundColor;
    private float lineWidth = 2F;
    private int width = -1;
    private int height = -1;
    private Paint linePaint;

    public VerticalStripesDrawable() {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(this.lineWidth);
        linePaint.setAntiAlias(true);
        linePaint.setColor(this.lineColor);
    }


    private void drawBackground(Canvas canvas) {
        // SRC replaces the pixels instead of blending, so a translucent bgColor stays translucent.
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
    }

    private void drawLines(Canvas canvas) {
        float mHeight = canvas.getHeight();
        float mWidth = canvas.getWidth();
        // Lines sit at i*width/22, so none falls on the edges; on a 1100 px wide canvas they run
        // from x=50 to x=1050 in steps of 50.
        int lineCount = 21;
        for (int i = 1; i <= lineCount; i++) {
            float x = i * mWidth / (lineCount + 1);
            canvas.drawLine(x, 0, x, mHeight, linePaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The size is stored from the first non-empty canvas only.
        if (this.width <= 0 || this.height <= 0) {
            this.width = canvas.getWidth();
            this.height = canvas.getHeight();
        }
        // Returns only while no non-empty canvas size has been stored; after that, draw paints on
        // every call.
        if (this.width == 0 || this.height == 0) {
            return;
        }
        drawBackground(canvas);
        drawLines(canvas);
    }

    @Override
    public MSPageBgDrawable clone() {
        // width and height are not copied, so the clone reads its size on its first draw.
        VerticalStripesDrawable verticalStripesDrawable = new VerticalStripesDrawable();
        verticalStripesDrawable.bgColor = bgColor;
        verticalStripesDrawable.lineColor = lineColor;
        verticalStripesDrawable.lineWidth = lineWidth;
        verticalStripesDrawable.linePaint.setColor(lineColor);
        verticalStripesDrawable.linePaint.setStrokeWidth(this.lineWidth);
        return verticalStripesDrawable;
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
        return WBBgType.VERTICAL_STRIPES_TYPE;
    }

    @Override
    public void setLineColor(int color) {
        this.lineColor = color;
        linePaint.setColor(lineColor);
    }

    @Override
    public void setBgColor(int color) {
        this.bgColor = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        linePaint.setStrokeWidth(lineWidth);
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
        // Only class, background color and line color are compared; line width is not.
        return bg != null
               && this.getClass() == bg.getClass()
               && this.getBgColor() == ((VerticalStripesDrawable)bg).getBgColor()
               && this.lineColor == ((VerticalStripesDrawable)bg).getLineColor();
    }
}
