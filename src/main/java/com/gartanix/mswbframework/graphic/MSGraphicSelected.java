/*
 * Draws and hit-tests a selection frame: a dashed quadrilateral with square handles at its four
 * corners and four edge midpoints, plus a rotation handle above the top edge. Three ten-float
 * arrays hold the frame as four corners, clockwise from top-left, followed by the rotation handle.
 * initialPoints keeps the rectangle given to setSelectedRect, srcPoints is moved by
 * transformPoint, and transformedPoints is where handles are drawn and hit-tested. setSelectedRect
 * must run first to fill all three; transformEnd then rebuilds transformedPoints by mapping
 * initialPoints through the inherited transformMatrix. checkTransformState turns a touch point
 * into a handle code, and the draw paths draw nothing while a rotation is flagged.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.Arrays;

/**
 * 选中框的绘制类 用于将选中框显示在屏幕上。
 */
public class MSGraphicSelected extends MSGraphic {

    private static final String TAG = "MSGraphicSelected";
    /**
     * Static and not final, so setCircleLength on any instance changes the handle distance for
     * every instance; the handle sits this length minus circleDrawRadius away from the top edge
     * midpoint.
     */
    private static float DEFAULT_ROTATION_HANDLE_LENGTH = 100.0f;
    private Bitmap unusedBitmap;
    private Rect unusedRect = new Rect();
    private Paint dashedRectPaint = null;
    private Paint bitmapPaint = null;
    private Paint cornerCirclePaint = null;
    private Paint rotationHandlePaint = null;
    /**
     * Layout shared by all three arrays: [0,1] top-left, [2,3] top-right, [4,5] bottom-right,
     * [6,7] bottom-left, [8,9] rotation handle centre.
     */
    private float[] srcPoints = new float[10];
    /**
     * Untransformed frame from the last setSelectedRect; transformEnd maps a fresh copy of it, so
     * repeated transforms do not compound.
     */
    private float[] initialPoints = new float[10];
    /**
     * Screen positions of the handles; checkTransformState, getBound and the handle drawing all
     * read this array.
     */
    private float[] transformedPoints = new float[10];
    /**
     * Outline in untransformed coordinates; onDraw maps a copy through transformMatrix so this
     * path is never changed by drawing.
     */
    private Path dashedPath = new Path();
    private Path rotationPath = new Path();
    private Path selectRegionPath = new Path();
    /**
     * Half-size of the touch area is this value plus 5, and it is also a lower bound for
     * getXMargin.
     */
    private float cornerHandleRadius = 12f;
    /**
     * Half-size of the drawn square handles and the plain rotation circle; it also shortens the
     * rotation handle's distance.
     */
    private float circleDrawRadius = 8f;
    private Bitmap rotationHandleBitmap = null;
    private int rotationHandleBitmapSize = 0;
    private float rotationHandleOffset = 15f;
    /**
     * Set by beginRotate and cleared by endRotate; while true, drawSelection and
     * drawForOverlay(Canvas, Matrix) return before drawing anything.
     */
    private boolean hideDuringRotate = false;
    private SelectType selectType = SelectType.Normal;

    public MSGraphicSelected() {
        dashedRectPaint = new Paint();
        dashedRectPaint.setAntiAlias(true);
        dashedRectPaint.setStyle(Paint.Style.STROKE);
        dashedRectPaint.setPathEffect(new DashPathEffect(new float[] { 5,5 } ,0));
        dashedRectPaint.setColor(Color.parseColor("#E62222"));
        dashedRectPaint.setStrokeWidth(1.5f);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        cornerCirclePaint = new Paint();
        cornerCirclePaint.setAntiAlias(true);
        cornerCirclePaint.setStyle(Paint.Style.FILL);
        cornerCirclePaint.setStrokeWidth(6f);
        cornerCirclePaint.setColor(Color.parseColor("#E62222"));

        rotationHandlePaint = new Paint();
        rotationHandlePaint.setAntiAlias(true);
        rotationHandlePaint.setStyle(Paint.Style.STROKE);
        rotationHandlePaint.setStrokeWidth(1.5f);
        rotationHandlePaint.setColor(Color.parseColor("#E62222"));
    }

    /**
     * Callers must pair this with endRotate, or the frame stays hidden.
     */
    public void beginRotate() {
        hideDuringRotate = true;
    }

    public void endRotate() {
        hideDuringRotate = false;
    }

    public void setSelectType(SelectType type) {
        selectType = type;
    }

