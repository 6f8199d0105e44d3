/*
 * Immutable line style taken from the whiteboard's pen; the constructor clamps its values so that
 * drawing code receives usable numbers.
 */
package com.gartanix.mswbframework.instrument.bridge;

import com.gartanix.mswbframework.graphic.pen.PenType;

/**
 * 从画板当前笔样式解析得到的线条样式。
 */
public final class MSLineStyleProfile {

    private final int selectedPenType;
    private final int strokeColor;
    private final float strokeWidthPx;
    private final float strokeWidthOrigin;
    private final int alpha;

    public MSLineStyleProfile(int selectedPenType, int strokeColor, float strokeWidthPx,
                              float strokeWidthOrigin, int alpha) {
        this.selectedPenType = selectedPenType;
        this.strokeColor = strokeColor;
        // Clamping examples: a width of 0.4 becomes 1, a negative origin width becomes 0, an alpha
        // of 300 becomes 255 and an alpha of -5 becomes 0.
        this.strokeWidthPx = Math.max(1f, strokeWidthPx);
        this.strokeWidthOrigin = Math.max(0f, strokeWidthOrigin);
        this.alpha = Math.max(0, Math.min(255, alpha));
    }

    /**
     * 笔类型 8 不生成线条，其余画笔类型均可以生成普通线条。
     */
    public boolean canGeneratePersistentLine() {
        // Only the PenType.TOOL_LASER type is refused; every other pen type value yields a
        // persistent line.
        return selectedPenType != PenType.TOOL_LASER;
    }

    public int getSelectedPenType() {
        return selectedPenType;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidthPx() {
        return strokeWidthPx;
    }

    public float getStrokeWidthOrigin() {
        return strokeWidthOrigin;
    }

    public int getAlpha() {
        return alpha;
    }
}
