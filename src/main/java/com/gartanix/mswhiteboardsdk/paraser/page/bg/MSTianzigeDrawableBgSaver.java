/*
 * Saves a tianzige page background as a map of color2Hex line and background colors, and returns
 * null for any other background type.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.TianzigeDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSTianzigeDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSTianzigeDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        // The map starts null and is created only inside the type check, so a non-tianzige
        // argument returns null rather than an empty map or a cast exception.
        Map<String, Object> map = null;
        if (background instanceof TianzigeDrawable) {
            map = new HashMap<>();
            TianzigeDrawable drawable = (TianzigeDrawable) background;
            map.put(MSTianzigeDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
            map.put(MSTianzigeDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        }
        return map;
    }
}
