/*
 * Records a polyline in two parallel paths: moveTo and line2 add each point to both a dashed
 * stroke path and a fill path. onDraw fills a closed copy of the fill path with a translucent
 * paint, then strokes the dashed path over it through the single-path drawer. The constructor
 * hands the dashed path to that drawer, so points added later show up without resetting it.
 * getBound pads the dashed path's bounds by the stroke width, and both intersect methods always
 * return false.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer;

public class MSGraphicDashLine extends MSGraphic {

    private static final String TAG = "MSGraphicDashLine";
    private Path dashLinePath = new Path();
    private Path fillPath = new Path();
    private Paint fillPaint;
    private MSSinglePathDrawer singlePathDrawer;

    public MSGraphicDashLine() {
        super();
        singlePathDrawer = new MSSinglePathDrawer();
        // With the SRC transfer mode, the dashed stroke replaces the pixels under it, including
        // the translucent fill drawn just before, instead of blending with them.
        singlePathDrawer.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        singlePathDrawer.getPaint().setColor(Color.parseColor("#FF0000"));
        singlePathDrawer.getPaint().setStyle(Paint.Style.STROKE);
        singlePathDrawer.getPaint().setStrokeWidth(5);
        singlePathDrawer.getPaint().setPathEffect(new DashPathEffect(new float[]{20, 10, 5}, 0));
        // The drawer keeps this path object, so points appended later by moveTo and line2 appear
        // on the next draw.
        singlePathDrawer.setPath(dashLinePath);
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#33FF0000"));
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only the dashed path is checked; moveTo and line2 always add the same points to both paths.
     */
    public boolean isEmpty() {
        return dashLinePath.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }
        // Closing a copy leaves fillPath open, so later line2 calls keep extending the same figure
        // instead of starting after a closing edge.
        Path p = new Path(fillPath);
        p.close();
        canvas.drawPath(p, fillPaint);
        singlePathDrawer.draw(canvas);
    }

    @Override
    public void reload() {

    }

    @Override
    public void unload() {

    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int originWidth, int originHeight) {
    }

    @Override
    public RectF getBound() {
        RectF rectF = new RectF();
        float sw = singlePathDrawer.getPaint().getStrokeWidth();
        dashLinePath.computeBounds(rectF, true);
        // Each side is padded by the full stroke width; for example, width 5 turns x 10..50 into
        // 5..55.
        rectF.left -= sw;
        rectF.right += sw;
        rectF.top -= sw;
        rectF.bottom += sw;
        return rectF;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_DASHLINE;
    }

    public RectF moveTo(PointF pointF) {
        dashLinePath.moveTo(pointF.x, pointF.y);
        fillPath.moveTo(pointF.x, pointF.y);
        return null;
    }

    public RectF line2(PointF pointF) {
        dashLinePath.lineTo(pointF.x, pointF.y);
        fillPath.lineTo(pointF.x, pointF.y);
        return null;
    }

    public void end(PenPoint pp) {
    }

    @Override
    public void snapShot(Canvas snapShotCanvas) {

    }

    @Override
    public void addChild(MSGraphic childGraphic) {

    }

    @Override
    public boolean intersect(PointF point1, PointF point2) {
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    @Override
    public void transformEnd() {

    }
}
