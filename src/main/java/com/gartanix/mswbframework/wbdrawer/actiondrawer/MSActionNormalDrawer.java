/*
 * Base for action drawers that paint on an MSSurfaceViewDrawer: it keeps a typed reference to that
 * drawer for subclasses and offers a helper that repaints a page's always-on-top graphics within a
 * given area.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer;

import java.util.List;

public class MSActionNormalDrawer extends MSActionDrawer {
    private static String TAG = "MSActionNormalDrawer";

    /**
     * The same object as the constructor argument, narrowed so subclasses can call methods of the
     * concrete surface drawer.
     */
    protected MSSurfaceViewDrawer surfaceViewDrawer;

    public MSActionNormalDrawer(MSAbstraceSurfaceViewDrawer wbServerPage) {
        super(wbServerPage);
        // The cast throws ClassCastException when the drawer passed in is not an
        // MSSurfaceViewDrawer.
        surfaceViewDrawer = (MSSurfaceViewDrawer)wbServerPage;
    }

    public void drawingTopGraphics(Canvas canvas, RectF bound, MSPage page) {
        List<MSGraphic> graphics = page.getGraphicManager().getAlwaysOnTopGraphic();
        if (graphics.size() <= 0) {
            return;
        }
        for (int i = 0; i < graphics.size();i++) {
            MSGraphic graphic = graphics.get(i);
            // Only top graphics whose bound crosses the given area are drawn, in list order, and
            // each draw is also logged at error level.
            if (MathUtils.isRectCross(bound, graphic.getBound())) {
                graphic.draw(canvas);
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "draw top graphic:::::::::::::::::", null, null);
            }
        }
    }
}
