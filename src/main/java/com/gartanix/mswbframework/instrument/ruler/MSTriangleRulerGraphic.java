/*
 * Draws a right-triangle ruler whose right-angle corner sits at the local origin, with a hollow
 * inner triangle inset by a band, millimetre scales on the top and left edges, an optional length
 * readout and three icon buttons, and turns touch points into hit zones. Every size is derived on
 * demand from measurementLengthCm and the config, so a new length reshapes the whole body on the
 * next draw. The length is clamped on every write to the config minimum and to the smaller of the
 * config maximum and the viewport limit. Hit testing checks buttons first, then the outer top and
 * left edges, then the band. Only the length is persisted, under one key.
 */
package com.gartanix.mswbframework.instrument.ruler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType;

import java.util.Locale;

/**
 * 三角板本体绘制与命中测试。
 */
public class MSTriangleRulerGraphic extends MSInstrumentGraphic implements MSRulerEdgeGraphic, MSResizableRuler {
    /**
     * Also used as the fill behind the length readout.
     */
    private static final int BODY_COLOR = 0x80FFFFFF;

    private static final int SCALE_COLOR = 0x801E1E1E;

    private static final int VALUE_TEXT_COLOR = 0xFF1E1E1E;

    /**
     * Fraction along the sides where the stretch button sits; getStretchedLengthCm uses the same
     * fraction so a drag maps to the button's own motion.
     */
    private static final float STRETCH_HANDLE_T = 0.18f;

    /**
     * Only the outer top and left edges are tested as drawing edges; the diagonal has endpoints
     * but is never hit-tested.
     */
    private static final MSInstrumentHitZone[] DRAW_EDGES = {
            MSInstrumentHitZone.DRAW_EDGE_TOP,
            MSInstrumentHitZone.DRAW_EDGE_LEFT
    };

    private final MSTriangleRulerConfig config;

    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint valueBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path bodyPath = new Path();

    private float measurementLengthCm;

    /**
     * Any negative value hides the readout.
     */
    private float currentLineLengthCm = -1f;

    /**
     * Unbounded until setViewportLimitedMaxLengthCm is called, so at first only the config maximum
     * applies.
     */
    private float viewportLimitedMaxLengthCm = Float.MAX_VALUE;

    /**
     * Kept non-null by setPressedZone; picks the pressed drawable and full alpha for that button.
     */
    private MSInstrumentHitZone pressedZone = MSInstrumentHitZone.NONE;

    public MSTriangleRulerGraphic(MSTriangleRulerConfig config) {
        this.config = config;
        bodyPaint.setColor(BODY_COLOR);
        bodyPaint.setStyle(Paint.Style.FILL);
        scalePaint.setColor(SCALE_COLOR);
        // Line width scales with density but never drops below 1 px, e.g. 100 px/cm gives 1.8 px.
        scalePaint.setStrokeWidth(Math.max(1f, config.getPixelsPerCm() * 0.018f));
        outlinePaint.setColor(SCALE_COLOR);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(Math.max(1f, config.getPixelsPerCm() * 0.018f));
        valueTextPaint.setColor(VALUE_TEXT_COLOR);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        valueBackgroundPaint.setColor(BODY_COLOR);
        // Goes through the setter so the initial length is clamped like any other.
        setMeasurementLengthCm(config.getInitialLengthCm());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw because its corners follow the current length; later
        // draws paint over earlier ones, so icons end up on top.
        rebuildBodyPath();
        canvas.drawPath(bodyPath, bodyPaint);
        drawInnerOutline(canvas);
        drawTopScale(canvas);
        drawLeftScale(canvas);
        drawCurrentLineLength(canvas);
        drawIcons(canvas);
    }

    private void rebuildBodyPath() {
        float left = getOuterLeft();
        float top = getOuterTop();
        float right = getOuterRight();
        float bottom = getOuterBottom();
        bodyPath.reset();
        bodyPath.setFillType(Path.FillType.WINDING);
        // Three corners: top-left right angle, top-right, bottom-left; close() adds the
        // hypotenuse.
        bodyPath.moveTo(left, top);
        bodyPath.lineTo(right, top);
        bodyPath.lineTo(left, bottom);
        bodyPath.close();
    }

