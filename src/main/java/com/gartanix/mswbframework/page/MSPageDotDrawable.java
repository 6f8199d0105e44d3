/*
 * Paints a page background as a solid fill with a square grid of thin lines every 60 pixels. draw
 * clears the canvas to color in SRC mode, then draws horizontal lines followed by vertical ones
 * with one shared paint. Nothing is cached between draws, so reload and unload have nothing to do.
 */
package com.gartanix.mswbframework.page;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class MSPageDotDrawable extends MSPageBgDrawable {
    private static final String TAG = "MSPageDotDrawable";
    private static final int SCREEN_WIDTH = 3840;
    private static final int SCREEN_HEIGHT = 2160;

    /**
     * 表格颜色
     */
    private int lineColor = Color.parseColor("#000000");

    private int dotColor = Color.parseColor("#000000");

    /**
     * 背景颜色
     */
    private int color = Color.parseColor("#016257");
    /**
     * -1 means not captured yet; both are taken from the first canvas drawn and never updated, and
     * only serve to skip drawing when that first canvas had zero width or height.
     */
    private int width = -1, height = -1;
    /**
     * 表格间距
     */
    private float gridStep = 60;

    private Paint gridLinePaint = new Paint();
    private float strokeSize = 2f;

    private void drawBackground(Canvas canvas) {
        // 画背景色
        canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    private void drawHorizontalLine(Canvas canvas) {
        gridLinePaint.setStrokeWidth(strokeSize);
        gridLinePaint.setColor(lineColor);
        // Starts one step in, not at zero, so there is no line on the top edge; a 200-pixel-high
        // canvas gets lines at 60, 120 and 180.
        for (float y = gridStep; y < canvas.getHeight(); y += gridStep) {
            canvas.drawLine(0, y, canvas.getWidth(), y, gridLinePaint);
        }
    }

    private void drawVerticalLine(Canvas canvas) {
        gridLinePaint.setStrokeWidth(strokeSize);
        gridLinePaint.setColor(lineColor);
        for (float x = gridStep; x < canvas.getWidth(); x += gridStep) {
            canvas.drawLine(x, 0, x, canvas.getHeight(), gridLinePaint);
        }
    }

    @Override
    public MSPageBgDrawable clone() {
        // Only the fill and line colors are copied; the copy starts with its own uncaptured size
        // and the default spacing and stroke.
        MSPageDotDrawable drawable = new MSPageDotDrawable();
        drawable.setColor(this.getColor());
        drawable.setLineColor(this.getLineColor());

        return drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if (width == -1 || height == -1) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }

        if (width == 0 || height == 0)
            return;

        drawBackground(canvas);
        drawHorizontalLine(canvas);
        drawVerticalLine(canvas);
    }

    public int getColor() {
        return color;
    }

    public int getLineColor() {
        return lineColor;
    }

    @Override
    public int getType() {
        return MSPageBgType.DOT_BG;
    }

    @Override
    public void reload() {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineColor(int color) {
        this.lineColor = color;
    }

    @Override
    public void snapShot(Canvas canvas) {
        // A snapshot is produced by exactly the same drawing path as the on-screen background.
        draw(canvas);
    }

    @Override
    public void unload() {
    }
}
