/*
 * Writes a grid page background into a fresh two-entry map of color2Hex values for its line and
 * background colors, using the same keys the grid loader looks up.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.GridDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSGridDrawableBgSaver implements MSPageBgSaver {

    private MSSaverContext saverContext;

    public MSGridDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        Map<String, Object> map = new HashMap<>();
        // Only GridDrawable instances are accepted here; anything else fails the cast with
        // ClassCastException rather than producing a null map.
        GridDrawable drawable = (GridDrawable) background;
        map.put(MSGridDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSGridDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }

}
