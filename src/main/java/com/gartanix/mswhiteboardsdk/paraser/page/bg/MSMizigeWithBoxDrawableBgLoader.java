/*
 * Loads the boxed mizige variant with the same keys, defaults and validation as the plain mizige
 * loader. The only difference is that it constructs a MizigeWithBoxDrawable.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.MizigeWithBoxDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSMizigeWithBoxDrawableBgLoader implements MSPageBgLoader {
    /**
     * These match the plain mizige loader's defaults, so either variant reloads an incomplete map
     * identically: width 2, 5 rows, 11 columns.
     */
    private static final float DEFAULT_LINE_WIDTH = 2f;
    private static final int DEFAULT_ROWS = 5;
    private static final int DEFAULT_COLS = 11;

    public MSMizigeWithBoxDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        MizigeWithBoxDrawable drawable = new MizigeWithBoxDrawable();
        drawable.setBgColor(Utils.parseColor(map.get(MSMizigeDrawableBgKeys.KEY_BGCOLOR), 0xffffffff));
        drawable.setLineColor(Utils.parseColor(map.get(MSMizigeDrawableBgKeys.KEY_LINECOLOR), 0xff000000));
        // A stored width of 0 or a non-numeric value falls back to 2f through positiveFloat.
        drawable.setLineWidth(MSMizigeDrawableBgCodecUtils.positiveFloat(
                map, MSMizigeDrawableBgKeys.KEY_LINE_WIDTH, DEFAULT_LINE_WIDTH));
        drawable.setTargetCells(
                MSMizigeDrawableBgCodecUtils.positiveInt(map, MSMizigeDrawableBgKeys.KEY_ROWS, DEFAULT_ROWS),
                MSMizigeDrawableBgCodecUtils.positiveInt(map, MSMizigeDrawableBgKeys.KEY_COLS, DEFAULT_COLS));
        return drawable;
    }
}
