/*
 * Builds straight-line graphics from three sources: a streaming JSON reader, a plain map whose
 * values are used as stored, and a remote map whose point values are fractions of the drawer size.
 * The streaming path is driven key by key through dealWithChildJsonReader, which consumes the
 * value of each key it knows and uses parsePoint for the start and end arrays. In every path,
 * index 0 of the line's path is the start point and index 1 the end point. Only the remote map
 * path sets the origin size and origin points that the line saver writes back.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.line;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

public class MSGraphicLineLoader extends MSGraphicLoader {
    private static final String TAG = "MSGraphicLineLoader";

    public MSGraphicLineLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader reader) {
        return new MSGraphicLine();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String currentKey, MSGraphic graphic) {
        // The cast throws if the graphic passed in is not an MSGraphicLine.
        MSGraphicLine line = (MSGraphicLine) graphic;
        switch (currentKey) {
            case MSGraphicLineKeys.KEY_SIZE:
                // 线条的厚度
                Object tempValue = reader.readObject();
                line.setStrokeSize(Float.parseFloat(tempValue.toString()));
                return true;
            case MSGraphicLineKeys.KEY_COLOR:
                String colorValue = reader.readString();
                line.setStrokeColor(ParserUtils.hex2Color(colorValue));
                return true;
            case MSGraphicLineKeys.KEY_STARTP:
                PointF p0 = parsePoint(reader);
                line.setPathPoint(0, p0);
                // transformEnd runs after each point is set, so it still runs when only one of the
                // two point keys is present.
                line.transformEnd();
                return true;
            case MSGraphicLineKeys.KEY_ENDP:
                PointF p1 = parsePoint(reader);
                line.setPathPoint(1, p1);
                line.transformEnd();
                return true;
            case MSGraphicLineKeys.KEY_TYPE:
                // line 的type
                Integer type = reader.readInteger();
                Log.i(TAG, "line 的 type是 -> " + type);
                return true;
        }
        // Unknown keys return false without reading, leaving their value in the reader for the
        // caller.
        return false;
    }

    /**
     * Reads a JSON array such as [12, 34.5] into the point (12, 34.5). A missing y, or an empty
     * array, leaves that coordinate at PointF's default of 0.
     */
    private PointF parsePoint(JSONReader reader) {
        PointF p = new PointF();
        reader.startArray();
        if (reader.hasNext()) {
            Object px = reader.readObject();
            p.x = Float.parseFloat(px.toString());
        }
        if (reader.hasNext()) {
            Object py = reader.readObject();
            p.y = Float.parseFloat(py.toString());
        }
        reader.endArray();
        return p;
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> map) {
        // Values here are used as stored, with no scaling to the drawer and no origin values set.
        // The stroke size is parsed from its text form.
        MSGraphicLine graphic = new MSGraphicLine();
        if (map.containsKey(MSGraphicLineKeys.KEY_SIZE)) {
            graphic.setStrokeSize(Float.parseFloat(map.get(MSGraphicLineKeys.KEY_SIZE).toString()));
        }
        if (map.containsKey(MSGraphicLineKeys.KEY_COLOR)) {
            graphic.setStrokeColor(ParserUtils.hex2Color(map.get(MSGraphicLineKeys.KEY_COLOR).toString()));
        }
        if (map.containsKey(MSGraphicLineKeys.KEY_STARTP)) {
            // The value must be a JSONArray, and an array with fewer than two entries leaves that
            // path point unset.
            JSONArray startPoint = (JSONArray) map.get(MSGraphicLineKeys.KEY_STARTP);
            if (startPoint.size() >= 2) {
                PointF p = new PointF(startPoint.getFloat(0), startPoint.getFloat(1));
                graphic.setPathPoint(0, p);
            }
        }
        if (map.containsKey(MSGraphicLineKeys.KEY_ENDP)) {
            JSONArray endPoint = (JSONArray) map.get(MSGraphicLineKeys.KEY_ENDP);
            if (endPoint.size() >= 2) {
                PointF p = new PointF(endPoint.getFloat(0), endPoint.getFloat(1));
                graphic.setPathPoint(1, p);
            }
        }
        return graphic;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> map) {
        MSGraphicLine graphic = new MSGraphicLine();
        int ratioWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int ratioHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (map.containsKey(MSGraphicLineKeys.KEY_SIZE)) {
            Object ps = map.get(MSGraphicLineKeys.KEY_SIZE);
            // A non-numeric size falls back to 2. The origin keeps the raw value, and the drawn
            // size is scaled for the current drawer by LineConstants.
            float sizeValue = 2f;
            if (ps instanceof Number) {
                sizeValue = ((Number) ps).floatValue();
            }
            graphic.setStrokeSizeOrigin(sizeValue);
            float actualThicker = LineConstants.INSTANCE.getDimenValue(sizeValue, ratioWidth, ratioHeight);
            graphic.setStrokeSize(actualThicker);
        }
        if (map.containsKey(MSGraphicLineKeys.KEY_COLOR)) {
            graphic.setStrokeColor(ParserUtils.hex2Color(map.get(MSGraphicLineKeys.KEY_COLOR).toString()));
        }
        if (map.containsKey(MSGraphicLineKeys.KEY_STARTP)) {
            Object pps = map.get(MSGraphicLineKeys.KEY_STARTP);
            if (pps instanceof List) {
                List ppsList = (List) pps;
                // 解析出当前的point
                if (ppsList.size() >= 2) {
                    // Both entries must be Numbers, because the casts fail on any other element
                    // type.
                    Number xl = (Number) ppsList.get(0);
                    Number yl = (Number) ppsList.get(1);
                    // Stored coordinates are fractions of the drawer: on a 1080 by 1920 drawer,
                    // [0.25, 0.5] becomes the path point (270, 960), while the origin point keeps
                    // (0.25, 0.5).
                    PointF p = new PointF(xl.floatValue() * ratioWidth, yl.floatValue() * ratioHeight);
                    graphic.setPathPoint(0,p);
                    graphic.setPathOriginPoint(0, new PointF(xl.floatValue(), yl.floatValue()));
                }
            }
        }
        if (map.containsKey(MSGraphicLineKeys.KEY_ENDP)) {
            Object ppe = map.get(MSGraphicLineKeys.KEY_ENDP);
            if (ppe instanceof List) {
                List ppeList = (List) ppe;
                // 解析出当前的point
                if (ppeList.size() >= 2) {
                    Number xe = (Number) ppeList.get(0);
                    Number ye = (Number) ppeList.get(1);
                    // The end point gets the same scaling as the start point, applied to index 1.
                    PointF p = new PointF(xe.floatValue() * ratioWidth, ye.floatValue() * ratioHeight);
                    graphic.setPathPoint(1,p);
                    graphic.setPathOriginPoint(1, new PointF(xe.floatValue(), ye.floatValue()));
                }
            }
        }
        return graphic;
    }


}
