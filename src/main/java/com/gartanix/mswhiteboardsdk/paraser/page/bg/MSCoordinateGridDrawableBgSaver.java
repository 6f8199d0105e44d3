/*
 * Turns a CoordinateGridDrawable into a map of hex color strings under the shared keys, which
 * MSCoordinateGridDrawableBgLoader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.CoordinateGridDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSCoordinateGridDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSCoordinateGridDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable bgDrawable) {
        HashMap<String, Object> map = new HashMap<>();
        // The cast requires the caller to pass a coordinate-grid drawable; any other background
        // type throws ClassCastException.
        CoordinateGridDrawable drawable = (CoordinateGridDrawable) bgDrawable;
        // Both colors are always written, so loading this map sets both explicitly instead of
        // keeping the drawable's defaults.
        map.put(MSCoordinateGridDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSCoordinateGridDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }
}