    public SelectType getSelectType() {
        return selectType;
    }

    /**
     * size is the on-screen edge length in pixels; a size of 0 or less makes every draw and hit
     * test fall back to the plain circle handle.
     */
    public void setRotationHandleBitmap(Bitmap bitmap, int size) {
        rotationHandleBitmap = bitmap;
        rotationHandleBitmapSize = size;
    }

    /**
     * Places the rotation handle in srcPoints by taking the left edge direction (bottom-left to
     * top-left), scaling it to DEFAULT_ROTATION_HANDLE_LENGTH minus circleDrawRadius, and adding
     * it to the top edge midpoint. Example with rect (0,0,200,100): the direction is (0,-100),
     * scaled to (0,-92), so the handle lands at (100,-92). A zero-length edge skips scaling,
     * leaving the handle on the midpoint.
     */
    private void calculateRotationHandlePosition() {
        float[] pts = srcPoints;
        PointF direction = new PointF(pts[0] - pts[6], pts[1] - pts[7]);
        float length = direction.length();
        float targetLength = DEFAULT_ROTATION_HANDLE_LENGTH - circleDrawRadius;
        if (length != 0f) {
            direction.x = direction.x / length * targetLength;
            direction.y = direction.y / length * targetLength;
        }
        direction.x += (pts[0] + pts[2]) * 0.5f;
        direction.y += (pts[1] + pts[3]) * 0.5f;
        srcPoints[8] = direction.x;
        srcPoints[9] = direction.y;
    }

    /**
     * halfSize is half the side length for squares and the radius for circles.
     */
    private void drawHandle(Canvas canvas, HandleShape shape, float cx, float cy, float halfSize, Paint paint) {
        if (shape == HandleShape.CIRCLE) {
            canvas.drawCircle(cx, cy, halfSize, paint);
        } else {
            canvas.drawRect(cx - halfSize, cy - halfSize, cx + halfSize, cy + halfSize, paint);
        }
    }

    /**
     * Axis-aligned square test with strict bounds, so a point exactly on the border misses even
     * when the frame is rotated.
     */
    private boolean isPointInHandle(PointF point, float cx, float cy, float halfSize) {
        return point.x > cx - halfSize && point.x < cx + halfSize
                && point.y > cy - halfSize && point.y < cy + halfSize;
    }

    private void rebuildSelectRegionPath(float[] pts) {
        selectRegionPath.reset();
        selectRegionPath.moveTo(pts[0], pts[1]);
        selectRegionPath.lineTo(pts[2], pts[3]);
        selectRegionPath.lineTo(pts[4], pts[5]);
        selectRegionPath.lineTo(pts[6], pts[7]);
        selectRegionPath.close();
    }

