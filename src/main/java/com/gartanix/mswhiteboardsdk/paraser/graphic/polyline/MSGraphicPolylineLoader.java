/*
 * Builds polyline graphics from a decoded key-value map, reading stroke size, color and points and
 * scaling size and points to the drawer dimensions held by GlobalDataManager. Both map entry
 * points share the same parsing, and the JSONReader path only creates an empty polyline. Unlike
 * the polygon loader, it never returns null: absent keys leave the graphic's own defaults in
 * place, and any number of points, including none, is accepted.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.polyline;

import android.graphics.PointF;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPolyline;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSGraphicPolylineLoader extends MSGraphicLoader {
    public MSGraphicPolylineLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicPolyline();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String curToken, MSGraphic curGraphic) {
        // Claims no token on the streaming path.
        return false;
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> jsonObject) {
        return loadChildToGraphic4Remote(jsonObject);
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> jsonObject) {
        MSGraphicPolyline graphicPolyline = new MSGraphicPolyline();

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        if (jsonObject.containsKey(MSGraphicPolylineKeys.KEY_SIZE)) {
            Object sizeObj = jsonObject.get(MSGraphicPolylineKeys.KEY_SIZE);
            // A present size key whose value is not a number falls back to 2.0, which is then
            // stored as the origin and scaled like any other size.
            float curSize = 2.0F;
            if (sizeObj instanceof Number) {
                curSize = ((Number) sizeObj).floatValue();
            }
            graphicPolyline.setStrokeSizeOrigin(curSize);
            float size = LineConstants.INSTANCE.getDimenValue(curSize, drawerWidth, drawerHeight);
            graphicPolyline.setStrokeSize(size);
        }

        if (jsonObject.containsKey(MSGraphicPolylineKeys.KEY_COLOR)) {
            // Any value type is accepted for color and converted through its string form.
            String color = jsonObject.get(MSGraphicPolylineKeys.KEY_COLOR).toString();
            graphicPolyline.setStrokeColor(ParserUtils.hex2Color(color));
        }

        Object pointsObj = jsonObject.get(MSGraphicPolylineKeys.KEY_POINTS);
        // A missing or non-list points value leaves the polyline without points, yet it is still
        // returned.
        if (pointsObj instanceof List) {
            List<?> pointList = (List<?>) pointsObj;
            PointF[] pointArray = ParserUtils.ratioListToPointArray(pointList, drawerWidth, drawerHeight);
            PointF[] originPointArray = ParserUtils.ratioListToRatioPointArray(pointList);
            ArrayList<PointF> graphicPoints = new ArrayList<>();
            ArrayList<PointF> graphicOriginPoints = new ArrayList<>();

            // Points are copied into new PointF objects so the graphic does not share the
            // converted arrays' instances.
            for (PointF curPoint : pointArray) {
                graphicPoints.add(new PointF(curPoint.x, curPoint.y));
            }
            for (PointF curPoint : originPointArray) {
                graphicOriginPoints.add(new PointF(curPoint.x, curPoint.y));
            }
            graphicPolyline.setPoints(graphicPoints);
            graphicPolyline.setOriginPoints(graphicOriginPoints);
        }
        return graphicPolyline;
    }

}
