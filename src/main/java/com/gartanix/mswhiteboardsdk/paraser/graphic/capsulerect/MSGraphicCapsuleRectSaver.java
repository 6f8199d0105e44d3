/*
 * Writes a capsule rectangle's stroke color, normalized stroke width, points and transparency type
 * into the caller's map under the MSGraphicCapsuleRectKeys names. This produces the form that
 * MSGraphicCapsuleRectLoader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.capsulerect;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicCapsuleRectSaver extends MSGraphicSaver {
    public MSGraphicCapsuleRectSaver(MSSaverContext mSSaverContext) {
        super(mSSaverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic msGraphic) {
        // Any other graphic type returns null and leaves the map untouched.
        if (!(msGraphic instanceof MSGraphicCapsuleRect)) {
            return null;
        }
        //将图形子类强制转换
        MSGraphicCapsuleRect gt = (MSGraphicCapsuleRect) msGraphic;
        //获取白板绘制画布尺寸
        int drawWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawHeight = GlobalDataManager.getInstance().getDrawerHeight();
        //保存颜色信息
        map.put(MSGraphicCapsuleRectKeys.KEY_COLOR, ParserUtils.color2Hex(gt.getStrokeColor()));
        //保存线宽
        map.put(MSGraphicCapsuleRectKeys.KEY_SIZE, gt.getStrokeSizeOrigin());
        //保存点数据
        map.put(MSGraphicCapsuleRectKeys.KEY_POINTS, ParserUtils.pointArrayToList(gt.getPoints(), drawWidth, drawHeight));
        //保存类型信息
        map.put(MSGraphicCapsuleRectKeys.KEY_TYPE, gt.getMsShapeTransparentType().getValue());
        return map;
    }
}
