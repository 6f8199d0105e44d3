/*
 * Builds polygon graphics from a decoded key-value map, turning the stored stroke size, color and
 * point list into an MSGraphicPolygon sized for the current drawer. Both map entry points run the
 * same parsing, while the JSONReader path only creates an empty polygon and claims no tokens.
 * Drawer width and height are read from the GlobalDataManager singleton at each call, so the
 * values current at load time decide the scaled size and points. A polygon is returned only when
 * it has at least three points; otherwise the result is null.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.polygon;

import android.graphics.PointF;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPolygon;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 多边形的解析
 */

public class MSGraphicPolygonLoader extends MSGraphicLoader {

    public MSGraphicPolygonLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicPolygon();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String curToken, MSGraphic curGraphic) {
        // Claims no token, so no polygon field is read on the streaming path.
        return false;
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> jsonObject) {
        return loadChildToGraphic4Remote(jsonObject);
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> jsonObject) {
        MSGraphicPolygon graphicPolygon = new MSGraphicPolygon();

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        Object sizeObj = jsonObject.get(MSGraphicPolygonKeys.KEY_SIZE);
        if (sizeObj instanceof Number) {
            float curSize = ((Number) sizeObj).floatValue();
            graphicPolygon.setStrokeSizeOrigin(curSize);
            // The raw size is kept as the origin value for saving, and only the drawer-scaled copy
            // is used as the stroke size.
            float size = LineConstants.INSTANCE.getDimenValue(curSize, drawerWidth, drawerHeight);
            graphicPolygon.setStrokeSize(size);
        }

        Object colorObj = jsonObject.get(MSGraphicPolygonKeys.KEY_COLOR);
        if (colorObj != null) {
            String color = colorObj.toString();
            graphicPolygon.setStrokeColor(ParserUtils.hex2Color(color));
        }

        Object pointsObj = jsonObject.get(MSGraphicPolygonKeys.KEY_POINTS);
        if (pointsObj instanceof List) {
            List<?> pointList = (List<?>) pointsObj;
            PointF pointArray[] = ParserUtils.ratioListToPointArray(pointList, drawerWidth, drawerHeight);
            PointF originPointArray[] = ParserUtils.ratioListToRatioPointArray(pointList);
            // Both arrays need three or more points; with two points, or a missing or non-list
            // value, the method returns null and the partly filled polygon is dropped.
            if (pointArray.length >= 3 && originPointArray.length >= 3) {
                ArrayList<PointF> graphicPoints = new ArrayList<>(pointArray.length);
                ArrayList<PointF> graphicOriginPoints = new ArrayList<>(originPointArray.length);
                // Each point is copied into a new PointF so the graphic holds its own instances.
                for (PointF curPoint : pointArray) {
                    graphicPoints.add(new PointF(curPoint.x, curPoint.y));
                }
                for (PointF curPoint : originPointArray) {
                    graphicOriginPoints.add(new PointF(curPoint.x, curPoint.y));
                }
                graphicPolygon.setPoints(graphicPoints);
                graphicPolygon.setOriginPoints(graphicOriginPoints);
            } else {
                return null;
            }
        } else {
            return null;
        }
        return graphicPolygon;
    }
}
