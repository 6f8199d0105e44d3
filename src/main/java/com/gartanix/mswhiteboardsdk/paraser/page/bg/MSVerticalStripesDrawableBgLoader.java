/*
 * Reads a vertical stripes page background from a saved map using the horizontal stripes key
 * names, so maps written by MSVerticalStripesDrawableBgSaver load back here.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.VerticalStripesDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

/**
 * Builds a VerticalStripesDrawable from the same keys the horizontal stripes use. Absent keys are
 * skipped, so the drawable keeps its constructor colours.
 */
public class MSVerticalStripesDrawableBgLoader implements MSPageBgLoader {

    /**
     * The loader context is not kept; load needs nothing but the map.
     */
    public MSVerticalStripesDrawableBgLoader(MSLoaderContext loaderContext) {

    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        VerticalStripesDrawable drawable = new VerticalStripesDrawable();
        // A key present with a null value still reaches Utils.parseColor, which gets the raw value
        // and a second colour argument.
        if (map.containsKey(MSHorizontalStripesDrawableBgKeys.KEY_BGCOLOR)) {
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