    /**
     * Hit-tests the frame interior using transformedPoints, and overwrites selectRegionPath as a
     * side effect. The clip bounds and the point are truncated to int, so fractional positions are
     * tested at the pixel to their upper-left for positive coordinates.
     */
    private boolean containsCurrentSelectRegion(PointF point) {
        rebuildSelectRegionPath(transformedPoints);
        RectF bounds = new RectF();
        selectRegionPath.computeBounds(bounds, true);
        Region region = new Region();
        // Region.setPath needs a clip region; the path's own bounds keep the whole quadrilateral
        // inside it.
        region.setPath(selectRegionPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        return region.contains((int) point.x, (int) point.y);
    }

    /**
     * All four corners are drawn as squares with circleDrawRadius as half-side, despite the method
     * name.
     */
    private void drawCornerCircles(Canvas canvas) {
        float[] pts = transformedPoints;
        drawHandle(canvas, HandleShape.SQUARE, pts[0], pts[1], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, pts[2], pts[3], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, pts[6], pts[7], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, pts[4], pts[5], circleDrawRadius, cornerCirclePaint);
    }

    private void drawEdgeMidpointCircles(Canvas canvas) {
        float[] pts = transformedPoints;
        drawHandle(canvas, HandleShape.SQUARE, (pts[0] + pts[2]) * 0.5f, (pts[1] + pts[3]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[2] + pts[4]) * 0.5f, (pts[3] + pts[5]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[4] + pts[6]) * 0.5f, (pts[5] + pts[7]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[6] + pts[0]) * 0.5f, (pts[7] + pts[1]) * 0.5f, circleDrawRadius, cornerCirclePaint);
    }

    /**
     * Same construction as calculateRotationHandlePosition but on transformedPoints, then shifted
     * 15 pixels up in screen space rather than along the edge. Example with rect (0,0,200,100): 92
     * up from (100,0) gives (100,-92), and the offset moves it to (100,-107).
     */
    private void updateTransformedRotationHandle() {
        float[] pts = transformedPoints;
        PointF direction = new PointF(pts[0] - pts[6], pts[1] - pts[7]);
        float length = direction.length();
        float targetLength = DEFAULT_ROTATION_HANDLE_LENGTH - circleDrawRadius;
        if (length != 0f) {
            direction.x = direction.x / length * targetLength;
            direction.y = direction.y / length * targetLength;
        }
        direction.x += (pts[0] + pts[2]) * 0.5f;
        direction.y += (pts[1] + pts[3]) * 0.5f;
        direction.y -= rotationHandleOffset;
        transformedPoints[8] = direction.x;
        transformedPoints[9] = direction.y;
    }

    /**
     * Recomputes the handle first so it tracks the current corners even if only [0..7] changed.
     */
    private void drawRotationHandle(Canvas canvas) {
        updateTransformedRotationHandle();
        float cx = transformedPoints[8];
        float cy = transformedPoints[9];

        if (rotationHandleBitmap != null && rotationHandleBitmapSize > 0) {
            // The white disc is 1.2 times the icon size in diameter; with size 40 its radius is
            // 24, framing a 40 by 40 icon.
            float bgRadius = rotationHandleBitmapSize * 0.6f;
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, bgRadius, bgPaint);

            float left = cx - rotationHandleBitmapSize * 0.5f;
            float top = cy - rotationHandleBitmapSize * 0.5f;
            Matrix matrix = new Matrix();
            // Scales each axis separately to size, so a non-square bitmap is stretched to a
            // square.
            float scaleX = (rotationHandleBitmapSize * 1.0f) / rotationHandleBitmap.getWidth();
            float scaleY = (rotationHandleBitmapSize * 1.0f) / rotationHandleBitmap.getHeight();
            matrix.setScale(scaleX, scaleY);
            matrix.postTranslate(left, top);
            canvas.drawBitmap(rotationHandleBitmap, matrix, bitmapPaint);
        } else {
            canvas.drawCircle(cx, cy, circleDrawRadius, cornerCirclePaint);
        }
    }

    /**
     * Returns a handle code for a touch: 5, 6, 10 and 9 for the top-left, top-right, bottom-right
     * and bottom-left corners; 7, 8, 11 and 12 for the top, right, bottom and left midpoints; 16
     * for the rotation handle; 0 inside the frame; -1 elsewhere. Corners are tested before
     * midpoints, so on a small frame where the squares overlap the corner code wins.
     */
    public int checkTransformState(PointF point) {
        updateTransformedRotationHandle();
        float[] pts = transformedPoints;
        // With the default radius 12 each touch square is 34 pixels wide, larger than the 16-pixel
        // drawn handle.
        float handleHalfSize = cornerHandleRadius + 5f;

        // NoPoint 模式：只能移动，不能旋转、缩放等
        if (selectType == SelectType.NoPoint) {
            // NoPoint frames report only 0 or -1, so no handle code is ever produced for them.
            if (containsCurrentSelectRegion(point)) {
                return 0;
            }
            return -1;
        }

        if (isPointInHandle(point, pts[0], pts[1], handleHalfSize)) {
            return 5;
        }
        if (isPointInHandle(point, pts[6], pts[7], handleHalfSize)) {
            return 9;
        }
        if (isPointInHandle(point, pts[2], pts[3], handleHalfSize)) {
            return 6;
        }
        if (isPointInHandle(point, pts[4], pts[5], handleHalfSize)) {
            return 10;
        }
        
        float midTopX = (pts[0] + pts[2]) * 0.5f;
        float midTopY = (pts[1] + pts[3]) * 0.5f;
        if (isPointInHandle(point, midTopX, midTopY, handleHalfSize)) {
            return 7;
        }
        
        float midRightX = (pts[2] + pts[4]) * 0.5f;
        float midRightY = (pts[3] + pts[5]) * 0.5f;
        if (isPointInHandle(point, midRightX, midRightY, handleHalfSize)) {
            return 8;
        }
        
        float midBottomX = (pts[4] + pts[6]) * 0.5f;
        float midBottomY = (pts[5] + pts[7]) * 0.5f;
        if (isPointInHandle(point, midBottomX, midBottomY, handleHalfSize)) {
            return 11;
        }
        
        float midLeftX = (pts[6] + pts[0]) * 0.5f;
        float midLeftY = (pts[7] + pts[1]) * 0.5f;
        if (isPointInHandle(point, midLeftX, midLeftY, handleHalfSize)) {
            return 12;
        }
        
        float rotateHandleX = pts[8];
        float rotateHandleY = pts[9];
        float rotateHandleRadius = cornerHandleRadius + 5f;
        // 如果有自定义旋转按钮位图，取位图半径与控制点半径中的较大者
        if (rotationHandleBitmap != null && rotationHandleBitmapSize > 0) {
            // With a 40-pixel icon the half-size becomes max(17, 20) = 20.
            rotateHandleRadius = Math.max(rotateHandleRadius, rotationHandleBitmapSize * 0.5f);
        }
        if (isPointInHandle(point, rotateHandleX, rotateHandleY, rotateHandleRadius)) {
            return 16;
        }
        
        // Reached only after every handle missed, so a touch inside the frame that also lands on a
        // handle returns the handle code.
        if (containsCurrentSelectRegion(point)) {
            return 0;
        }
        return -1;
    }

