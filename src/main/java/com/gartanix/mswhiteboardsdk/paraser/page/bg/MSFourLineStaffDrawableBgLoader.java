/*
 * Rebuilds a FourLineStaffDrawable from a saved property map, reading the keys that
 * MSFourLineStaffDrawableBgSaver writes.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import android.graphics.Color;

import com.gartanix.mswbframework.bg.FourLineStaffDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSFourLineStaffDrawableBgLoader implements MSPageBgLoader {
    public MSFourLineStaffDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> props) {
        // Starts from the drawable's defaults; each color is set only when its key is present, so
        // a missing key keeps that default rather than the fallback.
        FourLineStaffDrawable drawable = new FourLineStaffDrawable();
        if (props.containsKey(MSFourLineStaffDrawableBgKeys.KEY_BGCOLOR)) {
            Object colorObj = props.get(MSFourLineStaffDrawableBgKeys.KEY_BGCOLOR);
            // White is the fallback given to Utils.parseColor for the background color.
            int color = Utils.parseColor(colorObj, Color.WHITE);
            drawable.setBgColor(color);
        }
        if (props.containsKey(MSFourLineStaffDrawableBgKeys.KEY_LINECOLOR)) {
            Object colorObj = props.get(MSFourLineStaffDrawableBgKeys.KEY_LINECOLOR);
            // Black is the fallback given for the line color.
            int color = Utils.parseColor(colorObj, Color.BLACK);
            drawable.setLineColor(color);
        }
        return drawable;
    }
}
