/*
 * Writes a vertical stripes background as two hex colour strings, each call returning a new
 * HashMap that the caller owns.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.VerticalStripesDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Precondition: background must be a VerticalStripesDrawable. Both colours are written as hex
 * strings under the keys the loader checks.
 */
public class MSVerticalStripesDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSVerticalStripesDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        Map<String, Object> map = new HashMap<>();
        // Any other MSPageBgDrawable makes this cast throw ClassCastException before the map is
        // filled.
        VerticalStripesDrawable drawable = (VerticalStripesDrawable) background;
        // Line and background colours go through ParserUtils.color2Hex, and the loader turns them
        // back with Utils.parseColor.
        map.put(MSHorizontalStripesDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSHorizontalStripesDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }
}
