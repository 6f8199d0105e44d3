/*
 * Fills the page with a solid colour and draws evenly spaced horizontal and vertical lines every
 * gridStep pixels, starting one step in from the top and left edges. The defaults are a fixed dark
 * background with white lines and a 120 px step, halved when Is2KApp() returns true. draw captures
 * the canvas size once it is non-zero, then paints the background, the horizontal lines and the
 * vertical lines in that order.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class GridLineDrawable extends AbsBgDrawable {
    private static final String TAG = "MSPageGridLineDrawable";
    private static final int SCREEN_WIDTH = 3840;
    private static final int SCREEN_HEIGHT = 2160;
    private int color;
    private int lineColor;
    private int width = -1;
    private int height = -1;
    private float strokeSize;
    private float gridStep;
    private Paint gridLinePaint;

    public GridLineDrawable() {
        this.color = Color.parseColor("#016257");
        this.lineColor = Color.parseColor("#ffffff");
        this.strokeSize = 2f;
        this.gridStep = 120; // default grid spacing in pixels
        this.gridLinePaint = new Paint();

        // The halving happens once, at construction; clone then overwrites gridStep with the
        // source's value, so a clone keeps the step its original computed.
        if (Is2KApp()) {

            gridStep = gridStep / 2;

        }

    }


    private void drawBackground(Canvas canvas) {
        canvas.drawColor(this.color, PorterDuff.Mode.SRC);
    }

    private void drawHorizontalLine(Canvas canvas) {
        // Stroke and colour are set on the Paint at every draw, so setLineColor needs no Paint
        // update, and because clone hands its Paint object to the copy, each instance still draws
        // with its own values.
        this.gridLinePaint.setStrokeWidth(this.strokeSize);
        this.gridLinePaint.setColor(this.lineColor);
        // Lines start at gridStep and stop before the far edge, so none falls on a border: a
        // height of 1080 with step 120 gives y = 120, 240 ... 960, eight lines.
        for(float y = this.gridStep; y < (float)canvas.getHeight(); y += this.gridStep) {
            canvas.drawLine(0.0F, y, (float)canvas.getWidth(), y, this.gridLinePaint);
        }

    }

    private void drawVerticalLine(Canvas canvas) {
        this.gridLinePaint.setStrokeWidth(this.strokeSize);
        this.gridLinePaint.setColor(this.lineColor);
        for(float x = this.gridStep; x < (float)canvas.getWidth(); x += this.gridStep) {
            canvas.drawLine(x, 0.0F, x, (float)canvas.getHeight(), this.gridLinePaint);
        }

    }


    @Override
    public MSPageBgDrawable clone() {
        GridLineDrawable gridLineDrawable= new GridLineDrawable();
        gridLineDrawable.color = this.color;
        gridLineDrawable.width = this.width;
        gridLineDrawable.height = this.height;
        gridLineDrawable.strokeSize = this.strokeSize;
        gridLineDrawable.lineColor = this.lineColor;
        gridLineDrawable.gridStep = this.gridStep;
        gridLineDrawable.gridLinePaint = this.gridLinePaint;
        return gridLineDrawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if (width <= 0 || height <= 0) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }
        // Only the first non-empty draw's size is kept and checked here.
        if (width==0 || height ==0){
            return;
        }
        drawBackground(canvas);  // 背景颜色
        drawHorizontalLine(canvas);      // 水平网格线
        drawVerticalLine(canvas);

    }

    public int getColor() {
        return this.color;
    }



    @Override
    public int getBgColor() {
        return this.color;
    }

    @Override
    public int getLineColor() {
        return this.lineColor;
    }

    @Override
    public int getType() {
        return WBBgType.GRIDLINE_TYPE;
    }

    @Override
    public void reload() {

    }

    @Override
    public void setBgColor(int color) {
        this.color = color;
    }

    @Override
    public void setLineColor(int color) {
        this.lineColor = color;
    }

    @Override
    public void unload() {

    }
}
