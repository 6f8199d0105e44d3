/*
 * Rebuilds a CoordinateGridDrawable from a saved property map, reading the same keys that
 * MSCoordinateGridDrawableBgSaver writes.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import android.graphics.Color;

import com.gartanix.mswbframework.bg.CoordinateGridDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSCoordinateGridDrawableBgLoader implements MSPageBgLoader {
    public MSCoordinateGridDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> props) {
        // The drawable starts with its own defaults, and each color is set only when its key is
        // present, so a missing key keeps that default rather than the fallback.
        CoordinateGridDrawable drawable = new CoordinateGridDrawable();
        if (props.containsKey(MSCoordinateGridDrawableBgKeys.KEY_BGCOLOR)) {
            Object colorObj = props.get(MSCoordinateGridDrawableBgKeys.KEY_BGCOLOR);
            // White is passed to Utils.parseColor as the fallback for the background color.
            int color = Utils.parseColor(colorObj, Color.WHITE);
            drawable.setBgColor(color);
        }

        if (props.containsKey(MSCoordinateGridDrawableBgKeys.KEY_LINECOLOR)) {
            Object colorObj = props.get(MSCoordinateGridDrawableBgKeys.KEY_LINECOLOR);
            // Black is the fallback passed for the line color.
            int color = Utils.parseColor(colorObj, Color.BLACK);
            drawable.setLineColor(color);
        }
        return drawable;
    }
}
