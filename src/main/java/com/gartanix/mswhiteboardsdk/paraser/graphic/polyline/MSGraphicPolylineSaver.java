/*
 * Writes a polyline's stroke color, unscaled stroke size and drawer-relative points into the given
 * map, returning that same map, or null when the graphic is not a polyline.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.polyline;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPolyline;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicPolylineSaver extends MSGraphicSaver {
    public MSGraphicPolylineSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jsonObject, MSGraphic curGraphic) {
        if (!(curGraphic instanceof MSGraphicPolyline)) return null;
        MSGraphicPolyline polyline = (MSGraphicPolyline) curGraphic;
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        jsonObject.put(MSGraphicPolylineKeys.KEY_COLOR, ParserUtils.color2Hex(polyline.getStrokeColor()));
        // The origin size is stored so a loader can rescale it with getDimenValue for its own
        // drawer size.
        jsonObject.put(MSGraphicPolylineKeys.KEY_SIZE, polyline.getStrokeSizeOrigin());

        // Only the scaled points are written, converted with the current drawer width and height;
        // origin points are not saved.
        jsonObject.put(MSGraphicPolylineKeys.KEY_POINTS, ParserUtils.point2FloatArray(polyline.getPoints(), drawerWidth, drawerHeight));
        return jsonObject;
    }
}
