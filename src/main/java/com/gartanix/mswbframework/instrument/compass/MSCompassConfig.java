/*
 * Holds compass sizing parameters in pixels and the icon set used to draw it. The field defaults
 * are base values for density 1. createDefault scales every length, including pixelsPerCm, by the
 * display density, while the plain constructor leaves them unscaled. Setters store values as given
 * and return this for chaining.
 */
package com.gartanix.mswbframework.instrument.compass;

import android.content.Context;

/**
 * 圆规配置。
 */
public class MSCompassConfig {

    /**
     * Stays 1 unless createDefault reads it from a non-null context.
     */
    private float density = 1f;

    /** 初始张角半径，默认 5cm 等价的 px。 */
    private float initialRadiusPx = 165f;

    /** 最小张角半径。 */
    private float minRadiusPx = 70f;

    /** 最大张角半径。 */
    private float maxRadiusPx = 400f;

    /** 腿的默认长度。 */
    private float legLengthPx = 210f;

    /** 屏幕像素到真实长度的基准映射：33px = 1cm。 */
    private float pixelsPerCm = 33f;

    private MSCompassIconSet iconSet;

    public MSCompassConfig() {
        this.iconSet = new MSCompassIconSet();
    }

    public static MSCompassConfig createDefault(Context context) {
        MSCompassConfig config = new MSCompassConfig();
        if (context != null) {
            config.density = context.getResources().getDisplayMetrics().density;
        }
        // Each length is multiplied once. At density 2 the initial radius becomes 330 and
        // pixelsPerCm 66, so the 5 cm ratio (165 / 33) is preserved.
        config.initialRadiusPx *= config.density;
        config.minRadiusPx *= config.density;
        config.maxRadiusPx *= config.density;
        config.legLengthPx *= config.density;
        config.pixelsPerCm *= config.density;
        return config;
    }

    public float getDensity() { return density; }

    public float getInitialRadiusPx() { return initialRadiusPx; }

    public float getMinRadiusPx() { return minRadiusPx; }
    public float getMaxRadiusPx() { return maxRadiusPx; }

    public float getLegLengthPx() { return legLengthPx; }

    public float getPixelsPerCm() { return pixelsPerCm; }

    public MSCompassIconSet getIconSet() { return iconSet; }

    /**
     * Values passed here are used as final pixels and are not rescaled by density.
     */
    public MSCompassConfig setInitialRadiusPx(float value) { this.initialRadiusPx = value; return this; }
    public MSCompassConfig setMinRadiusPx(float value) { this.minRadiusPx = value; return this; }
    public MSCompassConfig setMaxRadiusPx(float value) { this.maxRadiusPx = value; return this; }
    public MSCompassConfig setLegLengthPx(float value) { this.legLengthPx = value; return this; }
    public MSCompassConfig setPixelsPerCm(float value) { this.pixelsPerCm = value; return this; }

    public MSCompassConfig setIconSet(MSCompassIconSet iconSet) {
        // Null falls back to a new default set, so getIconSet never returns null.
        this.iconSet = iconSet != null ? iconSet : new MSCompassIconSet();
        return this;
    }
}
