/*
 * Turns an EmptyBgDrawable into a one-entry map holding its background color as a hex string.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.EmptyBgDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSEmptyDrawableBgSaver implements MSPageBgSaver {
    private MSSaverContext saverContext;

    public MSEmptyDrawableBgSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable bgDrawable) {
        HashMap<String, Object> hashMap = new HashMap<>();
        // The cast requires an empty background drawable; any other type throws
        // ClassCastException.
        EmptyBgDrawable emptyBgDrawable = (EmptyBgDrawable) bgDrawable;
        // Background color is the only property stored, so it is the only one the loader restores.
        hashMap.put(MSEmptyDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(emptyBgDrawable.getBgColor()));
        return hashMap;
    }
}
