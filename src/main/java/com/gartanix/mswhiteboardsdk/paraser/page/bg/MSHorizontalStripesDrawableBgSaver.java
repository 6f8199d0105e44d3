/*
 * Saves a horizontal stripes page background as a new map with the color2Hex values of its line
 * and background colors, keyed so the matching loader can restore both.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.HorizontalStripesDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSHorizontalStripesDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSHorizontalStripesDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        Map<String, Object> map = new HashMap<>();
        // The cast assumes a HorizontalStripesDrawable; another type throws ClassCastException
        // before any entry is written.
        HorizontalStripesDrawable drawable = (HorizontalStripesDrawable) background;
        map.put(MSHorizontalStripesDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSHorizontalStripesDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }
}
