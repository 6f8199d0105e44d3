/*
 * Rebuilds a tianzige page background from a saved map. It sets the background color from "c" and
 * the line color from "lc" only when each key is present, otherwise keeping the drawable's
 * defaults.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.TianzigeDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSTianzigeDrawableBgLoader implements MSPageBgLoader {

    public MSTianzigeDrawableBgLoader(MSLoaderContext loaderContext) {

    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        TianzigeDrawable drawable = new TianzigeDrawable();
        if (map.containsKey(MSTianzigeDrawableBgKeys.KEY_BGCOLOR)) {
            int color = Utils.parseColor(map.get(MSTianzigeDrawableBgKeys.KEY_BGCOLOR), 0xffffffff);
            drawable.setBgColor(color);
        }
        if (map.containsKey(MSTianzigeDrawableBgKeys.KEY_LINECOLOR)) {
            // The fallback 0xff000000 reaches parseColor only for a present key, so an empty map
            // returns an untouched TianzigeDrawable.
            int color = Utils.parseColor(map.get(MSTianzigeDrawableBgKeys.KEY_LINECOLOR), 0xff000000);
            drawable.setLineColor(color);
        }
        return drawable;
    }
}
