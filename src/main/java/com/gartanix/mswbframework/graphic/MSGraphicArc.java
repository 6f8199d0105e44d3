/*
 * Models an arc or pie-slice shape on an Android canvas. A center, a start point and a signed
 * sweep in degrees (rotation) define a Path that onDraw strokes or fills, and unless the shape is
 * a plain arc, the sweep size is drawn as a label beside the center. Each geometry setter rebuilds
 * toDrawPath once the points it needs are known. The path stays in untransformed coordinates: the
 * transform matrix is applied on demand for bounds and hit tests, while transformEnd caches mapped
 * copies of the points for region tests. Erasure and selection tests sample the path into a
 * polyline and measure against it.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSGraphicArc extends MSGraphic  implements MSErasureIntersectsInterface {

    /**
     * Applied to the stroke paint at every draw; setAlpha clamps it to 0–255, while modify stores
     * it as given.
     */
    private int alpha = 255;//透明度
    private PointF centerPoint = null;
    private float endAngle = 0f;
    private PointF endPoint = null;
    private boolean isDrawEnd = true;
    /**
     * Distance from center to start point, recomputed whenever either of them changes; it is the
     * half-side of the square passed to arcTo.
     */
    private float radius = 0f;//r
    /**
     * Signed sweep passed to arcTo after startAngle; a size of 360 or more makes the non-pure path
     * a full circle.
     */
    private float rotation = 0f;//在最初的start和center构建的圆的基础上的旋转角度
    /**
     * Degrees of the start point around the center, used as arcTo's start angle; set by the start
     * and center setters and by rebuildPureArcPath.
     */
    private float startAngle = 0f;
    private PointF startPoint = null;
    private Paint textPaint;
    private Paint toDrawPaint;
    private Path toDrawPath;
    /**
     * When true, the path is the arc alone without the two radius lines, no label is drawn, and
     * the center is ignored by intersect(Region).
     */
    private boolean pureArc;
    private float strokeSizeOrigin;

    public MSGraphicArc() {
        textPaint = new Paint();
        toDrawPaint = new Paint();
        toDrawPath = new Path();

        // Default style is stroke; the "fill" key in modify can switch it to FILL.
        this.toDrawPaint.setStyle(Paint.Style.STROKE);
        this.toDrawPaint.setAntiAlias(true);
        this.toDrawPaint.setDither(true);


        this.textPaint.setTextSize(20f);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(true);

    }

    /**
     * Copies of the three points in canvas coordinates: the setters write the raw values and
     * transformEnd overwrites them with matrix-mapped ones; intersect(Region) reads them.
     */
    private PointF transformedCenterPoint = new PointF();
    private PointF transformedEndPoint = new PointF();
    private PointF transformedStartPoint = new PointF();

    /**
     * Sweep size with two decimals; most setters cap it at 360, so a rotation of -450 gives
     * "360.00".
     */
    private String angleString;//记录度数的文字描述信息
    private float transformedEndAngle;
    private float transformedStartAngle;


    /**
     * Only accumulates the sweep; toDrawPath keeps its old shape until a setter or setPureArc
     * rebuilds it.
     */
    public void addRotation(float rotation) {
        this.rotation += rotation;
    }

    @Override
    public MSGraphic clone() {
        MSGraphicArc msGraphicArc = new MSGraphicArc();
        msGraphicArc.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);

        // Order matters: setStartPoint returns early because the new object has no center yet,
        // then setCenterPoint builds the path, and setRotation rebuilds it with the copied sweep.
        // Each setter dereferences its argument, so the source must have all three points. The
        // clone stores the same PointF objects, so changing one in place changes both.
        msGraphicArc.setStartPoint(getStartPoint());
        msGraphicArc.setCenterPoint(getCenterPoint());
        msGraphicArc.setEndPoint(getEndPoint());
        msGraphicArc.setRotation(getRotation());
        msGraphicArc.setTransformMatrix(getTransformMatrix());

        msGraphicArc.setStrokeColor(getStrokeColor());
        msGraphicArc.setStrokeSize(getStrokeSize());
        msGraphicArc.setStrokeSizeOrigin(getStrokeSizeOrigin());
        msGraphicArc.setAlpha(getAlpha());
        // Set after the sweep so that a pure arc is rebuilt with the copied rotation.
        msGraphicArc.setPureArc(isPureArc());
        msGraphicArc.modify(getProps());
        // Run last so the cached transformed points reflect the copied matrix.
        msGraphicArc.transformEnd();
        return msGraphicArc;
    }

    @Override
    public void addChild(MSGraphic msGraphic) {

    }

    @Override
    public RectF getBound() {
        RectF bound = new RectF();
        float tmax = toDrawPaint.getStrokeWidth();
        // Bounds of the untransformed path; the matrix is applied below.
        toDrawPath.computeBounds(bound, true);
        // Adds the label box at onDraw's text origin, 20 right of and 20 above the center, with a
        // height of twice the text size.
        if (this.angleString != null) {
            Rect rect = new Rect();
            RectF rf = new RectF();
            this.textPaint.getTextBounds(this.angleString, 0, this.angleString.length(), rect);
            int width = rect.width();
            rect.left = (int) (rect.left + this.centerPoint.x + 20.0f);
            rect.top = (int) (rect.top + this.centerPoint.y - 20.0f);
            rect.right = rect.left + width;
            rect.bottom = (int) (rect.top + 2.0f * this.textPaint.getTextSize());
            rf.set(rect);
            bound.union(rf);
        }
        float biggerPen = tmax;
        // The box is mapped after the union so the label moves with the shape. Padding is the
        // stroke width scaled by the matrix, for example stroke 6 under a 2x scale pads 12 on each
        // side.
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(bound);
            biggerPen = transformMatrix.mapRadius(tmax);
        }
        bound.left -= biggerPen;
        bound.right += biggerPen;
        bound.top -= biggerPen;
        bound.bottom += biggerPen;
        return bound;
    }

    public PointF getCenterPoint() {
        return this.centerPoint;
    }

    public PointF getEndPoint() {
        return this.endPoint;
    }

    public float getRotation() {
        return this.rotation;
    }

    public PointF getStartPoint() {
        return this.startPoint;
    }

    public int getStrokeColor() {
        return this.toDrawPaint.getColor();
    }

    public float getStrokeSize() {
        return this.toDrawPaint.getStrokeWidth();
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean isPureArc() {
        return pureArc;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_ARC;
    }

    @Override
    public boolean intersect(PointF startPoint, PointF endPoint) {
        if (startPoint == null || endPoint == null || !isGraphicOK()) {
            return false;
        }

        List<PointF> curvePoints = buildCurveSamples();
        if (curvePoints.isEmpty()) {
            return false;
        }

        // Eraser tolerance is half the mapped stroke width, but at least 8: a mapped width of 20
        // gives 10, while a width of 4 gives 8.
        float threshold = Math.max(mappedStrokeWidth() * 0.5f, 8f);
        if (pointToPolylineDistance(startPoint, curvePoints) <= threshold
                || pointToPolylineDistance(endPoint, curvePoints) <= threshold) {
            return true;
        }

        // Catches an eraser stroke that passes through the curve while both of its ends are
        // farther than the threshold.
        for (int i = 1; i < curvePoints.size(); i++) {
            if (MathUtils.isLineCross(startPoint, endPoint, curvePoints.get(i - 1), curvePoints.get(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean intersect(Region region) {
        if (region == null) {
            return false;
        }

        // The center belongs to the drawn sector only when the radius lines are drawn.
        if (!isPureArc() && region.contains((int) transformedCenterPoint.x, (int) transformedCenterPoint.y)) {
            return true;
        }

        // Coordinates are truncated to int because Region tests whole pixels.
        if (region.contains((int) transformedStartPoint.x, (int) transformedStartPoint.y)
                || region.contains((int) transformedEndPoint.x, (int) transformedEndPoint.y)) {
            return true;
        }

        // Tests only the sample points, which lie about 6 units apart or more on long paths.
        List<PointF> curvePoints = buildCurveSamples();
        for (PointF point : curvePoints) {
            if (region.contains((int) point.x, (int) point.y)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isCollidingWith(RectF area) {
        if (area == null || !isGraphicOK()) {
            return false;
        }

        List<PointF> curvePoints = buildCurveSamples();
        // A quick reject against the padded bounds before the per-point loop.
        if (curvePoints.isEmpty() || !RectF.intersects(getBound(), area)) {
            return false;
        }

        // Each sample is tested against the area grown by half the mapped stroke width, with a
        // floor of 1.
        float tolerance = Math.max(1f, mappedStrokeWidth() * 0.5f);
        for (PointF point : curvePoints) {
            if (point.x >= area.left - tolerance && point.x <= area.right + tolerance
                    && point.y >= area.top - tolerance && point.y <= area.bottom + tolerance) {
                return true;
            }
        }

        return false;
    }

    private List<PointF> buildCurveSamples() {
        List<PointF> curvePoints = new ArrayList<>();

        // Works on a copy so that toDrawPath stays in untransformed coordinates.
        Path path = new Path(toDrawPath);
        if (getTransformMatrix() != null) {
            path.transform(getTransformMatrix());
        }

        // PathMeasure measures one contour at a time, so the length and samples cover the path's
        // first contour.
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float pathLength = pathMeasure.getLength();
        if (pathLength <= 0) {
            return curvePoints;
        }

        // About one sample per 6 units, clamped to 2–180: length 300 gives 50 points 6.12 apart,
        // length 5 gives 2 points, and length 2000 gives 180 points about 11.2 apart.
        int segmentCount = Math.max(2, Math.min(180, (int) Math.ceil(pathLength / 6f)));
        float step = pathLength / (segmentCount - 1);
        float[] pos = new float[2];

        for (int i = 0; i < segmentCount; i++) {
            float distance = step * i;
            // Positions the measure cannot report are skipped, so the list may be shorter than
            // segmentCount.
            if (pathMeasure.getPosTan(distance, pos, null)) {
                curvePoints.add(new PointF(pos[0], pos[1]));
            }
        }

        return curvePoints;
    }

    /**
     * mapRadius scales the width by the matrix's average scale, so hit tolerances follow zoom.
     */
    private float mappedStrokeWidth() {
        float width = toDrawPaint.getStrokeWidth();
        if (getTransformMatrix() != null) {
            width = getTransformMatrix().mapRadius(width);
        }
        return width;
    }

    /**
     * With fewer than two points no segment exists and Float.MAX_VALUE is returned, so no
     * threshold is ever met.
     */
    private static float pointToPolylineDistance(PointF point, List<PointF> polylinePoints) {
        float minDistance = Float.MAX_VALUE;

        for (int i = 1; i < polylinePoints.size(); i++) {
            float distance = pointToSegmentDistance(point, polylinePoints.get(i - 1), polylinePoints.get(i));
            if (distance < minDistance) {
                minDistance = distance;
            }
        }

        return minDistance;
    }

    private static float pointToSegmentDistance(PointF point, PointF startPoint, PointF endPoint) {
        float dx = endPoint.x - startPoint.x;
        float dy = endPoint.y - startPoint.y;

        if (dx == 0f && dy == 0f) {
            return (float) Math.hypot(point.x - startPoint.x, point.y - startPoint.y);
        }

        // Projects the point onto the segment and clamps t to its ends. For segment (0,0)–(10,0)
        // and point (15,3), t = 150/100 = 1.5 clamps to 1, giving a distance of hypot(5,3) ≈ 5.83.
        float t = ((point.x - startPoint.x) * dx + (point.y - startPoint.y) * dy) / (dx * dx + dy * dy);
        t = Math.max(0f, Math.min(1f, t));

        float projectedX = startPoint.x + t * dx;
        float projectedY = startPoint.y + t * dy;

        return (float) Math.hypot(point.x - projectedX, point.y - projectedY);
    }

    @Override
    public boolean isGraphicOK() {
        // Rotation is not required; it defaults to 0.
        return this.centerPoint != null && this.startPoint != null && this.endPoint != null;
    }

    @Override
    public void modify(Map<String, Object> newProps) {
        super.modify(newProps);

        // Sets only the stroke paint; the label keeps the color set by setStrokeColor. Color.WHITE
        // is passed as the fallback.
        if (newProps.containsKey("color")) {
            int color = Utils.parseColor(newProps.get("color"), Color.WHITE);
            this.toDrawPaint.setColor(color);
        }

        if (newProps.containsKey("fill")) {
            // The value must be a Boolean; it is unboxed directly.
            boolean fill = (boolean) newProps.get("fill");
            if (fill) {
                this.toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                this.toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (newProps.containsKey("alpha")) {
            // Assigned without the 0–255 clamp that setAlpha applies.
            alpha = (int) newProps.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int oldW, int oldH) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint.setColor also sets alpha, so the stored alpha is reapplied here to win over any
        // color set since.
        toDrawPaint.setAlpha(alpha);
        canvas.drawPath(toDrawPath, toDrawPaint);
        if (!pureArc && centerPoint != null && this.endPoint != null) {
            // Draws the label at the origin that getBound reserves for it.
            canvas.drawText("" + this.angleString, this.centerPoint.x + 20.0f, this.centerPoint.y - 20.0f, this.textPaint);
        }
    }

    @Override
    public void reload() {

    }

    public void setCenterPoint(PointF centerPoint) {
        this.centerPoint = centerPoint;
        // Stores the caller's object; the argument must not be null.
        transformedCenterPoint.set(centerPoint.x,centerPoint.y);

        if (this.startPoint == null) {
            return;
        }
        toDrawPath.reset();
        // Sector: radius line to start, then the arc, then back to the center.
        toDrawPath.moveTo(this.centerPoint.x, this.centerPoint.y);
        toDrawPath.lineTo(this.startPoint.x, this.startPoint.y);
        // Angle of the start point measured from a reference point on the +x side of the center.
        this.startAngle = (float) MathUtils.getRotateAngle(
                new PointF(this.centerPoint.x + 100.0f, this.centerPoint.y),
                this.startPoint, this.centerPoint);
        // Caps the label at 360: rotation 90 gives "90.00", and 400 or -400 gives "360.00".
        float angle = this.rotation < 360f ? this.rotation <= -360f ? 360f : Math.abs(this.rotation) : 360f;
        this.angleString = String.format("%.2f", angle);
        // Example: center (100,100) and start (160,180) give radius hypot(60,80) = 100.
        this.radius = new PointF(this.startPoint.x - this.centerPoint.x, this.startPoint.y - this.centerPoint.y).length();
        if(pureArc){
            rebuildPureArcPath();
            return;
        }
        // The float-bounds arcTo overload exists from API 21; below that only the radius lines are
        // drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            this.toDrawPath.arcTo(
                    this.centerPoint.x - this.radius, this.centerPoint.y - this.radius,
                    this.centerPoint.x + this.radius, this.centerPoint.y + this.radius,
                    this.startAngle, this.rotation, true);
        }
        toDrawPath.lineTo(this.centerPoint.x, this.centerPoint.y);
    }

    public void setDrawEnd(boolean isDrawEnd) {
        this.isDrawEnd = isDrawEnd;
    }

    public void setEndPoint(PointF endPoint) {
        this.endPoint = endPoint;
        transformedEndPoint.set(endPoint.x,endPoint.y);
        // The end point only gates the rebuild; the shape comes from center, start and rotation.
        // The center must already be set, since it is dereferenced below.
        if (this.startPoint == null || this.endPoint == null) {
            return;
        }
        if(pureArc){
            rebuildPureArcPath();
            return;
        }
        // A sweep of a full turn or more replaces the sector with a counter-clockwise circle.
        if(this.rotation >= 360f || this.rotation <= -360f) {
            this.toDrawPath.reset();
            this.toDrawPath.addCircle(this.centerPoint.x, this.centerPoint.y, this.radius, Path.Direction.CCW);
            float absa = this.rotation < 360f ? this.rotation <= -360f ? 360f : Math.abs(this.rotation) : 360f;

            angleString = String.format("%.2f", absa);
            return;
        }
        toDrawPath.reset();
        toDrawPath.moveTo(this.centerPoint.x, this.centerPoint.y);
        toDrawPath.lineTo(this.startPoint.x, this.startPoint.y);


        float absa = this.rotation < 360f ? this.rotation <= -360f ? 360f : Math.abs(this.rotation) : 360f;
        angleString = String.format("%.2f", absa);



        // forceMoveTo false connects the arc to the current point at the end of the radius line.
        if (Build.VERSION.SDK_INT >= 21) {
            this.toDrawPath.arcTo(
                    this.centerPoint.x - this.radius, this.centerPoint.y - this.radius,
                    this.centerPoint.x + this.radius, this.centerPoint.y + this.radius,
                    this.startAngle, this.rotation, false);
        }
        toDrawPath.lineTo(this.centerPoint.x, this.centerPoint.y);


    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        // Before the center and start are known, only the value is kept; it is used once they
        // arrive.
        if (centerPoint == null || startPoint == null ) return;

        if (pureArc) {
            rebuildPureArcPath();
            return;
        }
        // Unlike the other setters, this label shows the size uncapped, so 450 gives "450.00".
        if (rotation >= 360f || rotation <= -360f) {
            toDrawPath.reset();
            toDrawPath.addCircle(this.centerPoint.x, this.centerPoint.y, this.radius, Path.Direction.CCW);
            angleString = String.format("%.2f", Math.abs(rotation));
            return;
        }

        // Reuses the stored startAngle and radius from the last start or center update.
        toDrawPath.reset();
        toDrawPath.moveTo(this.centerPoint.x, this.centerPoint.y);
        toDrawPath.lineTo(this.startPoint.x, this.startPoint.y);


        float absa = this.rotation < 360f ? this.rotation <= -360f ? 360f : Math.abs(this.rotation) : 360f;
        angleString = String.format("%.2f", absa);

        if (Build.VERSION.SDK_INT >= 21) {
            this.toDrawPath.arcTo(
                    this.centerPoint.x - this.radius, this.centerPoint.y - this.radius,
                    this.centerPoint.x + this.radius, this.centerPoint.y + this.radius,
                    this.startAngle, this.rotation, false);
        }
        toDrawPath.lineTo(this.centerPoint.x, this.centerPoint.y);

    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
        // Stores the caller's object; the argument must not be null.
        transformedStartPoint.set(startPoint.x,startPoint.y);
        // Without a center nothing can be built yet; setCenterPoint builds the path later.
        if (this.centerPoint == null) {
            return;
        }
        toDrawPath.reset();
        toDrawPath.moveTo(this.centerPoint.x, this.centerPoint.y);
        toDrawPath.lineTo(this.startPoint.x, this.startPoint.y);
        // Same reference direction as setCenterPoint, so either setting order gives the same
        // angle.
        this.startAngle = (float) MathUtils.getRotateAngle(
                new PointF(this.centerPoint.x + 100.0f, this.centerPoint.y),
                this.startPoint, this.centerPoint);
        this.radius = new PointF(this.startPoint.x - this.centerPoint.x, this.startPoint.y - this.centerPoint.y).length();
        if(pureArc){
            rebuildPureArcPath();
            return;
        }
        // The label is built after the pure-arc branch, because rebuildPureArcPath writes its own.
        float angle = this.rotation < 360f ? this.rotation <= -360f ? 360f : Math.abs(this.rotation) : 360f;
        this.angleString = String.format("%.2f", angle);
        if (Build.VERSION.SDK_INT >= 21) {
            this.toDrawPath.arcTo(
                    this.centerPoint.x - this.radius, this.centerPoint.y - this.radius,
                    this.centerPoint.x + this.radius, this.centerPoint.y + this.radius,
                    this.startAngle, this.rotation, true);
        }
        toDrawPath.lineTo(this.centerPoint.x, this.centerPoint.y);
    }

    public void setStrokeColor(int strokeColor) {
        this.toDrawPaint.setColor(strokeColor);
        // The label paint follows the stroke color too.
        this.textPaint.setColor(strokeColor);
    }

    public void setStrokeSize(float strokeSize) {
        this.toDrawPaint.setStrokeWidth(strokeSize);
    }

    public void setStrokeSizeOrigin(float strokeSizeOrigin) {
        this.strokeSizeOrigin = Math.max(0f, strokeSizeOrigin);
    }

    public void setAlpha(int alpha) {
        // Out-of-range input is clamped, so 300 becomes 255 and -5 becomes 0.
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    public void setPureArc(boolean pureArc) {
        this.pureArc = pureArc;
        // Switching back to false does not rebuild; the pure path stays until a geometry setter
        // runs.
        if(pureArc){
            rebuildPureArcPath();
        }
    }

    private void rebuildPureArcPath() {
        toDrawPath.reset();
        // The reset comes before the null check, so the path is empty while the center or start is
        // missing.
        if (centerPoint == null || startPoint == null) return;
        radius = new PointF(startPoint.x - centerPoint.x, startPoint.y - centerPoint.y).length();
        // atan2 on y-down screen coordinates matches arcTo's clockwise degrees: center (0,0) and
        // start (0,10) give 90, straight down.
        startAngle = (float) Math.toDegrees(Math.atan2(startPoint.y - centerPoint.y, startPoint.x - centerPoint.x));
        // The small tolerance lets a sweep that is a float step short of 360 count as a full turn.
        if (Math.abs(rotation) >= 359.999f) {
            // The circle direction follows the sign of the sweep.
            toDrawPath.addCircle(centerPoint.x, centerPoint.y, radius, rotation < 0 ? Path.Direction.CCW : Path.Direction.CW);
        } else if (Build.VERSION.SDK_INT >= 21) {
            toDrawPath.arcTo(
                    centerPoint.x - radius, centerPoint.y - radius,
                    centerPoint.x + radius, centerPoint.y + radius,
                    startAngle, rotation, false);
        }
        // Uncapped here, so a sweep of 720 shows "720.00".
        angleString = String.format("%.2f", Math.abs(rotation));
    }

    @Override
    public void snapShot(Canvas canvas) {
        // Snapshots draw the same way as a normal render.
        this.draw(canvas);
    }

    @Override
    public void transformEnd() {
        // Without a matrix, the transformed points keep the raw copies that the setters wrote.
        if (transformMatrix == null) return;
        float[] matrixPoints = new float[2];

        if (centerPoint != null) {
            matrixPoints[0] = centerPoint.x;
            matrixPoints[1] = centerPoint.y;
            transformMatrix.mapPoints(matrixPoints);
            transformedCenterPoint.x = matrixPoints[0];
            transformedCenterPoint.y = matrixPoints[1];
        }

        if (startPoint != null) {
            matrixPoints[0] = startPoint.x;
            matrixPoints[1] = startPoint.y;
            transformMatrix.mapPoints(matrixPoints);
            transformedStartPoint.x = matrixPoints[0];
            transformedStartPoint.y = matrixPoints[1];
        }

        if (endPoint != null) {
            matrixPoints[0] = endPoint.x;
            matrixPoints[1] = endPoint.y;
            transformMatrix.mapPoints(matrixPoints);
            transformedEndPoint.x = matrixPoints[0];
            transformedEndPoint.y = matrixPoints[1];
        }
        // Reference point on the +x side of the mapped center, used to measure both mapped angles.
        PointF temp = new PointF(transformedCenterPoint.x + 100.0f, transformedCenterPoint.y);
        transformedEndAngle = (float) MathUtils.getRotateAngle(temp, transformedEndPoint, transformedCenterPoint);
        transformedStartAngle = (float) MathUtils.getRotateAngle(temp, transformedStartPoint, transformedCenterPoint);
    }

    @Override
    public void unload() {

    }
}
