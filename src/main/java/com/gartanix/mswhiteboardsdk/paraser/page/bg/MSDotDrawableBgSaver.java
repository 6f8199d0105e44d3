/*
 * Turns a DotDrawable into a map of hex color strings under the shared keys, which
 * MSDotDrawableBgLoader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.DotDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSDotDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSDotDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable bgDrawable) {
        HashMap<String, Object> hashMap = new HashMap<>();
        // The cast requires a dot drawable; any other background type throws ClassCastException.
        DotDrawable dotDrawable = (DotDrawable) bgDrawable;
        // Both colors are always written, so a later load sets both explicitly.
        hashMap.put(MSDotDrawableBgKeys.KEY_DOTCOLOR, ParserUtils.color2Hex(dotDrawable.getDotColor()));
        hashMap.put(MSDotDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(dotDrawable.getBgColor()));
        return hashMap;
    }
}
