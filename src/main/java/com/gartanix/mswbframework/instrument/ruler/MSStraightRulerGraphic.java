/*
 * Draws and hit-tests a straight ruler in its own local coordinates, where x runs from 0 at the
 * zero mark to the measured length in pixels and y is centred on the body, so the top edge sits at
 * minus half the body height. Every geometry getter derives from measurementLengthCm and the
 * config, so changing the length moves the scales, value badge, right-hand buttons and hit zones
 * together. onDraw paints the body, then centimetre and inch scales on opposite edges according to
 * scalePlacement, then the current line length badge and the icons. projectToEdge and
 * getEdgeDirectionOverlay let a stroke follow the top or bottom edge, and writeState/readState
 * persist the length and placement.
 */
package com.gartanix.mswbframework.instrument.ruler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType;

import java.util.Locale;

public class MSStraightRulerGraphic extends MSInstrumentGraphic implements MSRulerEdgeGraphic, MSResizableRuler {
    private static final int BODY_COLOR = 0x80ffffff;
    private static final int CM_COLOR = 0x801e1e1e;
    private static final int INCH_TEXT_COLOR = 0x80ff0b00;
    private static final int VALUE_TEXT_COLOR = 0xff1e1e1e;
    private final MSRulerConfig config;
    private final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valueBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF localBounds = new RectF();

    /** Length of the line currently being drawn; negative when there is none. */
    private float currentLineLengthCm = -1f;
    /**
     * Set only by the two-argument setCurrentLineLengthCm; it chooses whether the badge shows
     * inches or centimetres.
     */
    private boolean currentLineUsesInches;
    private float measurementLengthCm;
    /**
     * Starts unbounded, so only the configured maximum applies until setViewportLimitedMaxLengthCm
     * is called.
     */
    private float viewportLimitedMaxLengthCm = Float.MAX_VALUE;
    private MSRulerScalePlacement scalePlacement = MSRulerScalePlacement.CM_TOP_INCH_BOTTOM;
    /**
     * Never null, because setPressedZone maps null to NONE.
     */
    private MSInstrumentHitZone pressedZone = MSInstrumentHitZone.NONE;

