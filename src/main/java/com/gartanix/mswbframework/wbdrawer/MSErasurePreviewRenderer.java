/*
 * Static helper that draws the eraser preview as a filled circle on a given canvas. The circle is
 * centered on the bounds of an erasure action's block graphic and uses the same fixed color string
 * as the overlay view.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionRectErasure;

public final class MSErasurePreviewRenderer {

    private static final Paint CIRCLE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        CIRCLE_PAINT.setStyle(Paint.Style.FILL);
        CIRCLE_PAINT.setColor(Color.parseColor("#E6E6E6"));
    }

    private MSErasurePreviewRenderer() {
    }

    public static void drawCircle(Canvas canvas, MSActionRectErasure action) {
        // A null canvas, action or block graphic, or a null bound below, makes the call a no-op.
        if (canvas == null || action == null || action.getBlockGraphic() == null) {
            return;
        }

        RectF rect = action.getBlockGraphic().getBound();
        if (rect == null) {
            return;
        }

        // Half the longer side: a 20×10 bound centered at (50,40) gives radius 10, which reaches
        // its left and right edges and extends 5 past its top and bottom.
        float radius = Math.max(rect.width(), rect.height()) / 2f;
        canvas.drawCircle(rect.centerX(), rect.centerY(), radius, CIRCLE_PAINT);
    }

    /**
     * Returns the paint's color as an ARGB int.
     */
    public static int getCircleColor() {
        return CIRCLE_PAINT.getColor();
    }
}
