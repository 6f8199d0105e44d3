/*
 * Turns a FourLineStaffDrawable into a map of hex color strings under the shared keys, which
 * MSFourLineStaffDrawableBgLoader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.FourLineStaffDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSFourLineStaffDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSFourLineStaffDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable bgDrawable) {

        HashMap<String, Object> map = new HashMap<>();
        // The cast requires a four-line-staff drawable; any other background type throws
        // ClassCastException.
        FourLineStaffDrawable drawable = (FourLineStaffDrawable) bgDrawable;
        // Both colors are always written, so a later load sets both explicitly.
        map.put(MSFourLineStaffDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSFourLineStaffDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }
}
