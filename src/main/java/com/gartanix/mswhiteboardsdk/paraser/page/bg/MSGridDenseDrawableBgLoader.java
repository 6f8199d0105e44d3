/*
 * Builds a dense grid page background from a saved key-value map. It sets the background and line
 * colors only when their keys are present, so an absent key leaves the drawable's constructor
 * default for that color.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.GridDenseDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSGridDenseDrawableBgLoader implements MSPageBgLoader {

    public MSGridDenseDrawableBgLoader(MSLoaderContext loaderContext) {

    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        GridDenseDrawable gridDrawable = new GridDenseDrawable();
        if (map.containsKey(MSGridDenseDrawableBgKeys.KEY_BGCOLOR)) {
            // MSGridDrawableBgKeys holds the same strings "c" and "lc", so this reads the entry
            // that containsKey just tested.
            int color = Utils.parseColor(map.get(MSGridDrawableBgKeys.KEY_BGCOLOR), 0xffffffff);
            gridDrawable.setBgColor(color);
        }
        if (map.containsKey(MSGridDenseDrawableBgKeys.KEY_LINECOLOR)) {
            int color = Utils.parseColor(map.get(MSGridDrawableBgKeys.KEY_LINECOLOR), 0xff000000);
            gridDrawable.setLineColor(color);
        }
        return gridDrawable;
    }
}