    public MSStraightRulerGraphic(MSRulerConfig config) {
        this.config = config;
        bodyPaint.setColor(BODY_COLOR);
        bodyPaint.setStyle(Paint.Style.FILL);
        cmPaint.setColor(CM_COLOR);
        // Stroke width follows screen density but never drops below 1 px; for example, 100 px/cm
        // gives 1.8 px.
        cmPaint.setStrokeWidth(Math.max(1f, config.getPixelsPerCm() * 0.018f));
        cmPaint.setStyle(Paint.Style.STROKE);
        inchPaint.setColor(INCH_TEXT_COLOR);
        inchPaint.setStrokeWidth(Math.max(1f, config.getPixelsPerCm() * 0.018f));
        inchPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(VALUE_TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        valueBackgroundPaint.setColor(BODY_COLOR);
        // Goes through the setter so the initial length is clamped; the viewport limit is still
        // unbounded at this point.
        setMeasurementLengthCm(config.getInitialLengthCm());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getBodyTop();
        float bottom = getBodyBottom();
        canvas.drawRect(getBodyLeft(), top, getBodyRight(), bottom, bodyPaint);
        boolean cmOnTop = scalePlacement == MSRulerScalePlacement.CM_TOP_INCH_BOTTOM;
        drawCentimeterScale(canvas, cmOnTop);
        drawInchScale(canvas, !cmOnTop);
        drawCurrentLineLength(canvas);
        drawIcons(canvas);
    }

    private void drawCentimeterScale(Canvas canvas, boolean onTop) {
        float pxPerCm = config.getPixelsPerCm();
        // Rounds to whole millimetres, so 12.34 cm gives 123 ticks after zero.
        int maxMillimeter = Math.round(measurementLengthCm * 10f);
        float edgeY = onTop ? getBodyTop() : getBodyBottom();
        float direction = onTop ? 1f : -1f;
        cmPaint.setTextSize(pxPerCm * 0.32f);
        for (int mm = 0; mm <= maxMillimeter; mm++) {
            float x = mm * pxPerCm / 10f;
            // Rounding can add up to half a millimetre, for example 12.36 cm rounds to 124 mm at
            // 12.4 cm, so ticks past the real end by more than half a pixel are dropped.
            if (x > getMeasurementLengthPx() + 0.5f) break;
            // Whole centimetres get 0.55 cm ticks, half centimetres 0.38 cm and other millimetres
            // 0.24 cm.
            float tickCm = mm % 10 == 0 ? 0.55f : mm % 5 == 0 ? 0.38f : 0.24f;
            canvas.drawLine(x, edgeY, x, edgeY + direction * tickCm * pxPerCm, cmPaint);
            if (mm % 10 == 0) {
                float textY = edgeY + direction * 0.78f * pxPerCm;
                // Labels need FILL; the style is set back to STROKE afterwards so the following
                // tick lines still draw as strokes.
                cmPaint.setStyle(Paint.Style.FILL);
                cmPaint.setTextAlign(Paint.Align.CENTER);
                if (onTop) {
                    Paint.FontMetrics metrics = cmPaint.getFontMetrics();
                    // Ascent is negative, so this moves the top-edge labels slightly further down,
                    // away from the edge.
                    textY -= metrics.ascent * 0.15f;
                }
                canvas.drawText(mm == 0 ? "0cm" : String.valueOf(mm / 10), x, textY, cmPaint);
                cmPaint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    private void drawInchScale(Canvas canvas, boolean onTop) {
        float pxPerInch = config.getPixelsPerCm() * 2.54f;
        // Counts whole eighths of an inch; the tiny epsilon keeps an exact multiple from flooring
        // one short through float error, while for example 31.496 eighths still floors to 31.
        int maxEighth = (int) Math.floor(MSRulerMath.centimetersToInches(measurementLengthCm) * 8f + 0.0001f);
        float edgeY = onTop ? getBodyTop() : getBodyBottom();
        float direction = onTop ? 1f : -1f;
        inchPaint.setTextSize(config.getPixelsPerCm() * 0.32f);
        for (int eighth = 0; eighth <= maxEighth; eighth++) {
            float x = eighth * pxPerInch / 8f;
            // Whole inches get the longest ticks, then half, quarter and eighth inches in
            // shrinking lengths.
            float tickCm = eighth % 8 == 0 ? 0.55f : eighth % 4 == 0 ? 0.38f : eighth % 2 == 0 ? 0.31f : 0.24f;
            canvas.drawLine(x, edgeY, x, edgeY + direction * tickCm * config.getPixelsPerCm(), cmPaint);
            if (eighth % 8 == 0) {
                float textY = edgeY + direction * 0.78f * config.getPixelsPerCm();
                inchPaint.setStyle(Paint.Style.FILL);
                inchPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(eighth == 0 ? "0inch" : String.valueOf(eighth / 8), x, textY, inchPaint);
                inchPaint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    private void drawCurrentLineLength(Canvas canvas) {
        // A negative length means no line is being drawn, so no badge appears.
        if (currentLineLengthCm < 0f) return;
        float pxPerCm = config.getPixelsPerCm();
        float displayLength = currentLineUsesInches
                ? MSRulerMath.centimetersToInches(currentLineLengthCm)
                : currentLineLengthCm;
        // Locale.US keeps a period as the decimal separator whatever the device locale is.
        String value = String.format(Locale.US, currentLineUsesInches ? "%.2finch" : "%.2fcm", displayLength);
        textPaint.setTextSize(pxPerCm * 0.36f);
        // The badge is at least 1.5 cm wide; otherwise it is the text width plus 0.45 cm of
        // padding.
        float width = Math.max(1.5f * pxPerCm, textPaint.measureText(value) + 0.45f * pxPerCm);
        float height = 0.55f * pxPerCm;
        // The badge is centred over the measured span and vertically on y = 0, the body's centre
        // line.
        float centerX = getMeasurementLengthPx() / 2f;
        RectF background = new RectF(
                centerX - width / 2f,
                -height / 2f,
                centerX + width / 2f,
                height / 2f);
        // A corner radius of half the height gives rounded ends.
        canvas.drawRoundRect(background, height / 2f, height / 2f, valueBackgroundPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // This baseline centres the glyphs vertically around y = 0.
        float baseline = -(metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(value, centerX, baseline, textPaint);
    }

    private void drawIcons(Canvas canvas) {
        drawIcon(canvas, config.getIconSet().flip, MSInstrumentHitZone.FLIP_SCALE);
        drawIcon(canvas, config.getIconSet().close, MSInstrumentHitZone.CLOSE);
        drawIcon(canvas, config.getIconSet().stretch, MSInstrumentHitZone.STRETCH);
        drawIcon(canvas, config.getIconSet().rotate, MSInstrumentHitZone.ROTATE);
    }

    private void drawIcon(Canvas canvas, MSRulerIconSet.IconState slot, MSInstrumentHitZone zone) {
        RectF rect = getButtonRect(zone);
        boolean pressed = pressedZone == zone;
        Drawable drawable = slot.get(pressed);
        // An icon slot with no drawable for this state is simply skipped.
        if (drawable == null) return;
        // The drawable's alpha is changed only for this draw and restored afterwards, so the
        // change does not carry over to other draws of the same drawable.
        int oldAlpha = drawable.getAlpha();
        drawable.setBounds(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));
        // A pressed icon is drawn fully opaque and the others at 0xcc alpha.
        drawable.setAlpha(pressed ? 255 : 0xcc);
        drawable.draw(canvas);
        drawable.setAlpha(oldAlpha);
    }

    @Override
    protected MSInstrumentHitZone onHitTest(PointF point) {
        // Buttons are tested first, so they take priority over the edge bands and the body.
        for (MSInstrumentHitZone zone : new MSInstrumentHitZone[]{
                MSInstrumentHitZone.CLOSE, MSInstrumentHitZone.STRETCH,
                MSInstrumentHitZone.ROTATE, MSInstrumentHitZone.FLIP_SCALE}) {
            if (getButtonRect(zone).contains(point.x, point.y)) return zone;
        }
        // The edge band is capped at a quarter of the body height, so the top and bottom bands
        // cannot overlap; for example, a 200 px body caps it at 50 px.
        float edgeHitPx = Math.min(config.getDrawEdgeHitPx(), config.getBodyHeightPx() * 0.25f);
        // Edges respond only over the measured span, so touches in the padding or control area
        // fall through to BODY_MOVE.
        if (point.x >= 0f && point.x <= getMeasurementLengthPx()) {
            if (Math.abs(point.y - getBodyTop()) <= edgeHitPx) {
                return MSInstrumentHitZone.DRAW_EDGE_TOP;
            }
            if (Math.abs(point.y - getBodyBottom()) <= edgeHitPx) {
                return MSInstrumentHitZone.DRAW_EDGE_BOTTOM;
            }
        }
        // This relies on the localBounds cache, which getLocalBounds refreshes;
        // setMeasurementLengthCm calls it on every length change.
        return localBounds.contains(point.x, point.y)
                ? MSInstrumentHitZone.BODY_MOVE
                : MSInstrumentHitZone.NONE;
    }

    @Override
    protected void writeState(MSInstrumentState state) {
        // These keys must match those read in readState.
        state.floatValues.put("measurementLengthCm", measurementLengthCm);
        state.stringValues.put("scalePlacement", scalePlacement.name());
    }

    @Override
    protected void readState(MSInstrumentState state) {
        Float length = state.floatValues.get("measurementLengthCm");
        // The restored length goes through the setter, so it is clamped against the current
        // limits.
        if (length != null) setMeasurementLengthCm(length);
        String placement = state.stringValues.get("scalePlacement");
        if (placement != null) {
            try {
                scalePlacement = MSRulerScalePlacement.valueOf(placement);
            } catch (IllegalArgumentException ignored) {
                scalePlacement = MSRulerScalePlacement.CM_TOP_INCH_BOTTOM;
            }
        }
    }

    @Override
    public RectF getLocalBounds() {
        localBounds.set(getBodyLeft(), getBodyTop(), getBodyRight(), getBodyBottom());
        // Refreshes the cache used by onHitTest but returns a copy, so callers cannot alter it.
        return new RectF(localBounds);
    }

    @Override
    public MSInstrumentType getType() {
        return MSInstrumentType.STRAIGHT_RULER;
    }

    @Override
    public PointF projectToEdge(PointF overlayPoint, MSInstrumentHitZone edge) {
        PointF local = overlayToLocal(overlayPoint);
        // x is clamped to the measured span, so points past either end snap to the zero mark or
        // the end mark.
        float x = Math.max(0f, Math.min(getMeasurementLengthPx(), local.x));
        float y = edge == MSInstrumentHitZone.DRAW_EDGE_TOP ? getBodyTop() : getBodyBottom();
        return localToOverlay(new PointF(x, y));
    }

    @Override
    public PointF getEdgeDirectionOverlay(MSInstrumentHitZone edge) {
        // Mapping the local unit x vector gives the on-screen direction, including any rotation.
        // The edge argument is unused because both edges are parallel.
        PointF origin = localToOverlay(new PointF(0f, 0f));
        PointF unit = localToOverlay(new PointF(1f, 0f));
        float dx = unit.x - origin.x;
        float dy = unit.y - origin.y;
        float length = (float) Math.hypot(dx, dy);
        // A degenerate transform falls back to the +x direction.
        if (length == 0f) return new PointF(1f, 0f);
        return new PointF(dx / length, dy / length);
    }

    public PointF getEdgeDirectionOverlay() {
        return getEdgeDirectionOverlay(MSInstrumentHitZone.DRAW_EDGE_TOP);
    }

    @Override
    public float getMeasurementLengthCm() {
        return measurementLengthCm;
    }

    @Override
    public void setMeasurementLengthCm(float measurementLengthCm) {
        // The effective maximum is the smaller of the configured maximum and the viewport limit.
        float maximum = Math.min(config.getMaxLengthCm(), viewportLimitedMaxLengthCm);
        this.measurementLengthCm = MSRulerMath.clampMeasurementLength(
                measurementLengthCm, config.getMinLengthCm(), maximum);
        // Called only to refresh the localBounds cache after the length changes.
        getLocalBounds();
    }

    public void setViewportLimitedMaxLengthCm(float maxLengthCm) {
        // The limit is never below the configured minimum. Re-applying the current length shortens
        // the ruler if the new limit is smaller; it does not lengthen it again when the limit
        // grows.
        viewportLimitedMaxLengthCm = Math.max(config.getMinLengthCm(), maxLengthCm);
        setMeasurementLengthCm(measurementLengthCm);
    }

    @Override
    public float getPixelsPerCm() {
        return config.getPixelsPerCm();
    }

    public float getMeasurementLengthPx() {
        return measurementLengthCm * config.getPixelsPerCm();
    }

    public float getBodyTop() {
        return -config.getBodyHeightPx() / 2f;
    }

    public float getBodyBottom() {
        return config.getBodyHeightPx() / 2f;
    }

    public float getBodyLeft() {
        // The body reaches past the zero mark by the left padding and past the end by the right
        // control area.
        return -config.getLeftPaddingPx();
    }

    public float getBodyRight() {
        return getMeasurementLengthPx() + config.getRightControlAreaPx();
    }

    public void toggleScalePlacement() {
        scalePlacement = scalePlacement.toggled();
    }

    public MSRulerScalePlacement getScalePlacement() {
        return scalePlacement;
    }

    @Override
    public void setCurrentLineLengthCm(float currentLineLengthCm) {
        // Leaves currentLineUsesInches as it was, so the badge keeps its previous unit.
        this.currentLineLengthCm = currentLineLengthCm;
    }

    @Override
    public void setCurrentLineLengthCm(float currentLineLengthCm, MSInstrumentHitZone edge) {
        this.currentLineLengthCm = currentLineLengthCm;
        // The unit follows whichever scale lies on the edge being drawn along.
        currentLineUsesInches = scalePlacement.usesInchesOn(edge);
    }

    @Override
    public void setPressedZone(MSInstrumentHitZone pressedZone) {
        this.pressedZone = pressedZone == null ? MSInstrumentHitZone.NONE : pressedZone;
    }

    public RectF getButtonRect(MSInstrumentHitZone zone) {
        float size = config.getButtonSizePx();
        float centerX;
        float centerY;
        // The flip button sits in the left padding, with its left side a quarter button past the
        // body's left edge.
        if (zone == MSInstrumentHitZone.FLIP_SCALE) {
            centerX = getBodyLeft() + 0.75f * size;
            centerY = 0f;
        } else {
            // The other buttons share the centre of the right control area: close near the top,
            // rotate near the bottom, and stretch or any other zone in the middle.
            centerX = getMeasurementLengthPx() + config.getRightControlAreaPx() / 2f;
            if (zone == MSInstrumentHitZone.CLOSE) {
                centerY = getBodyTop() + 0.75f * size;
            } else if (zone == MSInstrumentHitZone.ROTATE) {
                centerY = getBodyBottom() - 0.75f * size;
            } else {
                centerY = 0f;
            }
        }
        return new RectF(
                centerX - size / 2f,
                centerY - size / 2f,
                centerX + size / 2f,
                centerY + size / 2f);
    }

    @Override
    public float getStretchedLengthCm(float startLengthCm, PointF downLocal, PointF currentLocal) {
        // The new length is the horizontal finger travel in local pixels divided by px/cm; for
        // example, starting at 10 cm, a 150 px move at 100 px/cm gives 11.5 cm. No clamping
        // happens here.
        return startLengthCm + (currentLocal.x - downLocal.x) / getPixelsPerCm();
    }
}
