/*
 * Writes a triangle's color, origin stroke size, points and transparency type into the given map
 * using the keys the loader reads. The points are converted against the current drawer width and
 * height.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.triangle;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicTriangleSaver extends MSGraphicSaver {


    public MSGraphicTriangleSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> data, MSGraphic graphic) {
        // Leaves data untouched and returns null for any graphic that is not a triangle.
        if (!(graphic instanceof MSGraphicTriangle)) {
            return null;
        }
        MSGraphicTriangle msGraphicTriangle = (MSGraphicTriangle)graphic;
        int dw = GlobalDataManager.getInstance().getDrawerWidth();
        int dh = GlobalDataManager.getInstance().getDrawerHeight();
        data.put(MSGraphicTriangleKeys.KEY_COLOR,ParserUtils.color2Hex(msGraphicTriangle.getStrokeColor()));
        // Saves the origin size rather than the scaled one, because the loader rescales it for the
        // drawer size.
        data.put(MSGraphicTriangleKeys.KEY_SIZE, msGraphicTriangle.getStrokeSizeOrigin());
        // The points are converted with the drawer size read above. The loader turns them back
        // into screen points with the drawer size in effect at load time.
        data.put(MSGraphicTriangleKeys.KEY_POINTS, ParserUtils.pointArrayToList(msGraphicTriangle.getPoints(), dw, dh));
        data.put(MSGraphicTriangleKeys.KEY_TYPE, msGraphicTriangle.getMsShapeTransparentType().getValue());
        return data;
    }
}
