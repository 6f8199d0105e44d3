/*
 * Unit conversion and projection helpers for ruler length handling.
 */
package com.gartanix.mswbframework.instrument.ruler;

public final class MSRulerMath {
    public static final float CM_PER_INCH = 2.54f;

    private MSRulerMath() {
    }

    /**
     * If min exceeds max, min wins.
     */
    public static float clampMeasurementLength(float lengthCm, float minLengthCm, float maxLengthCm) {
        return Math.max(minLengthCm, Math.min(maxLengthCm, lengthCm));
    }

    public static float signedProjection(float startX, float startY, float endX, float endY,
        float unitExtendX, float unitExtendY) {
        // Dot product of the drag vector with a unit direction gives the signed distance along it:
        // start (0,0), end (30,40) and unit (1,0) give 30, and dragging the other way gives a
        // negative value.
        return (endX - startX) * unitExtendX + (endY - startY) * unitExtendY;
    }

    public static float centimetersToInches(float centimeters) {
        return centimeters / CM_PER_INCH;
    }
}
