/*
 * Rebuilds an ellipse from a map of remote data, the inverse of MSGraphicEllipseSaver. Both load
 * entry points go through loadChildToGraphic4Remote. Center and radii are fractions of the drawer
 * size from GlobalDataManager, and they are scaled per axis. The helper number turns absent or
 * non-numeric values into 0.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.ellipse;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicEllipse;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.Map;

/**
 * 椭圆读取类
 */
public class MSGraphicEllipseLoader extends MSGraphicLoader {
    public MSGraphicEllipseLoader(MSLoaderContext connectContext) {
        super(connectContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicEllipse();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String s, MSGraphic msGraphic) {
        return false;
    }

    /**
     * Delegates to the remote path, so both entry points accept the same map format.
     */
    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> map) {
        return loadChildToGraphic4Remote(map);
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> map) {
        MSGraphicEllipse gt = new MSGraphicEllipse();
        int drawWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // Stroke width is set only when the value is a Number, with no default. Otherwise the
        // shape keeps its initial width.
        Object obj = map.get(MSGraphicEllipseKeys.KEY_SIZE);
        if (obj instanceof Number) {
            // 原始线宽（归一化）
            float origin = ((Number) obj).floatValue();
            gt.setStrokeSizeOrigin(origin);
            float real = LineConstants.INSTANCE.getDimenValue(origin, drawWidth, drawHeight);
            gt.setStrokeSize(real);
        }

        // 颜色
        Object colorObj = map.get(MSGraphicEllipseKeys.KEY_COLOR);
        // Any non-null color value is converted through its string form.
        if (colorObj != null) {
            gt.setStrokeColor(ParserUtils.hex2Color(colorObj.toString()));
        }

        // 归一化参数
        float cx = number(map, MSGraphicEllipseKeys.KEY_CENTER_X);
        float cy = number(map, MSGraphicEllipseKeys.KEY_CENTER_Y);
        float rx = number(map, MSGraphicEllipseKeys.KEY_RADIUS_X);
        float ry = number(map, MSGraphicEllipseKeys.KEY_RADIUS_Y);
        float ay = number(map, MSGraphicEllipseKeys.KEY_ANGLE);

        // A missing or non-positive radius on either axis yields null for the whole shape. The
        // stroke and color already set are then discarded.
        if (rx <= 0 || ry <= 0) {
            return null;
        }

        // 映射到实际坐标
        gt.setEllipse(rx * drawWidth, ry * drawHeight, cx * drawWidth, cy * drawHeight, ay);
        // The origin keeps the normalized radii and center, without the angle.
        gt.setOriginEllipse(rx, ry, cx, cy);

        return gt;
    }

    /**
     * Returns the value as a float, or 0 when it is absent or not a Number.
     */
    private static float number(Map<String, Object> map, String key) {
        Object obj = map.get(key);
        return obj instanceof Number ? ((Number) obj).floatValue() : 0;
    }
}
