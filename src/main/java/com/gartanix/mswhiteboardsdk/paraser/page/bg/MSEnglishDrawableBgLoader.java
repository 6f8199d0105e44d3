/*
 * Rebuilds an EnglishDrawable from a saved property map, reading the keys that
 * MSEnglishDrawableBgSaver writes.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import android.graphics.Color;

import com.gartanix.mswbframework.bg.EnglishDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSEnglishDrawableBgLoader implements MSPageBgLoader {
    public MSEnglishDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> props) {
        // Starts from the drawable's defaults; each color is replaced only when its key is
        // present, so an absent key keeps the default.
        EnglishDrawable drawable = new EnglishDrawable();
        if (props.containsKey(MSEnglishDrawableBgKeys.KEY_BGCOLOR)) {
            Object colorObj = props.get(MSEnglishDrawableBgKeys.KEY_BGCOLOR);
            // White is the fallback given to Utils.parseColor for the background color.
            int color = Utils.parseColor(colorObj, Color.WHITE);
            drawable.setBgColor(color);
        }
        if (props.containsKey(MSEnglishDrawableBgKeys.KEY_LINECOLOR)) {
            Object colorObj = props.get(MSEnglishDrawableBgKeys.KEY_LINECOLOR);
            // Black is the fallback given for the line color.
            int color = Utils.parseColor(colorObj, Color.BLACK);
            drawable.setLineColor(color);
        }
        return drawable;
    }
}
