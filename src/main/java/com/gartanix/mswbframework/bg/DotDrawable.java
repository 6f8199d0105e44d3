/*
 * Fills the canvas with a background colour, then a regular lattice of filled circles. The spacing
 * is recomputed from the global scale factor on every draw. The first non-empty canvas fixes the
 * stored width and height, which only decide whether drawing happens; the dot loops use the size
 * of the canvas being drawn. clone copies every field into a new instance.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class DotDrawable extends AbsBgDrawable {

    private static final String TAG = "MSPageDotDrawable";

    private int color = DefaultBgColors.DarkBgColor;
    private int dotColor = DefaultBgColors.DotColor;
    /**
     * Diameter; drawDots uses half of it as the circle radius.
     */
    private float dotSize = 4f;
    /**
     * draw overwrites this from the scale factor, so a value passed to setDotSpacing lasts only
     * until the next draw.
     */
    private float dotSpacing = 30f;
    private Paint dotPaint = new Paint();
    /**
     * -1 means not yet measured; draw reads the canvas size again while either dimension is not
     * positive.
     */
    private int width = -1;
    private int height = -1;

    /**
     * Create a new DotDrawable with default parameter.
     */
    public DotDrawable() {
        dotPaint.setStyle(Paint.Style.FILL);
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    private void drawDots(Canvas canvas) {
        dotPaint.setColor(dotColor);
        // Dots start half a spacing in from the top-left corner and step by dotSpacing while
        // inside the canvas, e.g. spacing 30 on a 100-wide canvas gives columns at 15, 45 and 75.
        float x = dotSpacing / 2f;

        while (x < canvas.getWidth()) {
            float y = dotSpacing / 2f;
            while (y < canvas.getHeight()) {
                canvas.drawCircle(x, y, dotSize / 2f, dotPaint);
                y += dotSpacing;
            }
            x += dotSpacing;
        }
    }

    @Override
    public MSPageBgDrawable clone() {
        DotDrawable r = new DotDrawable();
        r.color = this.color;
        r.dotColor = this.dotColor;
        r.dotSize = this.dotSize;
        r.dotSpacing = this.dotSpacing;
        r.width = this.width;
        r.height = this.height;
        // The copy shares this Paint object; drawDots sets the colour on every call, so each
        // instance still draws with its own dotColor.
        r.dotPaint = this.dotPaint;
        return r;
    }

    @Override
    public void draw(Canvas canvas) {
        // Size is latched from the first non-empty canvas drawn; later canvases of another size do not
        // update it.
        if (width <= 0 || height <= 0) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        }

        // A zero-sized canvas skips drawing, including the background.
        if (width == 0 || height == 0)
            return;

        float scaleFactor = GlobalDataManager.getInstance().getScaleFactor();
        // Floored to whole pixels, e.g. a scale factor of 1.5 gives 45 and 1.33 gives 39.
        dotSpacing = (float) Math.floor(30 * scaleFactor);
        drawBackground(canvas);
        drawDots(canvas);
    }

    @Override
    public int getBgColor() {
        return color;
    }

    @Override
    public int getLineColor() {
        // Dots have no lines, so 0 is reported and setLineColor ignores its argument.
        return 0;
    }

    public int getDotColor() {
        return dotColor;
    }

    public float getDotSize() {
        return dotSize;
    }

    public float getDotSpacing() {
        return dotSpacing;
    }

    @Override
    public int getType() {
        return WBBgType.DOT_TYPE;
    }

    @Override
    public void setBgColor(int bgColor) {
        this.color = bgColor;
    }

    @Override
    public void setLineColor(int color) {
        // Not support: Dot drawable do NOT have any line
    }

    public void setDotColor(int dotColor) {
        this.dotColor = dotColor;
    }

    public void setDotSize(float dotSize) {
        this.dotSize = dotSize;
    }

    public void setDotSpacing(float dotSpacing) {
        this.dotSpacing = dotSpacing;
    }

    @Override
    public void reload() {
        // Not support: Currently only generate drawable, without any file resource
    }

    @Override
    public void unload() {
        // Not support: Currently only generate drawable, without any file resource
    }

    @Override
    public boolean isSame(MSPageBgDrawable bgDrawable) {
        // Compares class, background colour and dot colour; dot size and spacing are not compared.
        return bgDrawable != null
                && getClass() == bgDrawable.getClass()
                && getBgColor() == ((DotDrawable) bgDrawable).getBgColor()
                && dotColor == ((DotDrawable) bgDrawable).dotColor;
    }
}
