/*
 * Serializes a dense grid page background into a new map. The map holds the color2Hex form of its
 * line and background colors, under the keys the dense grid loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.GridDenseDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSGridDenseDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSGridDenseDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        Map<String, Object> map = new HashMap<>();
        // The argument must be a GridDenseDrawable; any other type makes this cast throw
        // ClassCastException, whereas the mizige, bitmap and tianzige savers return null instead.
        GridDenseDrawable drawable = (GridDenseDrawable) background;
        map.put(MSGridDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSGridDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }
}
