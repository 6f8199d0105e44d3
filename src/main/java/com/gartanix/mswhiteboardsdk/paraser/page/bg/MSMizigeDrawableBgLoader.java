/*
 * Builds a mizige page background from a saved map and always sets every property. Colors go
 * through parseColor, while line width and cell counts go through the shared positive-number
 * helpers with this class's defaults.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.MizigeDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSMizigeDrawableBgLoader implements MSPageBgLoader {
    /**
     * Used when a stored value is missing, not a Number or not positive: width 2, 5 rows, 11
     * columns.
     */
    private static final float DEFAULT_LINE_WIDTH = 2f;
    private static final int DEFAULT_ROWS = 5;
    private static final int DEFAULT_COLS = 11;

    public MSMizigeDrawableBgLoader(MSLoaderContext loaderContext) {
    }

    @Override
    public MSPageBgDrawable load(Map<String, Object> map) {
        MizigeDrawable drawable = new MizigeDrawable();
        // There is no containsKey check here, so an absent color key passes null to parseColor
        // together with the fallback.
        drawable.setBgColor(Utils.parseColor(map.get(MSMizigeDrawableBgKeys.KEY_BGCOLOR), 0xffffffff));
        drawable.setLineColor(Utils.parseColor(map.get(MSMizigeDrawableBgKeys.KEY_LINECOLOR), 0xff000000));
        drawable.setLineWidth(MSMizigeDrawableBgCodecUtils.positiveFloat(
                map, MSMizigeDrawableBgKeys.KEY_LINE_WIDTH, DEFAULT_LINE_WIDTH));
        // Rows come first, then cols; for example {"r": 0, "co": 8} gives setTargetCells(5, 8).
        drawable.setTargetCells(
                MSMizigeDrawableBgCodecUtils.positiveInt(map, MSMizigeDrawableBgKeys.KEY_ROWS, DEFAULT_ROWS),
                MSMizigeDrawableBgCodecUtils.positiveInt(map, MSMizigeDrawableBgKeys.KEY_COLS, DEFAULT_COLS));
        return drawable;
    }
}
