/*
 * Builds an MSGraphicArrowLine from stored data through three entry points: tag by tag from a
 * fastjson JSONReader, from a parsed map, and from a parsed remote map. Only the remote map path
 * treats points as normalized. It multiplies them by the drawer width and height from
 * GlobalDataManager and also keeps the raw values as origin points. It is also the only path that
 * converts the size to a device width; the other two store points and size as read. Point 0 is the
 * start and point 1 the end in every path.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.arrowline;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.gesture.LineType;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

public class MSGraphicArrowLineLoader extends MSGraphicLoader {

    private static final String TAG = "MSGraphicArrowLineLoader";

    public MSGraphicArrowLineLoader(MSLoaderContext loadContext) {
        super(loadContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicArrowLine();
    }


    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String tag, MSGraphic graphic) {
        boolean hasFinished = false;
        final MSGraphicArrowLine curPath = (MSGraphicArrowLine) graphic;

        switch (tag) {
            case MSGraphicArrowLineKeys.KEY_ENDP: {
                PointF lastPoint = parsePoint(reader);
                curPath.setPathPoint(1, lastPoint);
                // transformEnd is called after each point, so it runs again once the second point
                // arrives, whatever the tag order.
                curPath.transformEnd();
                hasFinished = true;
            }
            break;
            case MSGraphicArrowLineKeys.KEY_STARTP: {
                PointF lastPoint = parsePoint(reader);
                curPath.setPathPoint(0, lastPoint);
                curPath.transformEnd();
                hasFinished = true;
            }
            break;
            case MSGraphicArrowLineKeys.KEY_COLOR: {
                String color = reader.readString();
                curPath.setStrokeColor(ParserUtils.hex2Color(color));
                hasFinished = true;
            }
            break;
            case MSGraphicArrowLineKeys.KEY_SIZE: {
                String scale = reader.readObject().toString();
                curPath.setStrokeSize(Float.parseFloat(scale));
                hasFinished = true;
            }
            break;
            case MSGraphicArrowLineKeys.KEY_TYPE:
                // The arrow type is read only to advance the reader and is logged; nothing on the
                // graphic is set from it.
                Log.i(TAG, "打印一下FGraphicArrowLine type -> " + reader.readInteger());
                hasFinished = true;
                break;
            case MSGraphicArrowLineKeys.KEY_LINETYPE:
                Integer value = reader.readInteger();
                // LineType.fromValue maps the stored integer to the enum; the saver writes it back
                // with getValue.
                LineType lineType = LineType.fromValue(value);
                curPath.setLineType(lineType);
                hasFinished = true;
                break;
            default:
        }

        return hasFinished;
    }

    /**
     * Reads up to two coordinates; a missing one stays 0, so [3] gives (3, 0).
     */
    private PointF parsePoint(JSONReader reader) {
        PointF startP = new PointF();
        reader.startArray();
        if (reader.hasNext()) {
            startP.x = Float.parseFloat(reader.readObject().toString());
        }
        if (reader.hasNext()) {
            startP.y = Float.parseFloat(reader.readObject().toString());
        }
        reader.endArray();
        return startP;
    }


    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> map) {
        // Each field is set only when its key is present, so absent keys leave the new graphic's
        // defaults.
        MSGraphicArrowLine graphic = new MSGraphicArrowLine();

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_SIZE)) {
            String scale = map.get(MSGraphicArrowLineKeys.KEY_SIZE).toString();
            graphic.setStrokeSize(Float.parseFloat(scale));
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_COLOR)) {
            String color = map.get(MSGraphicArrowLineKeys.KEY_COLOR).toString();
            graphic.setStrokeColor(ParserUtils.hex2Color(color));
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_LINETYPE)) {
            // Parsing the text accepts an Integer or a numeric string; text such as "1.0" makes
            // parseInt throw NumberFormatException.
            Integer lineType = Integer.parseInt(map.get(MSGraphicArrowLineKeys.KEY_LINETYPE).toString());
            LineType value = LineType.fromValue(lineType);
            graphic.setLineType(value);
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_STARTP)) {
            // The point must be a fastjson JSONArray; one with fewer than two entries is skipped
            // and the point keeps its default.
            JSONArray arrPoint = (JSONArray) map.get(MSGraphicArrowLineKeys.KEY_STARTP);
            if (arrPoint.size() >= 2) {
                float x = arrPoint.getFloat(0);
                float y = arrPoint.getFloat(1);
                graphic.setPathPoint(0, new PointF(x, y));
            }
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_ENDP)) {
            JSONArray arrPoint = (JSONArray) map.get(MSGraphicArrowLineKeys.KEY_ENDP);
            if (arrPoint.size() >= 2) {
                float x = arrPoint.getFloat(0);
                float y = arrPoint.getFloat(1);
                graphic.setPathPoint(1, new PointF(x, y));
            }
        }

        return graphic;
    }


    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> map) {
        MSGraphicArrowLine graphic = new MSGraphicArrowLine();

        // Width and height are read once up front and used for both size and point scaling.
        int w = GlobalDataManager.getInstance().getDrawerWidth();
        int h = GlobalDataManager.getInstance().getDrawerHeight();

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_SIZE)) {
            Object scaleObj = map.get(MSGraphicArrowLineKeys.KEY_SIZE);
            // A size key whose value is not a number falls back to 2.0 before scaling.
            float value = 2.0f;
            if (scaleObj instanceof Number) {
                value = ((Number) scaleObj).floatValue();
            }
            // The unscaled value is kept as the origin, which the saver writes back, while the
            // drawn width comes from getDimenValue with the drawer size.
            graphic.setStrokeSizeOrigin(value);
            float size = LineConstants.INSTANCE.getDimenValue(value, w, h);
            graphic.setStrokeSize(size);
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_COLOR)) {
            String color = map.get(MSGraphicArrowLineKeys.KEY_COLOR).toString();
            graphic.setStrokeColor(ParserUtils.hex2Color(color));
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_LINETYPE)) {
            Integer lineType = Integer.parseInt(map.get(MSGraphicArrowLineKeys.KEY_LINETYPE).toString());
            LineType value = LineType.fromValue(lineType);
            graphic.setLineType(value);
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_STARTP)) {
            Object startPoint = map.get(MSGraphicArrowLineKeys.KEY_STARTP);
            // Here any List is accepted, not just JSONArray; with an 800 by 600 drawer, [0.5,
            // 0.25] becomes pixel point (400, 150) and origin point (0.5, 0.25).
            if (startPoint instanceof List) {
                List coordinate = (List) startPoint;
                if (coordinate.size() >= 2) {
                    Number x = (Number) coordinate.get(0);
                    Number y = (Number) coordinate.get(1);
                    graphic.setPathPoint(0, new PointF(x.floatValue() * w, y.floatValue() * h));
                    graphic.setPathOriginPoint(0, new PointF(x.floatValue(), y.floatValue()));
                }
            }
        }

        if (map.containsKey(MSGraphicArrowLineKeys.KEY_ENDP)) {
            Object endPoint = map.get(MSGraphicArrowLineKeys.KEY_ENDP);
            if (endPoint instanceof List) {
                // Same handling as the start point, applied to point index 1.
                List coordinate = (List) endPoint;
                if (coordinate.size() >= 2) {
                    Number x = (Number) coordinate.get(0);
                    Number y = (Number) coordinate.get(1);
                    graphic.setPathPoint(1, new PointF(x.floatValue() * w, y.floatValue() * h));
                    graphic.setPathOriginPoint(1, new PointF(x.floatValue(), y.floatValue()));
                }
            }
        }

        return graphic;
    }
}
