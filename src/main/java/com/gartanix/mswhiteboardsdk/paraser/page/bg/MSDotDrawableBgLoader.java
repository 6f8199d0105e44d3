/*
 * Rebuilds a DotDrawable from a saved property map, reading the keys that MSDotDrawableBgSaver
 * writes.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import android.graphics.Color;

import com.gartanix.mswbframework.bg.DotDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSDotDrawableBgLoader implements MSPageBgLoader {
    public MSDotDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> props) {
        // Starts from the drawable's defaults; each color is overwritten only when its key is
        // present in props.
        DotDrawable drawable = new DotDrawable();
        if (props.containsKey(MSDotDrawableBgKeys.KEY_BGCOLOR)) {
            Object colorObj = props.get(MSDotDrawableBgKeys.KEY_BGCOLOR);
            // White is the fallback given to Utils.parseColor for the background color.
            int color = Utils.parseColor(colorObj, Color.WHITE);
            drawable.setBgColor(color);
        }
        if (props.containsKey(MSDotDrawableBgKeys.KEY_DOTCOLOR)) {
            Object colorObj = props.get(MSDotDrawableBgKeys.KEY_DOTCOLOR);
            // White is also the fallback given for the dot color.
            int color = Utils.parseColor(colorObj, Color.WHITE);
            drawable.setDotColor(color);
        }
        return drawable;
    }
}
