/*
 * Writes a polygon's stroke color, unscaled stroke size and points into the given map under the
 * polygon keys, using the drawer size from GlobalDataManager to convert the points.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.polygon;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPolygon;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicPolygonSaver extends MSGraphicSaver {

    public MSGraphicPolygonSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jsonObject, MSGraphic curGraphic) {
        // Any other graphic type yields null and leaves the map untouched.
        if (!(curGraphic instanceof MSGraphicPolygon)) return null;

        MSGraphicPolygon polygon = (MSGraphicPolygon) curGraphic;
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // A zero or negative drawer dimension throws before any key is written, so no half-filled
        // map is returned.
        if(drawerWidth<=0||drawerHeight<=0){
            throw new IllegalStateException("Cannot save polygon before drawer size is initialized");
        }

        jsonObject.put(MSGraphicPolygonKeys.KEY_COLOR, ParserUtils.color2Hex(polygon.getStrokeColor()));
        // The origin size is saved, not the scaled one, so the loader can rescale it for its own
        // drawer.
        jsonObject.put(MSGraphicPolygonKeys.KEY_SIZE, polygon.getStrokeSizeOrigin());

        jsonObject.put(MSGraphicPolygonKeys.KEY_POINTS, ParserUtils.point2FloatArray(polygon.getPoints(), drawerWidth, drawerHeight));
        return jsonObject;
    }
}
