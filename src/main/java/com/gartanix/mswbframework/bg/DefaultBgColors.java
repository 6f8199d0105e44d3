/*
 * Colour constants parsed once from hex strings when the class is initialised; the background
 * drawables use them as defaults.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Color;

public class DefaultBgColors {
    public static final int DarkBgColor = Color.parseColor("#2A2B2E");
    public static final int LightBgColor = Color.parseColor("#F8F8F8");
    public static final int DotColor = Color.parseColor("#0CE4E7EA");
    public static final int ForegroundColor = Color.parseColor("#000000");
    public static final int DotColorForLightBg = Color.parseColor("#0C606266");
}
