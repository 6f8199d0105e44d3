/*
 * Turns a map of remote whiteboard data into a hexagon graphic, scaling stored values to the
 * current drawer size. The work happens in loadChildToGraphic4Remote. It reads the drawer width
 * and height from GlobalDataManager once. It then applies stroke size, stroke color, transparency
 * type and the six corner points, each only when its key is present. Corner points are set twice,
 * once converted against the drawer size and once as the raw stored values, so both the drawn and
 * the stored form are kept on the graphic.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.hexagon;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

public class MSGraphicHexagonLoader extends MSGraphicLoader {

    public MSGraphicHexagonLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader reader) {
        return new MSGraphicHexagon();
    }
    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String currentKey, MSGraphic graphic) {
        return false;
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> map) {
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> map) {
        MSGraphicHexagon graphic = new MSGraphicHexagon();
        // The drawer size is read once here, so every scaled value below uses the same dimensions.
        int ratioWidth= GlobalDataManager.getInstance().getDrawerWidth();
        int ratioHeight=GlobalDataManager.getInstance().getDrawerHeight();
        if (map.containsKey(MSGraphicHexagonKeys.KEY_SIZE)) {
            Object ps = map.get(MSGraphicHexagonKeys.KEY_SIZE);
            // A non-numeric size falls back to 2. The unscaled value is kept as the origin size so
            // the saver can write it back unchanged, while the drawn stroke size comes from
            // LineConstants for this drawer.
            float sizeValue = 2f;
            if (ps instanceof Number) {
                sizeValue = ((Number) ps).floatValue();
            }
            graphic.setStrokeSizeOrigin(sizeValue);
            float actualThicker=LineConstants.INSTANCE.getDimenValue(sizeValue, ratioWidth, ratioHeight);
            graphic.setStrokeSize(actualThicker);
        }
        if (map.containsKey(MSGraphicHexagonKeys.KEY_COLOR)) {
            graphic.setStrokeColor(ParserUtils.hex2Color(map.get(MSGraphicHexagonKeys.KEY_COLOR).toString()));
        }
        // 解析透明类型
        if (map.containsKey(MSGraphicHexagonKeys.KEY_TYPE)) {
            // The value must be an Integer, because the cast fails on any other type.
            graphic.setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) map.get(MSGraphicHexagonKeys.KEY_TYPE)));
        }

        if (map.containsKey(MSGraphicHexagonKeys.KEY_POINTS)) {
            Object pp = map.get(MSGraphicHexagonKeys.KEY_POINTS);
            if (pp instanceof List) {
                List ppList = (List) pp;
                // 解析出当前的point
                PointF[] ratioPointArray =ParserUtils.ratioListToPointArray(ppList,ratioWidth,ratioHeight);
                // Only the first six converted points are used. A shorter list leaves the
                // hexagon's corners unset and only logs an error, and the origin points below are
                // still tried.
                if (ratioPointArray.length >= 6) {
                    graphic.setHexagonPoint(ratioPointArray[0],ratioPointArray[1],
                            ratioPointArray[2],ratioPointArray[3],ratioPointArray[4],ratioPointArray[5]);
                }else {
                    Log.e("解析","解析六边形六个角出错");
                }

                // 解析近似值size 和屏幕size无关
                PointF[] originPoints =ParserUtils.ratioListToRatioPointArray(ppList);
                // The same six-point rule applies to the unscaled values but is checked
                // separately, so one set can be applied without the other.
                if(originPoints.length>=6){
                    graphic.setHexagonOriginPoint(originPoints[0],originPoints[1],
                            originPoints[2],originPoints[3],originPoints[4],originPoints[5]);
                }else {
                    Log.e("解析","解析6边形6个原始数据点出错");
                }
            }
        }
        // Keys that are absent leave the hexagon's defaults in place.
        return graphic;
    }
}
