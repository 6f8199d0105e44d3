/*
 * Writes an MSGraphicArc into a JSON-ready map under the arc keys, the inverse of the arc loader:
 * points are divided by the drawer width and height, and the stroke size written is the stored
 * origin rather than the drawn width.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.arc;

import android.graphics.PointF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MSGraphicArcSaver extends MSGraphicSaver {
    public MSGraphicArcSaver(MSSaverContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jsonObject, MSGraphic graphic) {
        if (!(graphic instanceof MSGraphicArc)) {
            // Any graphic other than an arc yields null and leaves the map untouched.
            return null;
        }

        MSGraphicArc curGraphic = (MSGraphicArc) graphic;
        int w = GlobalDataManager.getInstance().getDrawerWidth();
        int h = GlobalDataManager.getInstance().getDrawerHeight();
        jsonObject.put(MSGraphicArcKeys.CENTER, point(curGraphic.getCenterPoint(), w, h));
        jsonObject.put(MSGraphicArcKeys.START, point(curGraphic.getStartPoint(), w, h));
        jsonObject.put(MSGraphicArcKeys.END, point(curGraphic.getEndPoint(), w, h));
        jsonObject.put(MSGraphicArcKeys.SWEEP, curGraphic.getRotation());
        String hexColor = ParserUtils.color2Hex(curGraphic.getStrokeColor());
        jsonObject.put(MSGraphicArcKeys.COLOR, hexColor);
        float sizeOrigin = curGraphic.getStrokeSizeOrigin();

        jsonObject.put(MSGraphicArcKeys.SIZE, sizeOrigin);
        jsonObject.put(MSGraphicArcKeys.ALPHA, curGraphic.getAlpha());
        // Stored as 1 or 0 because the loader reads this key as an integer.
        jsonObject.put(MSGraphicArcKeys.PURE, curGraphic.isPureArc() ? 1 : 0);
        return jsonObject;
    }

    /**
     * With an 800 by 600 drawer, pixel point (200, 300) becomes [0.25, 0.5], which the loader
     * scales back.
     */
    private List<Float> point(PointF point, int w, int h) {
        return Arrays.asList(point.x / w, point.y / h);
    }
}
