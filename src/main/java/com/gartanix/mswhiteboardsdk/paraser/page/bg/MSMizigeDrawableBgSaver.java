/*
 * Turns a mizige page background into the shared five-entry map and returns null for any other
 * background type.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.MizigeDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;

import java.util.Map;

public class MSMizigeDrawableBgSaver implements MSPageBgSaver {
    public MSMizigeDrawableBgSaver(MSSaverContext saverContext) {
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        if (!(background instanceof MizigeDrawable)) {
            return null;
        }
        MizigeDrawable drawable = (MizigeDrawable) background;
        // Rows and cols come from getRows and getCols and are stored under "r" and "co", the keys
        // the loader passes to setTargetCells.
        return MSMizigeDrawableBgCodecUtils.save(drawable.getBgColor(), drawable.getLineColor(),
                drawable.getLineWidth(), drawable.getRows(), drawable.getCols());
    }
}
