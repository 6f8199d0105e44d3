/*
 * Chainable settings for a straight ruler, holding length limits in centimetres and sizes stored
 * in centimetres. Each size becomes pixels by multiplying by pixelsPerCm unless a pixel override
 * is set. createDefault derives pixelsPerCm from the display metrics.
 */
package com.gartanix.mswbframework.instrument.ruler;

import android.content.Context;
import android.util.DisplayMetrics;

public class MSRulerConfig {
    public static final float DEFAULT_MIN_LENGTH_CM = 4.7f;
    public static final float DEFAULT_MAX_LENGTH_CM = 34.7f;
    public static final float DEFAULT_LENGTH_CM = 10f;

    private float pixelsPerCm;
    private float minLengthCm = DEFAULT_MIN_LENGTH_CM;
    private float maxLengthCm = DEFAULT_MAX_LENGTH_CM;
    private float initialLengthCm = DEFAULT_LENGTH_CM;
    private float bodyHeightCm = 2.5f;
    /**
     * -1 means no pixel override; the getter then derives pixels from the centimetre value. Body
     * height accepts an override only above 0, while right control area and left padding accept 0
     * as a real override.
     */
    private float bodyHeightPx = -1f;
    private float rightControlAreaCm = 0.9f;
    private float rightControlAreaPx = -1f;
    private float leftPaddingCm = 0.35f;
    private float leftPaddingPx = -1f;
    private float drawEdgeHitCm = 0.5f;
    private float buttonSizeCm = 0.55f;
    private MSRulerIconSet iconSet = new MSRulerIconSet();

    public static MSRulerConfig createDefault(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Uses the horizontal dpi, so 400 xdpi gives about 157.5 px per cm; a value outside 20 to
        // 1000 px per cm is not used, and density times 160 dpi is used instead, so density 2
        // gives about 126 px per cm.
        float xdpiPerCm = metrics.xdpi / MSRulerMath.CM_PER_INCH;
        float fallbackPerCm = metrics.density * 160f / MSRulerMath.CM_PER_INCH;
        MSRulerConfig config = new MSRulerConfig();
        config.pixelsPerCm = xdpiPerCm >= 20f && xdpiPerCm <= 1000f ? xdpiPerCm : fallbackPerCm;
        return config;
    }

    public float getPixelsPerCm() {
        return pixelsPerCm;
    }

    public MSRulerConfig setPixelsPerCm(float pixelsPerCm) {
        // Floors at 1 px per cm so every derived size stays positive.
        this.pixelsPerCm = Math.max(1f, pixelsPerCm);
        return this;
    }

    public float getMinLengthCm() {
        return minLengthCm;
    }

    public MSRulerConfig setMinLengthCm(float minLengthCm) {
        this.minLengthCm = Math.max(0.1f, minLengthCm);
        return this;
    }

    public float getMaxLengthCm() {
        return maxLengthCm;
    }

    public MSRulerConfig setMaxLengthCm(float maxLengthCm) {
        // Clamped to the current minimum, while setMinLengthCm does not recheck the maximum, so
        // set the minimum first.
        this.maxLengthCm = Math.max(minLengthCm, maxLengthCm);
        return this;
    }

    public float getInitialLengthCm() {
        return initialLengthCm;
    }

    public MSRulerConfig setInitialLengthCm(float initialLengthCm) {
        // Stored as given, with no clamp to the length limits.
        this.initialLengthCm = initialLengthCm;
        return this;
    }

    public float getBodyHeightPx() {
        // With defaults and 157.5 px per cm, 2.5 cm gives 393.75 px.
        return bodyHeightPx > 0f ? bodyHeightPx : bodyHeightCm * pixelsPerCm;
    }

    public MSRulerConfig setBodyHeightPx(float bodyHeightPx) {
        this.bodyHeightPx = Math.max(1f, bodyHeightPx);
        return this;
    }

    public float getRightControlAreaPx() {
        return rightControlAreaPx >= 0f ? rightControlAreaPx : rightControlAreaCm * pixelsPerCm;
    }

    public MSRulerConfig setRightControlAreaPx(float rightControlAreaPx) {
        this.rightControlAreaPx = Math.max(0f, rightControlAreaPx);
        return this;
    }

    public float getLeftPaddingPx() {
        return leftPaddingPx >= 0f ? leftPaddingPx : leftPaddingCm * pixelsPerCm;
    }

    public MSRulerConfig setLeftPaddingPx(float leftPaddingPx) {
        this.leftPaddingPx = Math.max(0f, leftPaddingPx);
        return this;
    }

    /**
     * Draw-edge hit width and button size have no pixel override and always follow pixelsPerCm.
     */
    public float getDrawEdgeHitPx() {
        return drawEdgeHitCm * pixelsPerCm;
    }

    public float getButtonSizePx() {
        return buttonSizeCm * pixelsPerCm;
    }

    public MSRulerIconSet getIconSet() {
        return iconSet;
    }

    public MSRulerConfig setIconSet(MSRulerIconSet iconSet) {
        // Null becomes an empty icon set, so getIconSet never returns null.
        this.iconSet = iconSet == null ? new MSRulerIconSet() : iconSet;
        return this;
    }
}