    private void drawInnerOutline(Canvas canvas) {
        drawEdgeLine(canvas, MSInstrumentHitZone.DRAW_EDGE_INNER_TOP, outlinePaint);
        drawEdgeLine(canvas, MSInstrumentHitZone.DRAW_EDGE_INNER_LEFT, outlinePaint);
        drawEdgeLine(canvas, MSInstrumentHitZone.DRAW_EDGE_INNER_DIAGONAL, outlinePaint);
    }

    private void drawTopScale(Canvas canvas) {
        float ppc = config.getPixelsPerCm();
        float startX = getOuterLeft() + config.getStartPaddingPx();
        float lineY = getOuterTop();
        // Rounded to whole millimetres, e.g. 12.34 cm gives ticks 0 to 123.
        int totalMm = Math.round(measurementLengthCm * 10f);
        scalePaint.setTextSize(ppc * 0.32f);
        scalePaint.setTextAlign(Paint.Align.CENTER);
        for (int mm = 0; mm <= totalMm; mm++) {
            float x = startX + mm * ppc / 10f;
            // Tick length in cm: 0.55 on whole centimetres, 0.38 on half centimetres, 0.24
            // otherwise.
            float length = mm % 10 == 0 ? 0.55f : mm % 5 == 0 ? 0.38f : 0.24f;
            // The style is reset per tick because the same paint is switched to FILL for labels.
            scalePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, lineY, x, lineY + ppc * length, scalePaint);
            if (mm % 10 == 0) {
                scalePaint.setStyle(Paint.Style.FILL);
                String label = mm == 0 ? "0cm" : String.valueOf(mm / 10);
                canvas.drawText(label, x, lineY + ppc * 0.9f, scalePaint);
            }
        }
    }

    private void drawLeftScale(Canvas canvas) {
        float ppc = config.getPixelsPerCm();
        float startY = getOuterTop() + config.getStartPaddingPx();
        float lineX = getOuterLeft();
        // Uses the vertical length, which is the horizontal length times the config ratio.
        int totalMm = Math.round(getVerticalMeasurementLengthCm() * 10f);
        scalePaint.setTextSize(ppc * 0.32f);
        scalePaint.setTextAlign(Paint.Align.CENTER);
        for (int mm = 0; mm <= totalMm; mm++) {
            float y = startY + mm * ppc / 10f;
            float length = mm % 10 == 0 ? 0.55f : mm % 5 == 0 ? 0.38f : 0.24f;
            scalePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(lineX, y, lineX + ppc * length, y, scalePaint);
            // The zero label is skipped on this scale; only the top scale shows "0cm".
            if (mm > 0 && mm % 10 == 0) {
                scalePaint.setStyle(Paint.Style.FILL);
                // Ascent is negative, so subtracting a quarter of it moves the label down toward
                // the tick.
                canvas.drawText(String.valueOf(mm / 10), lineX + ppc * 0.82f, y - scalePaint.ascent() * 0.25f, scalePaint);
            }
        }
    }

    private void drawCurrentLineLength(Canvas canvas) {
        if (currentLineLengthCm < 0f) {
            return;
        }
        float ppc = config.getPixelsPerCm();
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        String text = String.format(Locale.US, "%.2fcm", currentLineLengthCm);
        valueTextPaint.setTextSize(ppc * 0.36f);
        // Pill width is at least 1.5 cm of screen, or the text width plus padding if wider.
        float width = Math.max(ppc * 1.5f, valueTextPaint.measureText(text) + ppc * 0.45f);
        float height = ppc * 0.55f;
        float centerX = getOuterWidthPx() * 0.38f;
        // Vertically placed inside the top band, at 72% of its width below the top edge.
        float centerY = getOuterTop() + getEffectiveBandWidthPx() * 0.72f;
        RectF background = new RectF(
                centerX - width / 2f,
                centerY - height / 2f,
                centerX + width / 2f,
                centerY + height / 2f
        );
        canvas.drawRoundRect(background, height / 2f, height / 2f, valueBackgroundPaint);
        Paint.FontMetrics metrics = valueTextPaint.getFontMetrics();
        // Shifts the baseline so the text's vertical middle lands on centerY.
        float baseline = centerY - ((metrics.ascent + metrics.descent) / 2f);
        canvas.drawText(text, centerX, baseline, valueTextPaint);
    }

    private void drawIcons(Canvas canvas) {
        drawIcon(canvas, config.getIconSet().stretch, MSInstrumentHitZone.STRETCH);
        drawIcon(canvas, config.getIconSet().rotate, MSInstrumentHitZone.ROTATE);
        drawIcon(canvas, config.getIconSet().close, MSInstrumentHitZone.CLOSE);
    }

    private void drawIcon(Canvas canvas, MSRulerIconSet.IconState slot, MSInstrumentHitZone zone) {
        RectF rect = getButtonRect(zone);
        boolean pressed = pressedZone == zone;
        Drawable drawable = slot.get(pressed);
        // A slot with no drawable for this state simply draws nothing.
        if (drawable == null) {
            return;
        }
        int oldAlpha = drawable.getAlpha();
        drawable.setBounds(
                Math.round(rect.left),
                Math.round(rect.top),
                Math.round(rect.right),
                Math.round(rect.bottom));
        // Unpressed icons are drawn slightly translucent; the earlier alpha is restored afterward
        // so the change does not stay on the drawable.
        drawable.setAlpha(pressed ? 0xFF : 0xCC);
        drawable.draw(canvas);
        drawable.setAlpha(oldAlpha);
    }

    @Override
    protected MSInstrumentHitZone onHitTest(PointF localPoint) {
        // Buttons are tested first so they win where they overlap the band or an edge.
        for (MSInstrumentHitZone zone : new MSInstrumentHitZone[]{
                MSInstrumentHitZone.STRETCH,
                MSInstrumentHitZone.ROTATE,
                MSInstrumentHitZone.CLOSE}) {
            if (getButtonRect(zone).contains(localPoint.x, localPoint.y)) {
                return zone;
            }
        }
        // Edge tolerance is capped at 45% of the band, e.g. band 40 px and config 30 px gives 18
        // px.
        float edgeHitPx = Math.min(config.getDrawEdgeHitPx(), getEffectiveBandWidthPx() * 0.45f);
        for (MSInstrumentHitZone zone : DRAW_EDGES) {
            PointF[] points = getEdgeEndpoints(zone);
            if (distanceToSegment(localPoint, points[0], points[1]) <= edgeHitPx) {
                return zone;
            }
        }
        // Only the band between the outer and inner triangles moves the ruler; the hollow interior
        // returns NONE.
        if (isInsideOuter(localPoint) && !isInsideInner(localPoint)) {
            return MSInstrumentHitZone.BODY_MOVE;
        }
        return MSInstrumentHitZone.NONE;
    }

    @Override
    protected void writeState(MSInstrumentState state) {
        state.floatValues.put("measurementLengthCm", measurementLengthCm);
    }

    @Override
    protected void readState(MSInstrumentState state) {
        Float value = state.floatValues.get("measurementLengthCm");
        if (value != null) {
            // A missing key keeps the current length; a stored value is clamped by the setter.
            setMeasurementLengthCm(value);
        }
    }

    @Override
    public RectF getLocalBounds() {
        return new RectF(getOuterLeft(), getOuterTop(), getOuterRight(), getOuterBottom());
    }

    @Override
    public MSInstrumentType getType() {
        return config.getInstrumentType();
    }

    @Override
    public PointF projectToEdge(PointF overlayPoint, MSInstrumentHitZone edge) {
        // The projection is clamped to the edge's endpoints, so points beyond an end snap to that
        // end.
        PointF local = overlayToLocal(overlayPoint);
        PointF[] points = getEdgeEndpoints(edge);
        return localToOverlay(projectToSegment(local, points[0], points[1]));
    }

    @Override
    public PointF getEdgeDirectionOverlay(MSInstrumentHitZone edge) {
        PointF[] points = getEdgeEndpoints(edge);
        PointF start = localToOverlay(points[0]);
        PointF end = localToOverlay(points[1]);
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = (float) Math.hypot(dx, dy);
        // A zero-length edge falls back to the +x direction instead of dividing by zero.
        if (length == 0f) {
            return new PointF(1f, 0f);
        }
        return new PointF(dx / length, dy / length);
    }

    @Override
    public float getMeasurementLengthCm() {
        return measurementLengthCm;
    }

    @Override
    public void setMeasurementLengthCm(float lengthCm) {
        float maxLengthCm = Math.min(config.getMaxLengthCm(), viewportLimitedMaxLengthCm);
        this.measurementLengthCm = MSRulerMath.clampMeasurementLength(lengthCm,
                config.getMinLengthCm(),
                maxLengthCm);
    }

    public void setViewportLimitedMaxLengthCm(float maxLengthCm) {
        // Raised to at least the minimum so the clamp range never inverts, then the current length
        // is re-clamped at once.
        this.viewportLimitedMaxLengthCm = Math.max(config.getMinLengthCm(), maxLengthCm);
        setMeasurementLengthCm(measurementLengthCm);
    }

    @Override
    public float getPixelsPerCm() {
        return config.getPixelsPerCm();
    }

    @Override
    public float getStretchedLengthCm(float startLengthCm, PointF startLocal, PointF currentLocal) {
        // Per pixel of horizontal length, the stretch button moves 0.82 px in x and ratio*0.18 px
        // in y, matching getButtonRect.
        float xFactor = 0.82f;
        float yFactor = config.getVerticalToHorizontalRatio() * STRETCH_HANDLE_T;
        float deltaX = currentLocal.x - startLocal.x;
        float deltaY = currentLocal.y - startLocal.y;
        // Least-squares fit of the drag onto that motion vector: with ratio 1, |v|² = 0.7048, so
        // an 82 px rightward drag gives 67.24/0.7048 ≈ 95.4 px.
        float deltaPx = (deltaX * xFactor + deltaY * yFactor) / (xFactor * xFactor + yFactor * yFactor);
        // Converts pixels to centimetres; the result is not clamped here.
        return startLengthCm + deltaPx / config.getPixelsPerCm();
    }

    @Override
    public void setCurrentLineLengthCm(float lengthCm) {
        this.currentLineLengthCm = lengthCm;
    }

    @Override
    public void setPressedZone(MSInstrumentHitZone zone) {
        this.pressedZone = zone == null ? MSInstrumentHitZone.NONE : zone;
    }

    public float getOuterSidePx() {
        return getOuterWidthPx();
    }

    public float getOuterWidthPx() {
        // E.g. start padding 20, length 15 cm at 40 px/cm, end padding 30 gives 650 px.
        return config.getStartPaddingPx() + measurementLengthCm * config.getPixelsPerCm() + config.getEndPaddingPx();
    }

    public float getOuterHeightPx() {
        return config.getStartPaddingPx()
                + getVerticalMeasurementLengthCm() * config.getPixelsPerCm()
                + config.getEndPaddingPx();
    }

    public float getVerticalMeasurementLengthCm() {
        return measurementLengthCm * config.getVerticalToHorizontalRatio();
    }

    public float getVerticalToHorizontalRatio() {
        return config.getVerticalToHorizontalRatio();
    }

    private float getOuterLeft() {
        // The local origin is the right-angle corner, so outer bounds span 0 to width and 0 to
        // height.
        return 0f;
    }

    private float getOuterTop() {
        return 0f;
    }

    private float getOuterRight() {
        return getOuterWidthPx();
    }

    private float getOuterBottom() {
        return getOuterHeightPx();
    }

    public RectF getButtonRect(MSInstrumentHitZone zone) {
        float width = getOuterWidthPx();
        float height = getOuterHeightPx();
        // Stretch sits at 0.18, close at 0.82 and every other zone, including rotate, at 0.5.
        float position = zone == MSInstrumentHitZone.STRETCH ? STRETCH_HANDLE_T :
                zone == MSInstrumentHitZone.CLOSE ? 0.82f : 0.5f;
        float icon = height * position;
        float band = getEffectiveBandWidthPx();
        float horizontalOffset = band * 0.22f;
        float xInset = horizontalOffset;
        // The point (width*(1-t), height*t) lies on the hypotenuse; both coordinates are pulled
        // back by 22% of the band so the button sits inside it. E.g. 650x650, band 40, t=0.5 gives
        // a center at (316.2, 316.2).
        float x = width * (1f - position) - xInset;
        float centerY = icon - horizontalOffset;
        float size = config.getButtonSizePx();
        return new RectF(x - size / 2f, centerY - size / 2f, x + size / 2f, centerY + size / 2f);
    }

    private PointF[] getEdgeEndpoints(MSInstrumentHitZone edge) {
        float left = getOuterLeft();
        float top = getOuterTop();
        float right = getOuterRight();
        float bottom = getOuterBottom();
        float band = getEffectiveBandWidthPx();
        float width = right - left;
        float height = bottom - top;
        float hypotenuse = (float) Math.hypot(width, height);
        // Where the hypotenuse, moved inward by the band, crosses y = band; it is kept at least
        // band so the inner triangle cannot invert. For 650x650 and band 40 this is about 553.4.
        float innerRight = left + Math.max(band, (width * height - width * band - band * hypotenuse) / height);
        float innerBottom = top + Math.max(band, (width * height - height * band - band * hypotenuse) / width);
        PointF innerLeftTop = new PointF(left + band, top + band);
        PointF innerRightTop = new PointF(innerRight, top + band);
        PointF innerLeftBottom = new PointF(left + band, innerBottom);
        // DRAW_EDGE_TOP and any other zone share the default branch and return the top edge.
        switch (edge) {
            case DRAW_EDGE_LEFT:
                return new PointF[]{new PointF(left, top), new PointF(left, bottom)};
            case DRAW_EDGE_DIAGONAL:
                return new PointF[]{new PointF(right, top), new PointF(left, bottom)};
            case DRAW_EDGE_INNER_TOP:
                return new PointF[]{innerLeftTop, innerRightTop};
            case DRAW_EDGE_INNER_LEFT:
                return new PointF[]{innerLeftTop, innerLeftBottom};
            case DRAW_EDGE_INNER_DIAGONAL:
                return new PointF[]{innerRightTop, innerLeftBottom};
            case DRAW_EDGE_TOP:
            default:
                return new PointF[]{new PointF(left, top), new PointF(right, top)};
        }
    }

    private void drawEdgeLine(Canvas canvas, MSInstrumentHitZone zone, Paint paint) {
        PointF[] points = getEdgeEndpoints(zone);
        canvas.drawLine(points[0].x, points[0].y, points[1].x, points[1].y, paint);
    }

    private float getEffectiveBandWidthPx() {
        // The config band is capped at a quarter of the shorter outer side so the inner triangle
        // keeps room on small rulers.
        return Math.min(config.getBandWidthPx(), Math.min(getOuterWidthPx(), getOuterHeightPx()) / 4f);
    }

    private boolean isInsideOuter(PointF point) {
        return point.x >= getOuterLeft()
                && point.y >= getOuterTop()
                && point.x / getOuterWidthPx() + point.y / getOuterHeightPx() <= 1f;
    }

    private boolean isInsideInner(PointF point) {
        PointF[] top = getEdgeEndpoints(MSInstrumentHitZone.DRAW_EDGE_INNER_TOP);
        PointF[] left = getEdgeEndpoints(MSInstrumentHitZone.DRAW_EDGE_INNER_LEFT);
        PointF bottomLeft = left[1];
        return isInsideTriangle(point, top[0], top[1], bottomLeft);
    }

    /**
     * Sign test: the point is inside when the three cross products never take both signs; zeros
     * count as inside, so edges and vertices hit, and either winding works.
     */
    private static boolean isInsideTriangle(PointF p, PointF a, PointF b, PointF c) {
        float c1 = cross(p, a, b);
        float c2 = cross(p, b, c);
        float c3 = cross(p, c, a);
        boolean negative = c1 < 0f || c2 < 0f || c3 < 0f;
        boolean positive = c1 > 0f || c2 > 0f || c3 > 0f;
        return !(negative && positive);
    }

    private static float cross(PointF p, PointF a, PointF b) {
        return (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y);
    }

    private static float distanceToSegment(PointF point, PointF start, PointF end) {
        PointF projected = projectToSegment(point, start, end);
        return (float) Math.hypot(point.x - projected.x, point.y - projected.y);
    }

    /**
     * t is clamped to [0, 1] so the result stays on the segment; a zero-length segment returns a
     * copy of start.
     */
    private static PointF projectToSegment(PointF point, PointF start, PointF end) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float lengthSquared = dx * dx + dy * dy;
        if (lengthSquared <= 0f) {
            return new PointF(start.x, start.y);
        }
        float t = ((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared;
        t = Math.max(0f, Math.min(1f, t));
        return new PointF(start.x + dx * t, start.y + dy * t);
    }
}
