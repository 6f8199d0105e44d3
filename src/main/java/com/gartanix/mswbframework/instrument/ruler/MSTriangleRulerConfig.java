/*
 * Holds triangle ruler settings, built with chained setters that clamp their input and return
 * this. Centimetre settings become pixels through the shared pixelsPerCm, so every pixel getter
 * follows that density. createDefault copies the density from the default MSRulerConfig and keeps
 * the other defaults.
 */
package com.gartanix.mswbframework.instrument.ruler;

import android.content.Context;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType;

/**
 * 三角板配置
 * -----------------------------
 * 共享 pixelsPerCm，独立维护垂直/水平边比例等参数。
 */
public class MSTriangleRulerConfig {
    public static final float DEFAULT_MIN_LENGTH_CM = 4.7f;
    public static final float DEFAULT_MAX_LENGTH_CM = 20f;
    public static final float DEFAULT_LENGTH_CM = 10f;

    private float pixelsPerCm;
    private float minLengthCm = DEFAULT_MIN_LENGTH_CM;
    private float maxLengthCm = DEFAULT_MAX_LENGTH_CM;
    private float initialLengthCm = DEFAULT_LENGTH_CM;
    /**
     * -1 marks the padding as unset; the getters then fall back to a fraction of a centimetre.
     */
    private float startPaddingPx = -1f;
    private float endPaddingPx = -1f;
    private float bandWidthCm = 2.5f;
    private float drawEdgeHitCm = 0.5f;
    private float buttonSizeCm = 0.55f;
    /** verticalEdge / horizontalEdge，默认 1 为 45° */
    private float verticalToHorizontalRatio = 1f;
    private MSInstrumentType instrumentType = MSInstrumentType.TRIANGLE_RULER;
    private MSRulerIconSet iconSet = new MSRulerIconSet();

    public static MSTriangleRulerConfig createDefault(Context context) {
        MSRulerConfig base = MSRulerConfig.createDefault(context);
        return new MSTriangleRulerConfig().setPixelsPerCm(base.getPixelsPerCm());
    }

    public float getPixelsPerCm() { return pixelsPerCm; }
    public MSTriangleRulerConfig setPixelsPerCm(float value) {
        // Density is held at no less than 1 px/cm.
        this.pixelsPerCm = Math.max(1f, value);
        return this;
    }
    public float getMinLengthCm() { return minLengthCm; }
    public MSTriangleRulerConfig setMinLengthCm(float value) {
        this.minLengthCm = Math.max(0.1f, value);
        return this;
    }
    public float getMaxLengthCm() { return maxLengthCm; }
    public MSTriangleRulerConfig setMaxLengthCm(float value) {
        // Clamps against minLengthCm as it stands now and is not rechecked when the minimum
        // changes later, so set the minimum first.
        this.maxLengthCm = Math.max(minLengthCm, value);
        return this;
    }
    public float getInitialLengthCm() { return initialLengthCm; }
    public MSTriangleRulerConfig setInitialLengthCm(float value) {
        // Not clamped here; any limit must be applied by the consumer.
        this.initialLengthCm = value;
        return this;
    }
    public float getStartPaddingPx() {
        // The unset default is 0.35 cm; for example, 100 px/cm gives 35 px.
        return startPaddingPx >= 0f ? startPaddingPx : pixelsPerCm * 0.35f;
    }
    public MSTriangleRulerConfig setStartPaddingPx(float value) {
        this.startPaddingPx = Math.max(0f, value);
        return this;
    }
    public float getEndPaddingPx() {
        // The unset default is 0.9 cm; for example, 100 px/cm gives 90 px.
        return endPaddingPx >= 0f ? endPaddingPx : pixelsPerCm * 0.9f;
    }
    public MSTriangleRulerConfig setEndPaddingPx(float value) {
        this.endPaddingPx = Math.max(0f, value);
        return this;
    }
    public float getBandWidthPx() {
        return bandWidthCm * pixelsPerCm;
    }
    public MSTriangleRulerConfig setBandWidthCm(float value) {
        this.bandWidthCm = Math.max(0.5f, value);
        return this;
    }
    public float getDrawEdgeHitPx() {
        return drawEdgeHitCm * pixelsPerCm;
    }
    public float getButtonSizePx() {
        return buttonSizeCm * pixelsPerCm;
    }
    public float getVerticalToHorizontalRatio() { return verticalToHorizontalRatio; }
    public MSTriangleRulerConfig setVerticalToHorizontalRatio(float value) {
        // Held between 0.25 and 4, so an input of 10 becomes 4.
        this.verticalToHorizontalRatio = Math.max(0.25f, Math.min(4f, value));
        return this;
    }
    public MSInstrumentType getInstrumentType() { return instrumentType; }
    public MSTriangleRulerConfig setInstrumentType(MSInstrumentType type) {
        // Any other type is ignored and the previous type is kept.
        if (type == MSInstrumentType.TRIANGLE_RULER
                || type == MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER) {
            this.instrumentType = type;
        }
        return this;
    }
    public MSRulerIconSet getIconSet() { return iconSet; }
    public MSTriangleRulerConfig setIconSet(MSRulerIconSet iconSet) {
        // Null is replaced with a fresh default set, so getIconSet never returns null.
        this.iconSet = iconSet == null ? new MSRulerIconSet() : iconSet;
        return this;
    }
}
