/*
 * Rebuilds a grid page background from a saved map, applying each color only when its key exists.
 * A map missing a key keeps the GridDrawable's own default for that color.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.GridDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSGridDrawableBgLoader implements MSPageBgLoader {

    public MSGridDrawableBgLoader(MSLoaderContext loaderContext) {

    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        GridDrawable gridDrawable = new GridDrawable();
        if (map.containsKey(MSGridDrawableBgKeys.KEY_BGCOLOR)) {
            // For a key present with a null value, containsKey still passes, so null reaches
            // parseColor alongside the fallback.
            int color = Utils.parseColor(map.get(MSGridDrawableBgKeys.KEY_BGCOLOR), 0xffffffff);
            gridDrawable.setBgColor(color);
        }
        if (map.containsKey(MSGridDrawableBgKeys.KEY_LINECOLOR)) {
            int color = Utils.parseColor(map.get(MSGridDrawableBgKeys.KEY_LINECOLOR), 0xff000000);
            gridDrawable.setLineColor(color);
        }
        return gridDrawable;
    }

}
