/*
 * Writes a pentagon's stroke color, original stroke size, corner points and transparency type into
 * the given map, using the loader's keys. Points are converted through the current drawer width
 * and height. Any other graphic type yields null and leaves the map untouched.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.pentagon;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicPentagonSaver extends MSGraphicSaver {
    public MSGraphicPentagonSaver(MSSaverContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic msGraphic) {
        if (!(msGraphic instanceof MSGraphicPentagon)) return null;

        int containerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int containerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        MSGraphicPentagon rect = (MSGraphicPentagon) msGraphic;

        map.put(MSGraphicPentagonKeys.KEY_COLOR, ParserUtils.color2Hex(rect.getStrokeColor()));
        // Stores the unscaled size, so a reload applies the drawer scaling again instead of
        // scaling twice.
        map.put(MSGraphicPentagonKeys.KEY_SIZE, rect.getStrokeSizeOrigin());
        // Points go through the drawer size, the reverse of the loader's ratio-to-pixel
        // conversion.
        map.put(MSGraphicPentagonKeys.KEY_POINTS, ParserUtils.pointArrayToList(rect.getPoints(), containerWidth, containerHeight));

        map.put(MSGraphicPentagonKeys.KEY_TYPE, rect.getMsShapeTransparentType().getValue());

        return map;
    }
}
