/*
 * Rebuilds an EmptyBgDrawable from a saved map, reading the single color key that
 * MSEmptyDrawableBgSaver writes.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.DefaultBgColors;
import com.gartanix.mswbframework.bg.EmptyBgDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSEmptyDrawableBgLoader implements MSPageBgLoader {
    public MSEmptyDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> props) {
        // Without the key, the drawable keeps its own default color and the fallback is never
        // used.
        EmptyBgDrawable emptyBgDrawable = new EmptyBgDrawable();
        if (props.containsKey(MSEmptyDrawableBgKeys.KEY_BGCOLOR)) {
            Object colorObj = props.get(MSEmptyDrawableBgKeys.KEY_BGCOLOR);
            // DefaultBgColors.DarkBgColor is the fallback given to Utils.parseColor, unlike the
            // other loaders, which fall back to white.
            int color = Utils.parseColor(colorObj, DefaultBgColors.DarkBgColor);
            emptyBgDrawable.setBgColor(color);
        }
        return emptyBgDrawable;
    }
}
