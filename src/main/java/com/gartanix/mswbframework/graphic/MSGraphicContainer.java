/*
 * A rectangular graphic with a rounded fill that holds child graphics and draws them over its own
 * background. Its box is position plus innerSize, mapped through the transform matrix when one is
 * set, and both the bound and the hit tests use that box. Children are attached when added and
 * detached when removed. Selection state is pushed down to each of them.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import java.util.List;

public class MSGraphicContainer extends MSGraphic {

	protected Paint backgroundPaint;
	protected float backgroundXRadius;
	protected float backgroundYRadius;
	protected PointF position = new PointF();
	protected PointF innerSize = new PointF();

	public MSGraphicContainer() {
		backgroundPaint = new Paint();
		backgroundXRadius = 10;
		backgroundYRadius = 10;
		backgroundPaint.setColor(Color.RED);
		backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void addChild(MSGraphic graphic) {
        // Duplicates are ignored, so a child is added and attached only once.
        if(childList.contains(graphic)) {
            return;
        }
        childList.add(graphic);
        graphic.attachParent(this);
        calculateBound();
    }

    @Override
    public void reload() {

    }

    @Override
    public void unload() {

    }

    public void calculateBound() {

    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Counts as a hit only when an end point of the segment lies inside the bound; a segment
     * crossing the box with both ends outside returns false.
     */
    @Override
    public boolean intersect(PointF ptStart, PointF ptEnd) {
        RectF rect = getBound();
        Region region = new Region();
        Path path = new Path();
        path.addRect(rect, Path.Direction.CCW);
        // The clip equals the box truncated to ints, so the region is just the bound rectangle.
        Region clip = new Region((int)rect.left, (int)rect.top, (int)rect.right, (int)(rect.bottom));
        region.setPath(path, clip);
        if (region.contains((int)ptStart.x, (int)ptStart.y)) {
            return true;
        } else {
            return region.contains((int)ptEnd.x,(int)ptEnd.y);
        }
    }

    @Override
    public boolean intersect(Region region) {
        RectF rect = getBound();
        // Checks only the four bound corners, so a region lying inside the box without covering a
        // corner gives false.
        if (region.contains((int)rect.left, (int)rect.top) || region.contains((int)rect.left, (int)rect.bottom) || region.contains((int)rect.right, (int)rect.top) || region.contains((int)rect.right, (int)rect.bottom)) {
            return true;
        }
        return false;
    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int newWidth, int newHeight) {

    }

    @Override
    protected void onEndDraw(Canvas canvas) {
        super.onEndDraw(canvas);
        // Children draw after the container's own end-draw, in list order, so later-added children
        // appear on top.
        for (int i = 0; i < childList.size(); i++) {
            MSGraphic graphic = childList.get(i);
            graphic.draw(canvas);
        }
    }

    public List<MSGraphic> getChilds() {
        // Returns the live list; changing it directly skips attachParent and calculateBound.
        return childList;
    }

    public void removeChild(MSGraphic child) {
        childList.remove(child);
        child.dettachParent();
        calculateBound();
    }

    @Override
    public void transformEnd() {}

    @Override
    public void transform(Matrix m) {
        super.transform(m);
    }

    public RectF getBound() {
        RectF rect = new RectF(position.x, position.y, position.x + innerSize.x, position.y + innerSize.y);
        if(getTransformMatrix() != null) {
            getTransformMatrix().mapRect(rect);
        }
        return rect;
    }

    public PointF getPosition() {
        return position;
    }

    public int getFillColor() {
        return backgroundPaint.getColor();
    }

    protected void onDraw(Canvas canvas) {
	    // The float drawRoundRect overload needs API 21, so on older versions no background is
	    // drawn while the children still are.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			canvas.drawRoundRect(position.x, position.y, position.x + innerSize.x, position.y + innerSize.y, backgroundXRadius, backgroundYRadius, backgroundPaint);
		}
	}

    public PointF getInnerSize() {
        return innerSize;
    }

    public void setFillColor(int color) {
        backgroundPaint.setColor(color);
    }

    public void setPosition(float x,float y){
        position.x = x;
        position.y = y;
    }

    public void setInnerSize(float w,float h){
        innerSize.x = w;
        innerSize.y = h;
    }

    @Override
    public void setSelected(boolean selected) {
        // Children are updated before the container itself.
        for(int i=0; i<childList.size(); i++){
            childList.get(i).setSelected(selected);
        }
        super.setSelected(selected);
    }
}
