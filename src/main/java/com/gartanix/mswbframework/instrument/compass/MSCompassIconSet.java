/*
 * Holds normal and pressed images for the compass's four buttons; the graphic picks one each
 * frame.
 */
package com.gartanix.mswbframework.instrument.compass;

import android.graphics.drawable.Drawable;

public class MSCompassIconSet {
    public final IconState close = new IconState();
    public final IconState swapFeet = new IconState();
    public final IconState adjustRadius = new IconState();
    public final IconState rotate = new IconState();

    public static class IconState {
        private Drawable normal;
        private Drawable pressed;
        /**
         * Falls back to the normal image when no pressed one is set, and may return null.
         */
        public Drawable get(boolean isPressed) { return (isPressed && pressed != null) ? pressed : normal; }
        public IconState setNormal(Drawable drawable) { this.normal = drawable; return this; }
        public IconState setPressed(Drawable drawable) { this.pressed = drawable; return this; }
    }
}
