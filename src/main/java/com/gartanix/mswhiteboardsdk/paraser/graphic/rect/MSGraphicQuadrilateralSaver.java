/*
 * Writes a quadrilateral's stroke color, unscaled stroke size, drawer-relative corner points and
 * transparency type value into the given map, returning null for any other graphic type.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.rect;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicQuadrilateralSaver extends MSGraphicSaver {

    public MSGraphicQuadrilateralSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> jsonObject, MSGraphic curGraphic) {
        if (!(curGraphic instanceof MSGraphicQuadrilateral)) return null;

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        MSGraphicQuadrilateral quadrilateral = (MSGraphicQuadrilateral) curGraphic;
        jsonObject.put(MSGraphicQuadrilateralKeys.KEY_COLOR, ParserUtils.color2Hex(quadrilateral.getStrokeColor()));
        // The origin size is saved so the loader can rescale it for its own drawer.
        jsonObject.put(MSGraphicQuadrilateralKeys.KEY_SIZE, quadrilateral.getStrokeSizeOrigin());

        // Corners are converted with pointArrayToList using the current drawer size; origin
        // corners are not written.
        jsonObject.put(MSGraphicQuadrilateralKeys.KEY_POINTS, ParserUtils.pointArrayToList(quadrilateral.getPoints(), drawerWidth, drawerHeight));

        // The enum's integer value is what the loader reads back with
        // MSShapeTransparentType.fromInt.
        jsonObject.put(MSGraphicQuadrilateralKeys.KEY_TYPE, quadrilateral.getMsShapeTransparentType().getValue());

        return jsonObject;
    }
}
