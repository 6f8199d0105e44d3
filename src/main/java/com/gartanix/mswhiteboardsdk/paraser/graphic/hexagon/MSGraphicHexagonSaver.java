/*
 * Writes a hexagon graphic into the given map as a color hex string, the unscaled stroke size, a
 * point list and the transparency type value, under the same keys the hexagon loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.hexagon;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.List;
import java.util.Map;

public class MSGraphicHexagonSaver extends MSGraphicSaver {

    public MSGraphicHexagonSaver(MSSaverContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic graphic) {
        // Any other graphic type yields null and leaves the map untouched.
        if (!(graphic instanceof MSGraphicHexagon)) {
            return null;
        }
        int ratioWidth=GlobalDataManager.getInstance().getDrawerWidth();
        int ratioHeight=GlobalDataManager.getInstance().getDrawerHeight();
        MSGraphicHexagon hexagon = (MSGraphicHexagon) graphic;
        map.put(MSGraphicHexagonKeys.KEY_COLOR, ParserUtils.color2Hex(hexagon.getStrokeColor()));
        // The origin size is stored rather than the drawer-scaled stroke size, so reloading on
        // another drawer size rescales it from the same value.
        map.put(MSGraphicHexagonKeys.KEY_SIZE, hexagon.getStrokeSizeOrigin());

        // The points are converted with the drawer width and height read just above.
        List<?> pp = ParserUtils.pointArrayToList(hexagon.getPoints(),ratioWidth,ratioHeight);
        map.put(MSGraphicHexagonKeys.KEY_POINTS, pp);

        map.put(MSGraphicHexagonKeys.KEY_TYPE, hexagon.getMsShapeTransparentType().getValue());
        return map;
    }
}
