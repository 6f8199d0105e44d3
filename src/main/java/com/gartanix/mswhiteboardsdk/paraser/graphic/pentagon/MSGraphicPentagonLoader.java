/*
 * Builds a pentagon graphic from a parsed JSON map, turning the stored stroke size, color,
 * transparency type and five corner points back into drawer pixels. Only the remote map path fills
 * in the shape. The streaming reader path creates an empty pentagon and returns false for every
 * key, and the local map path returns null. Sizes and points are scaled by the drawer's current
 * width and height from GlobalDataManager, so those values shape the result.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.pentagon;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

public class MSGraphicPentagonLoader extends MSGraphicLoader {
    public MSGraphicPentagonLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String key, MSGraphic msGraphic) {
        return false;
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader reader) {
        return new MSGraphicPentagon();
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> graphicJson) {
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> graphicJson) {
        MSGraphicPentagon pentagon = new MSGraphicPentagon();
        int containerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int containerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        if (graphicJson.containsKey(MSGraphicPentagonKeys.KEY_SIZE)) {
            Object object = graphicJson.get(MSGraphicPentagonKeys.KEY_SIZE);
            // A key that is present but not numeric falls back to a stroke size of 2.
            float value = 2;
            if (object instanceof Number) {
                value = ((Number) object).floatValue();
            }
            // The unscaled value is kept as the origin size, which is what the saver writes back.
            // The scaled value is the one set as the stroke size.
            pentagon.setStrokeSizeOrigin(value);
            value = LineConstants.INSTANCE.getDimenValue(value, containerWidth, containerHeight);
            pentagon.setStrokeSize(value);
        }
        if (graphicJson.containsKey(MSGraphicPentagonKeys.KEY_COLOR)) {
            // The value is turned to text with toString before hex parsing, so a null value here
            // would throw.
            pentagon.setStrokeColor(ParserUtils.hex2Color(graphicJson.get(MSGraphicPentagonKeys.KEY_COLOR).toString()));
        }
        if (graphicJson.containsKey(MSGraphicPentagonKeys.KEY_TYPE)) {
            // Expects the stored value to be an Integer, because it is cast directly rather than
            // read through Number.
            pentagon.setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) graphicJson.get(MSGraphicPentagonKeys.KEY_TYPE)));
        }
        if (graphicJson.containsKey(MSGraphicPentagonKeys.KEY_POINTS)) {
            Object obj = graphicJson.get(MSGraphicPentagonKeys.KEY_POINTS);
            if (obj instanceof List) {
                List<? extends Number> list = (List<? extends Number>) obj;
                // The same list is read twice: once into pixel points using the drawer size, and
                // once into points that keep the raw ratios.
                PointF[] pointFs = ParserUtils.ratioListToPointArray(list, containerWidth, containerHeight);
                PointF[] originPointFs = ParserUtils.ratioListToRatioPointArray(list);
                // With fewer than five points the corners stay unset and only an error is logged.
                // Points past the fifth are ignored.
                if (pointFs.length >= 5) {
                    pentagon.setPentagonPoints(pointFs[0], pointFs[1], pointFs[2], pointFs[3],pointFs[4]);
                } else {
                    Log.e("解析","解析5边形5个角出错");
                }
                // Checked separately from the pixel points, so a failure on one side is logged on
                // its own.
                if (originPointFs.length >= 5) {
                    pentagon.setPentagonOriginPoints(originPointFs[0], originPointFs[1], originPointFs[2], originPointFs[3],originPointFs[4]);
                } else {
                    Log.e("解析","解析5边形5个原始数据点出错");
                }
            }
        }

        return pentagon;
    }
}