    @Override
    public void addChild(MSGraphic paramMSGraphic) {
    }

    @Override
    public void draw(Canvas canvas) {
        // Skipped while the frame is resident in an overlay, so it is drawn only once, by
        // drawForOverlay.
        if (!isAvailable())
            return;
        if (isOverlayResident())
            return;
        drawSelection(canvas);
    }

    @Override
    public void drawForOverlay(Canvas canvas) {
        if (!isAvailable())
            return;
        drawSelection(canvas);
    }

    /**
     * Draws the frame in another coordinate space, for example a zoomed view, by mapping a copy of
     * transformedPoints through canvasMatrix so the stored points stay unchanged. An absent or
     * identity matrix takes the normal draw path instead.
     */
    public void drawForOverlay(Canvas canvas, Matrix canvasMatrix) {
        if (!isAvailable())
            return;
        if (hideDuringRotate)
            return;
        if (canvasMatrix == null || canvasMatrix.isIdentity()) {
            drawSelection(canvas);
            return;
        }
        // The rotation handle at [8,9] is mapped as stored, including its 15-pixel offset, and is
        // not recomputed here.
        float[] pts = Arrays.copyOf(transformedPoints, transformedPoints.length);
        canvasMatrix.mapPoints(pts);
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        path.lineTo(pts[6], pts[7]);
        path.close();
        canvas.drawPath(path, dashedRectPaint);

        // NoPoint 模式：只显示选择框，不显示控制点
        if (selectType == SelectType.NoPoint) return;

        drawHandle(canvas, HandleShape.SQUARE, pts[0], pts[1], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, pts[2], pts[3], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, pts[6], pts[7], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, pts[4], pts[5], circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[0] + pts[2]) * 0.5f, (pts[1] + pts[3]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[2] + pts[4]) * 0.5f, (pts[3] + pts[5]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[4] + pts[6]) * 0.5f, (pts[5] + pts[7]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        drawHandle(canvas, HandleShape.SQUARE, (pts[6] + pts[0]) * 0.5f, (pts[7] + pts[1]) * 0.5f, circleDrawRadius, cornerCirclePaint);
        float cx = pts[8], cy = pts[9];
        if (rotationHandleBitmap != null && rotationHandleBitmapSize > 0) {
            float bgRadius = rotationHandleBitmapSize * 0.6f;
            Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, bgRadius, bgPaint);
            float left = cx - rotationHandleBitmapSize * 0.5f;
            float top = cy - rotationHandleBitmapSize * 0.5f;
            Matrix m = new Matrix();
            float scaleX = (rotationHandleBitmapSize * 1.0f) / rotationHandleBitmap.getWidth();
            float scaleY = (rotationHandleBitmapSize * 1.0f) / rotationHandleBitmap.getHeight();
            m.setScale(scaleX, scaleY);
            m.postTranslate(left, top);
            canvas.drawBitmap(rotationHandleBitmap, m, bitmapPaint);
        } else {
            canvas.drawCircle(cx, cy, circleDrawRadius, cornerCirclePaint);
        }
    }

    private void drawSelection(Canvas canvas) {
        if (hideDuringRotate)
            return;
        onPreDraw(canvas);
        onDraw(canvas);
        onEndDraw(canvas);
    }

