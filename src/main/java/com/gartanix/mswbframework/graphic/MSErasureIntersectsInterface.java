/*
 * Reports whether an implementer collides with a given RectF area.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.RectF;

public interface MSErasureIntersectsInterface {

    boolean isCollidingWith(RectF rectF);
}
