/*
 * Serializes a boxed mizige background through the shared codec helper, so its map has the same
 * five keys as the plain mizige format.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.MizigeWithBoxDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;

import java.util.Map;

public class MSMizigeWithBoxDrawableBgSaver implements MSPageBgSaver {
    public MSMizigeWithBoxDrawableBgSaver(MSSaverContext saverContext) {
    }

    @Override
    public Map<String, Object> save(MSPageBgDrawable background) {
        // Other background types return null rather than reaching the cast below.
        if (!(background instanceof MizigeWithBoxDrawable)) {
            return null;
        }
        MizigeWithBoxDrawable drawable = (MizigeWithBoxDrawable) background;
        return MSMizigeDrawableBgCodecUtils.save(drawable.getBgColor(), drawable.getLineColor(),
                drawable.getLineWidth(), drawable.getRows(), drawable.getCols());
    }
}
