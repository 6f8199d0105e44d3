/*
 * Writes a circle's color, normalized stroke width, center and radius into the caller's map.
 * Positions are divided by the current drawer size so that MSGraphicCircleLoader can scale them
 * back on any canvas.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.circle;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicCircleSaver extends MSGraphicSaver {

    public MSGraphicCircleSaver(MSSaverContext mSSaverContext) {
        super(mSSaverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic msGraphic) {
        // Any other graphic type returns null without writing to the map.
        if (!(msGraphic instanceof MSGraphicCircle)) {
            return null;
        }
        // The drawer size must match the canvas the circle was drawn on, otherwise the fractions
        // are off.
        int drawWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawHeight = GlobalDataManager.getInstance().getDrawerHeight();

        MSGraphicCircle circleGraphic = (MSGraphicCircle) msGraphic;
        map.put(MSGraphicCircleKeys.KEY_CIRCLECOLOR, ParserUtils.color2Hex(circleGraphic.getStrokeColor()));
        map.put(MSGraphicCircleKeys.KEY_CIRCLESIZE, circleGraphic.getStrokeSizeOrigin());

        // Each center coordinate is divided by its own axis. For example, x 400 on a width of 800
        // is stored as 0.5.
        float x = circleGraphic.getCenter().x / drawWidth;
        float y = circleGraphic.getCenter().y / drawHeight;
        map.put(MSGraphicCircleKeys.KEY_CIRCLECENTERX, x);
        map.put(MSGraphicCircleKeys.KEY_CIRCLECENTERY, y);

        // The radius uses the smaller side, as the loader does. On 800x600, a radius of 60 is
        // stored as 0.1 and loads back as 60.
        float resolution = Math.min(drawWidth, drawHeight);
        float rads = circleGraphic.getRadius() / resolution;
        map.put(MSGraphicCircleKeys.KEY_CIRCLERADIUS, rads);
        map.put(MSGraphicCircleKeys.KEY_CIRCLETYPE, circleGraphic.getMsShapeTransparentType().getValue());
        return map;
    }
}
