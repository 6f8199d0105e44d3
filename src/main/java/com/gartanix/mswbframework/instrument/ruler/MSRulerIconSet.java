package com.gartanix.mswbframework.instrument.ruler;

import android.graphics.drawable.Drawable;

/**
 * Ruler-specific control icon states.
 * The pressed state falls back to the normal state when it is not set.
 */
public class MSRulerIconSet {

    /**
     * One state per control button. Nothing is set by default, so get() may return null.
     */
    public final IconState flip = new IconState();
    public final IconState close = new IconState();
    public final IconState stretch = new IconState();
    public final IconState rotate = new IconState();

    public static class IconState {
        private Drawable normal;
        private Drawable pressed;

        public Drawable get(boolean pressedState) {
            // Pressed is used only when it is set; otherwise normal is returned, which may itself
            // be null.
            return pressedState && pressed != null ? pressed : normal;
        }

        public IconState setNormal(Drawable normal) {
            this.normal = normal;
            return this;
        }

        public IconState setPressed(Drawable pressed) {
            this.pressed = pressed;
            return this;
        }
    }
}