    @Override
    public RectF getBound() {
        // The starting values are seeds that any real coordinate replaces; [8,9] is included so
        // the rotation handle lies inside the bound.
        float minX = 10000.0f, maxX = -1.0f, minY = 10000.0f, maxY = -1.0f;
        for (int i = 0; i < 10; i++) {
            float value = transformedPoints[i];
            if (i % 2 == 0) {
                minX = Math.min(minX, value);
                maxX = Math.max(maxX, value);
            } else {
                minY = Math.min(minY, value);
                maxY = Math.max(maxY, value);
            }
        }
        // Pads all sides with the largest handle extent so handles at the edges are not clipped
        // when this area is redrawn.
        float margin = getXMargin();
        return new RectF(minX - margin, minY - margin, maxX + margin, maxY + margin);
    }

    /**
     * Example: with a 40-pixel rotation icon the margin is max(12, 40*0.6+15) = 39; without an
     * icon it is max(12, 8) = 12.
     */
    public float getXMargin() {
        float margin1;
        if (rotationHandleBitmap != null && rotationHandleBitmapSize > 0) {
            margin1 = rotationHandleBitmapSize * 0.6f + 15f;
        } else {
            margin1 = circleDrawRadius;
        }
        return Math.max(cornerHandleRadius, margin1);
    }

    /**
     * Reads srcPoints, not transformedPoints, so the result follows transformPoint but not
     * transformMatrix. Indices 0 to 7 go clockwise from top-left, alternating corners and edge
     * midpoints; 8 is the centre, the midpoint of the top-left to bottom-right diagonal. Indices
     * outside 0 to 8 give null. Each call returns a new PointF, so callers may modify it.
     */
    public PointF getCornerPoint(int index) {
        if (index < 0 || index >= 9)
            return null;
        switch (index) {
        case 0:
            return new PointF(srcPoints[0], srcPoints[1]);
        case 1:
            return new PointF((srcPoints[0] + srcPoints[2]) * 0.5f, (srcPoints[1] + srcPoints[3]) * 0.5f);
        case 2:
            return new PointF(srcPoints[2], srcPoints[3]);
        case 3:
            return new PointF((srcPoints[2] + srcPoints[4]) * 0.5f, (srcPoints[3] + srcPoints[5]) * 0.5f);
        case 4:
            return new PointF(srcPoints[4], srcPoints[5]);
        case 5:
            return new PointF((srcPoints[4] + srcPoints[6]) * 0.5f, (srcPoints[5] + srcPoints[7]) * 0.5f);
        case 6:
            return new PointF(srcPoints[6], srcPoints[7]);
        case 7:
            return new PointF((srcPoints[6] + srcPoints[0]) * 0.5f, (srcPoints[7] + srcPoints[1]) * 0.5f);
        case 8:
            return new PointF((srcPoints[0] + srcPoints[4]) * 0.5f, (srcPoints[1] + srcPoints[5]) * 0.5f);
        default:
            return null;
        }
    }


    /**
     * Length of the left edge, from the top-left corner (index 0) to the bottom-left corner (index
     * 6), which stays correct after rotation.
     */
    public float getHeight() {
        PointF p1 = getCornerPoint(0);
        PointF p2 = getCornerPoint(6);
        if (p1 != null && p2 != null) {
            p1.x -= p2.x;
            p1.y -= p2.y;
            return p1.length();
        }
        return 0.0f;
    }

    public float getMinWidth() {
        return 10.0f;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_SELECTED;
    }

