/*
 * Rebuilds pen strokes from three kinds of input: a fastjson stream read key by key, a parsed map
 * whose values are used as stored, and a remote map whose size and coordinates are fractions of
 * the drawer. Each point arrives as a small array of x, y and an optional pressure; missing
 * entries leave x or y at 0 and pressure at 1. The remote path scales by the drawer size from
 * GlobalDataManager, keeps the unscaled values alongside, and puts the stroke on layer 1, which
 * the other paths do not do.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.trace;

import android.graphics.PointF;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSGraphicTraceLoader extends MSGraphicLoader {


    private static final String TAG = "MSGraphicTraceLoader";

    public MSGraphicTraceLoader(MSLoaderContext msLoaderContext) {
        super(msLoaderContext);
    }


    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicTrace();
    }

    /**
     * Returns true only for the four stroke keys it consumes; any other key falls through to
     * false. The cast throws ClassCastException if graphic is not an MSGraphicTrace.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader Worker, String key, MSGraphic graphic) {
        MSGraphicTrace msGraphicTrace = (MSGraphicTrace) graphic;
        switch (key) {
            case MSGraphicTraceKeys.KEY_PENTYPE: {
                msGraphicTrace.setPen(Worker.readInteger());
                return true;
            }
            case MSGraphicTraceKeys.KEY_PENSIZE: {
                // Reading an object and parsing its text accepts the size as either a JSON number
                // or a numeric string.
                msGraphicTrace.setPenSize(Float.parseFloat(Worker.readObject().toString()));
                return true;
            }
            case MSGraphicTraceKeys.KEY_PENCOLOR: {
                msGraphicTrace.setPenColor(ParserUtils.hex2Color(Worker.readString()));
                return true;
            }
            // Expects an array of arrays. For example, [[10,20],[30,40,0.5]] gives (10,20) with
            // pressure 1 and (30,40) with pressure 0.5, and an empty outer array gives an empty
            // list.
            case MSGraphicTraceKeys.KEY_PENPOINT: {
                final ArrayList<PenPoint> pointList = new ArrayList<>();
                Worker.startArray();
                while (Worker.hasNext()) {
                    PenPoint penPoint = new PenPoint();
                    penPoint.point = new PointF();
                    penPoint.pressure = 1f;

                    Worker.startArray();
                    if (Worker.hasNext()) {
                        penPoint.point.x = Float.parseFloat(Worker.readObject().toString());
                    }

                    if (Worker.hasNext()) {
                        penPoint.point.y = Float.parseFloat(Worker.readObject().toString());
                    }

                    if (Worker.hasNext()) {
                        penPoint.pressure = Float.parseFloat(Worker.readObject().toString());
                    }
                    Worker.endArray();

                    pointList.add(penPoint);
                }
                Worker.endArray();
                msGraphicTrace.setPointList(pointList);
                // Only this streaming path calls transformEnd; the map paths just set the list.
                msGraphicTrace.transformEnd();
                return true;
            }
            default:

        }
        return false;
    }

    /**
     * Values are used as stored, with no drawer scaling. The casts expect an Integer pen type and
     * a fastjson JSONArray of points; other types throw ClassCastException.
     */
    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> paramMap) {
        MSGraphicTrace msGraphicTrace = new MSGraphicTrace();
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENTYPE)) {
            msGraphicTrace.setPen((int) paramMap.get(MSGraphicTraceKeys.KEY_PENTYPE));
        }
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENSIZE)) {
            msGraphicTrace.setPenSize(Float.parseFloat(paramMap.get(MSGraphicTraceKeys.KEY_PENSIZE).toString()));
        }
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENCOLOR)) {
            msGraphicTrace.setPenColor(ParserUtils.hex2Color(paramMap.get(MSGraphicTraceKeys.KEY_PENCOLOR).toString()));
        }


        ArrayList<PenPoint> pointList = new ArrayList<PenPoint>();
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENPOINT)) {
            JSONArray array = (JSONArray) paramMap.get(MSGraphicTraceKeys.KEY_PENPOINT);
            for (int index = 0; index < array.size(); index++) {
                JSONArray xyPressureJSONArray = array.getJSONArray(index);
                PenPoint penPoint = new PenPoint();
                penPoint.point = new PointF();
                penPoint.pressure = 1f;
                if (xyPressureJSONArray.size() > 0) {
                    // getFloat returns a boxed value that is unboxed here, so a null element
                    // throws NullPointerException; pressure uses getFloatValue, which yields a
                    // primitive instead.
                    penPoint.point.x = xyPressureJSONArray.getFloat(0);
                }
                if (xyPressureJSONArray.size() > 1) {
                    penPoint.point.y = xyPressureJSONArray.getFloat(1);
                }
                if (xyPressureJSONArray.size() > 2) {
                    penPoint.pressure = xyPressureJSONArray.getFloatValue(2);
                }

                pointList.add(penPoint);
            }

        }
        msGraphicTrace.setPointList(pointList);
        return msGraphicTrace;
    }

    /**
     * Size and points arrive as fractions of the drawer. The raw size and raw points are also
     * stored through setStrokeSizeOrigin and setOriginPenPointList, and the trace saver writes
     * that raw size back out.
     */
    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> paramMap) {
        MSGraphicTrace msGraphicTrace = new MSGraphicTrace();

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENTYPE)) {
            msGraphicTrace.setPen((int) paramMap.get(MSGraphicTraceKeys.KEY_PENTYPE));
        }
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENSIZE)) {
            Object obj = paramMap.get(MSGraphicTraceKeys.KEY_PENSIZE);
            // A non-numeric size falls back to 2 before LineConstants converts it to a pen width
            // from the drawer width and height.
            float strokeOrigin = 2f;
            if (obj instanceof Number) {
                Number strokeSize = (Number) obj;
                strokeOrigin = strokeSize.floatValue();
            }
            msGraphicTrace.setStrokeSizeOrigin(strokeOrigin);
            float penSize = LineConstants.INSTANCE.getDimenValue(strokeOrigin, drawerWidth, drawerHeight);
            msGraphicTrace.setPenSize(penSize);
        }
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENCOLOR)) {
            msGraphicTrace.setPenColor(ParserUtils.hex2Color(paramMap.get(MSGraphicTraceKeys.KEY_PENCOLOR).toString()));
        }


        ArrayList<PenPoint> pointList = new ArrayList<PenPoint>();
        ArrayList<PenPoint> originPenPoints = new ArrayList<PenPoint>();
        if (paramMap.containsKey(MSGraphicTraceKeys.KEY_PENPOINT)) {
            Object pointsObj = paramMap.get(MSGraphicTraceKeys.KEY_PENPOINT);
            // Non-list entries at either level are skipped; inner elements must be Numbers or the
            // cast throws.
            if (pointsObj instanceof List) {
                List array = (List) pointsObj;
                for (Object tempObj : array) {
                    if (tempObj instanceof List) {
                        List xyPressureJSONArray = (List) tempObj;

                        PenPoint penPoint = new PenPoint();
                        penPoint.point = new PointF();
                        penPoint.pressure = 1f;

                        // The copy is taken while the point still holds (0,0) and pressure 1, and
                        // then both are filled separately.
                        PenPoint originPenPoint = penPoint.clone();
                        if (xyPressureJSONArray.size() > 0) {
                            // For example, [0.5, 0.25] with an 800 by 600 drawer gives a pixel
                            // point (400,150) and an origin point (0.5,0.25).
                            penPoint.point.x = drawerWidth * ((Number) xyPressureJSONArray.get(0)).floatValue();
                            originPenPoint.point.x = ((Number) xyPressureJSONArray.get(0)).floatValue();
                        }
                        if (xyPressureJSONArray.size() > 1) {
                            penPoint.point.y = drawerHeight * ((Number) xyPressureJSONArray.get(1)).floatValue();
                            originPenPoint.point.y = ((Number) xyPressureJSONArray.get(1)).floatValue();
                        }
                        if (xyPressureJSONArray.size() > 2) {
                            penPoint.pressure = ((Number) xyPressureJSONArray.get(2)).floatValue();
                            originPenPoint.pressure = ((Number) xyPressureJSONArray.get(2)).floatValue();
                        }

                        pointList.add(penPoint);

                        originPenPoints.add(originPenPoint);
                    }
                }


            }
        }
        msGraphicTrace.setLayer(1);
        msGraphicTrace.setPointList(pointList);
        msGraphicTrace.setOriginPenPointList(originPenPoints);
        return msGraphicTrace;
    }


}
