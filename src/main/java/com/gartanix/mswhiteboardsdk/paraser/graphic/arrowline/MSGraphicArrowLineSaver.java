/*
 * Writes an MSGraphicArrowLine into a JSON-ready map: color as hex, size as the stored origin
 * value, the start and end points divided by the drawer width and height, and the arrow and line
 * types. The normalized points and origin size match what the remote map path of the arrow-line
 * loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.arrowline;

import android.graphics.PointF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.ArrayList;
import java.util.Map;

public class MSGraphicArrowLineSaver extends MSGraphicSaver {
    public MSGraphicArrowLineSaver(MSSaverContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jsonObject, MSGraphic graphic) {
        if (!(graphic instanceof MSGraphicArrowLine)) {
            // Graphics that are not arrow lines yield null and leave the map as it was.
            return null;
        }

        int w = GlobalDataManager.getInstance().getDrawerWidth();
        int h = GlobalDataManager.getInstance().getDrawerHeight();

        MSGraphicArrowLine curGraphic = (MSGraphicArrowLine) graphic;
        String hexColor = ParserUtils.color2Hex(curGraphic.getStrokeColor());

        jsonObject.put(MSGraphicArrowLineKeys.KEY_COLOR, hexColor);
        float sizeOrigin = curGraphic.getStrokeSizeOrigin();
        jsonObject.put(MSGraphicArrowLineKeys.KEY_SIZE, sizeOrigin);
        ArrayList<Float> startPointList = new ArrayList<>();
        PointF startPoint = curGraphic.getPoint(0);
        // With an 800-pixel-wide drawer, a start x of 400 is stored as 0.5.
        startPointList.add(Float.valueOf(startPoint.x) / w);
        startPointList.add(Float.valueOf(startPoint.y) / h);
        jsonObject.put(MSGraphicArrowLineKeys.KEY_STARTP, startPointList);
        ArrayList<Float> endPointList = new ArrayList<>();
        PointF endPoint = curGraphic.getPoint(1);
        endPointList.add(Float.valueOf(endPoint.x) / w);
        endPointList.add(Float.valueOf(endPoint.y) / h);
        jsonObject.put(MSGraphicArrowLineKeys.KEY_ENDP, endPointList);
        // The loader's streaming path only logs this value, and its map paths do not read it.
        jsonObject.put(MSGraphicArrowLineKeys.KEY_TYPE, curGraphic.getType());
        jsonObject.put(MSGraphicArrowLineKeys.KEY_LINETYPE, curGraphic.getLineType().getValue());
        return jsonObject;
    }
}
