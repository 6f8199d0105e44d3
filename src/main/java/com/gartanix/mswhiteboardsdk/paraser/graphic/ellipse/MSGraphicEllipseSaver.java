/*
 * Writes an ellipse's color, normalized stroke width, per-axis center and radius fractions, and
 * angle into the caller's map. This is the form that MSGraphicEllipseLoader reads. Saving requires
 * a positive drawer size.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.ellipse;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicEllipse;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

/**
 * 椭圆保存解析类
 */
public class MSGraphicEllipseSaver extends MSGraphicSaver {
    public MSGraphicEllipseSaver(MSSaverContext mSSaverContext) {
        super(mSSaverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic msGraphic) {
        // Any other graphic type returns null without writing to the map.
        if (!(msGraphic instanceof MSGraphicEllipse)) {
            return null;
        }
        MSGraphicEllipse gt = (MSGraphicEllipse) msGraphic;
        int drawWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // The size check comes before any write, so a failed save leaves the map unchanged and
        // never divides by zero.
        if (drawWidth <= 0 || drawHeight <= 0) {
            throw new IllegalStateException("Cannot save ellipse before drawer size is initialized");
        }
        //颜色
        map.put(MSGraphicEllipseKeys.KEY_COLOR, ParserUtils.color2Hex(gt.getStrokeColor()));
        //线宽
        map.put(MSGraphicEllipseKeys.KEY_SIZE, gt.getStrokeSizeOrigin());

        //画面设备尺寸无关
        map.put(MSGraphicEllipseKeys.KEY_CENTER_X, gt.getCenterX() / drawWidth);
        map.put(MSGraphicEllipseKeys.KEY_CENTER_Y, gt.getCenterY() / drawHeight);
        map.put(MSGraphicEllipseKeys.KEY_RADIUS_X, gt.getRadiusX() / drawWidth);
        map.put(MSGraphicEllipseKeys.KEY_RADIUS_Y, gt.getRadiusY() / drawHeight);
        // The angle is stored as-is, and the loader passes it back unchanged to setEllipse.
        map.put(MSGraphicEllipseKeys.KEY_ANGLE, gt.getAngleDeg());

        return map;
    }
}
