/*
 * Folds a cumulative compass sweep angle, of either sign, into a single-turn angle between 0 and
 * 360 degrees.
 */
package com.gartanix.mswbframework.instrument.compass;

/** 圆规扫掠角换算工具。 */
public final class MSCompassAngleMath {

    private static final float FULL_TURN_EPSILON = 0.001f;
    private static final float FULL_TURN_DEGREES = 360f;

    private MSCompassAngleMath() {
    }

    /**
     * 将累计扫掠角映射为单次转动角：整圈的倍数记为 360°。
     *
     * @param cumulativeSweepDegrees 累计扫掠角度
     * @return 单次转动角度，非有限值返回 0
     */
    public static float singleTurnDegrees(float cumulativeSweepDegrees) {
        if (Float.isNaN(cumulativeSweepDegrees) || Float.isInfinite(cumulativeSweepDegrees)) {
            return 0f;
        }
        float absolute = Math.abs(cumulativeSweepDegrees);
        if (absolute <= FULL_TURN_DEGREES) {
            return absolute;
        }
        // Above one turn only the remainder is kept, but near-exact multiples of 360 give 360
        // rather than 0: 720 → 360, 450 → 90, -370 → 10.
        float mod = absolute % FULL_TURN_DEGREES;
        return mod < FULL_TURN_EPSILON ? FULL_TURN_DEGREES : mod;
    }
}
