/*
 * Writes a picture's category, maximum size, URL and memory size as they are, then its current and
 * original positions as fractions of the drawer size. This is the inverse of the loader's
 * multiplication. A non-picture graphic yields null.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.pic;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

public class MSGraphicPicSaver extends MSGraphicSaver {

    public MSGraphicPicSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic graphic) {
        if (!(graphic instanceof MSGraphicPic)) return null;

        MSGraphicPic pic = (MSGraphicPic) graphic;

        map.put(MSGraphicPicKeys.KEY_TYPE, pic.getPicCategory().getValue());
        map.put(MSGraphicPicKeys.KEY_WIDTH, pic.getMaxWidth());
        map.put(MSGraphicPicKeys.KEY_HEIGHT, pic.getMaxHeight());
        map.put(MSGraphicPicKeys.KEY_URL, pic.getUrl());
        map.put(MSGraphicPicKeys.KEY_MEM_SIZE, pic.getMemSize());

        // The drawer-size check runs after the plain fields are added, so a failure throws with
        // the map already partly filled.
        int containerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int containerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Guards the divisions below: a zero size would give infinite or NaN ratios.
        if (containerWidth <= 0 || containerHeight <= 0) {
            throw new IllegalStateException("Cannot save picture before drawer size is initialized");
        }

        // For example, x = 270 on a 1080-wide drawer is saved as 0.25. The transformed position is
        // not saved, and loading resets it to this current position.
        map.put(MSGraphicPicKeys.KEY_POS_X, pic.getPos_x() / containerWidth);
        map.put(MSGraphicPicKeys.KEY_POS_Y, pic.getPos_y() / containerHeight);
        map.put(MSGraphicPicKeys.KEY_ORIGIN_POS_X, pic.getOrigin_pos_x() / containerWidth);
        map.put(MSGraphicPicKeys.KEY_ORIGIN_POS_Y, pic.getOrigin_pos_y() / containerHeight);

        return map;
    }
}
