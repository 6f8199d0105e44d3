/*
 * Turns an EnglishDrawable into a map of hex color strings under the shared keys, which
 * MSEnglishDrawableBgLoader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.EnglishDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSEnglishDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSEnglishDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable bgDrawable) {
        HashMap<String, Object> map = new HashMap<>();
        // The cast requires an English drawable; any other background type throws
        // ClassCastException.
        EnglishDrawable drawable = (EnglishDrawable) bgDrawable;
        // Both colors are always written, so loading this map sets both explicitly.
        map.put(MSEnglishDrawableBgKeys.KEY_LINECOLOR, ParserUtils.color2Hex(drawable.getLineColor()));
        map.put(MSEnglishDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
        return map;
    }
}