    /**
     * Length of the top edge, from index 0 to index 2.
     */
    public float getWidth() {
        PointF p1 = getCornerPoint(0);
        PointF p2 = getCornerPoint(2);
        if (p1 != null && p2 != null) {
            p1.x -= p2.x;
            p1.y -= p2.y;
            return p1.length();
        }
        return 0.0f;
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
    public void updateSizeAfterCanvasSizeChanged(int canvasWidth, int canvasHeight) {
    }

    /**
     * Only the outline follows transformMatrix here; the handles drawn in onEndDraw use
     * transformedPoints, which change only in setSelectedRect and transformEnd.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Path transformedPath = new Path();
        if (transformMatrix != null) {
            dashedPath.transform(transformMatrix, transformedPath);
            canvas.drawPath(transformedPath, dashedRectPaint);
        } else {
            canvas.drawPath(dashedPath, dashedRectPaint);
        }
    }

    @Override
    protected void onEndDraw(Canvas canvas) {
        // NoPoint 模式：只显示选择框，不显示控制点
        if (selectType == SelectType.NoPoint) return;
        
        drawCornerCircles(canvas);
        drawEdgeMidpointCircles(canvas);
        drawRotationHandle(canvas);
    }

    @Override
    public void reload() {
    }

    /**
     * Writes the static handle length, so it affects every instance and takes effect at the next
     * handle recomputation.
     */
    public void setCircleLength(float length) {
        DEFAULT_ROTATION_HANDLE_LENGTH = length;
    }

    public void setCircleRadius(float radius) {
        this.cornerHandleRadius = radius;
    }
    
    /**
     * Changes the caller's RectF when it is narrower than getMinWidth, keeping right fixed: left
     * 50 and right 55 become left 45. Height is left as given.
     */
    public void setSelectedRect(RectF rect) {
        if (rect.width() < getMinWidth()) {
            rect.left = rect.right - getMinWidth();
        }
        // All three arrays start from the same axis-aligned rectangle.
        initialPoints[0] = srcPoints[0] = transformedPoints[0] = rect.left;
        initialPoints[1] = srcPoints[1] = transformedPoints[1] = rect.top;
        initialPoints[2] = srcPoints[2] = transformedPoints[2] = rect.right;
        initialPoints[3] = srcPoints[3] = transformedPoints[3] = rect.top;
        initialPoints[4] = srcPoints[4] = transformedPoints[4] = rect.right;
        initialPoints[5] = srcPoints[5] = transformedPoints[5] = rect.bottom;
        initialPoints[6] = srcPoints[6] = transformedPoints[6] = rect.left;
        initialPoints[7] = srcPoints[7] = transformedPoints[7] = rect.bottom;
        
        calculateRotationHandlePosition();
        transformedPoints[8] = srcPoints[8];
        transformedPoints[9] = srcPoints[9];
        initialPoints[8] = srcPoints[8];
        initialPoints[9] = srcPoints[9];
        
        // Adds the 15-pixel offset to transformedPoints[8,9], so only the drawn and hit-tested
        // handle sits above srcPoints[8,9].
        updateTransformedRotationHandle();
        dashedPath.reset();
        dashedPath.moveTo(srcPoints[0], srcPoints[1]);
        dashedPath.lineTo(srcPoints[2], srcPoints[3]);
        dashedPath.lineTo(srcPoints[4], srcPoints[5]);
        dashedPath.lineTo(srcPoints[6], srcPoints[7]);
        dashedPath.close();
        rebuildSelectRegionPath(transformedPoints);
        rotationPath.reset();
        rotationPath.moveTo((srcPoints[0] + srcPoints[2]) * 0.5f, (srcPoints[1] + srcPoints[3]) * 0.5f);
        rotationPath.lineTo(srcPoints[8], srcPoints[9]);

        // Clears any previous transform so onDraw draws dashedPath as is until a new transform is
        // applied.
        transformMatrix = null;
    }

    @Override
    public void snapShot(Canvas canvas) {
    }

    @Override
    public void transform(Matrix matrix) {
        super.transform(matrix);
    }

    /**
     * Resets the matrices to identity rather than clearing them, so onDraw still takes the
     * transform branch, now with no visible change.
     */
    public void clearMatrix() {
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
    }

    /**
     * Rebuilds transformedPoints from the untouched initialPoints each time, so the final matrix
     * is applied once to the original frame. The mapped [8,9] values are then replaced by
     * updateTransformedRotationHandle so the handle keeps its fixed distance and screen-space
     * offset whatever scale the matrix has.
     */
    @Override
    public void transformEnd() {
        if (transformMatrix != null) {
            System.arraycopy(initialPoints, 0, transformedPoints, 0, 10);
            // Recomputes the handle in srcPoints from srcPoints' own corners; it does not touch
            // transformedPoints.
            calculateRotationHandlePosition();
            transformMatrix.mapPoints(transformedPoints);
            updateTransformedRotationHandle();
        }
    }

    /**
     * Moves srcPoints in place, then re-derives the handle so it keeps the fixed distance whatever
     * the matrix scale. The region path rebuilt here is replaced from transformedPoints at the
     * next hit test.
     */
    public void transformPoint(Matrix matrix) {
        matrix.mapPoints(srcPoints);
        calculateRotationHandlePosition();
        rebuildSelectRegionPath(srcPoints);
    }

    @Override
    public void unload() {
    }
}
