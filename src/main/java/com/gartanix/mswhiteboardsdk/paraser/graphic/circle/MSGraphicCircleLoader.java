/*
 * Rebuilds a circle from a map of remote data, the inverse of MSGraphicCircleSaver. Only
 * loadChildToGraphic4Remote produces a shape. Radius and center are stored as fractions and scaled
 * here by the drawer size from GlobalDataManager. A missing or non-numeric value falls back to 0
 * through getFloatFromMap.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.circle;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.Map;

public class MSGraphicCircleLoader extends MSGraphicLoader {

    public MSGraphicCircleLoader(MSLoaderContext connectContext) {
        super(connectContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader reader) {
        return new MSGraphicCircle();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String property, MSGraphic graphic) {
        return false;
    }

    /**
     * Always returns null, so circles are created only through loadChildToGraphic4Remote.
     */
    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> graphicMap) {
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> graphicMap) {
        MSGraphicCircle circleGraphic = new MSGraphicCircle();
        int drawWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (graphicMap.containsKey(MSGraphicCircleKeys.KEY_CIRCLESIZE)) {
            // The default of 2 applies only when the key exists but is not a Number. If the key is
            // absent, no stroke size is set.
            float lineSize = 2;
            Object obj = graphicMap.get(MSGraphicCircleKeys.KEY_CIRCLESIZE);
            if (obj instanceof Number) {
                lineSize = ((Number) obj).floatValue();
            }
            circleGraphic.setStrokeSizeOrigin(lineSize);//原始线宽（归一化）
            float speectLineSize = LineConstants.INSTANCE.getDimenValue(lineSize, drawWidth, drawHeight);
            circleGraphic.setStrokeSize(speectLineSize); // 真实显示线宽（根据当前窗口确定）
        }
        if (graphicMap.containsKey(MSGraphicCircleKeys.KEY_CIRCLECOLOR)) {
            circleGraphic.setStrokeColor(ParserUtils.hex2Color(graphicMap.get(MSGraphicCircleKeys.KEY_CIRCLECOLOR).toString()));
        }
        //按窗口大小转换出真实大小
        float resolution = Math.min(drawWidth, drawHeight);
        // Missing keys give 0, so an empty map yields a zero-radius circle at the origin.
        float radius = getFloatFromMap(graphicMap, MSGraphicCircleKeys.KEY_CIRCLERADIUS, 0f) * resolution;
        float circleX = getFloatFromMap(graphicMap, MSGraphicCircleKeys.KEY_CIRCLECENTERX, 0f) * drawWidth;
        float circleY = getFloatFromMap(graphicMap, MSGraphicCircleKeys.KEY_CIRCLECENTERY, 0f) * drawHeight;
        circleGraphic.setCircle(radius, circleX, circleY);
        //原始数据
        circleGraphic.setOriginRadius(radius);
        circleGraphic.setOriginCenterX(circleX);
        circleGraphic.setOriginCenterY(circleY);
        if (graphicMap.containsKey(MSGraphicCircleKeys.KEY_CIRCLETYPE)) {
            // The stored type must be an Integer for this cast to succeed. Another Number type
            // throws.
            circleGraphic.setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) graphicMap.get(MSGraphicCircleKeys.KEY_CIRCLETYPE)));
        }
        return circleGraphic;
    }

    /**
     * 写一个函数读取数值。
     *
     * @param map          数据表
     * @param key          KEY值
     * @param defaultValue 缺省值
     * @return float数值。
     */
    public static float getFloatFromMap(Map<String, Object> map, String key, float defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return defaultValue;
    }

}
