/*
 * Restores a horizontal stripes page background from a saved map. Background color is read under
 * "c" and line color under "lc", and either color stays at the drawable's default when its key is
 * missing.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.HorizontalStripesDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSHorizontalStripesDrawableBgLoader implements MSPageBgLoader {

    public MSHorizontalStripesDrawableBgLoader(MSLoaderContext loaderContext) {

    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        HorizontalStripesDrawable drawable = new HorizontalStripesDrawable();
        if (map.containsKey(MSHorizontalStripesDrawableBgKeys.KEY_BGCOLOR)) {
            // The fallback 0xffffffff is handed to parseColor only when the key exists; a missing
            // key never reaches this call.
            int color = Utils.parseColor(map.get(MSHorizontalStripesDrawableBgKeys.KEY_BGCOLOR), 0xffffffff);
            drawable.setBgColor(color);
        }
        if (map.containsKey(MSHorizontalStripesDrawableBgKeys.KEY_LINECOLOR)) {
            int color = Utils.parseColor(map.get(MSHorizontalStripesDrawableBgKeys.KEY_LINECOLOR), 0xff000000);
            drawable.setLineColor(color);
        }
        return drawable;
    }
}
