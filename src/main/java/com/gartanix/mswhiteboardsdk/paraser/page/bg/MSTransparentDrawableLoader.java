/*
 * Creates a transparent page background and applies a color from the "c" entry only when that key
 * is present; otherwise the drawable's own color is kept.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.TransparentDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSTransparentDrawableLoader implements MSPageBgLoader {

    public MSTransparentDrawableLoader(MSLoaderContext loaderContext) {

    }

	@Override
	public MSPageBgDrawable load(Map<String, Object> map) {
		TransparentDrawable bgd = new TransparentDrawable();

        if (map.containsKey(MSTransparentDrawableBgKeys.KEY_BGCOLOR)) {
			// The parse fallback here is 0x00000000, and it is passed only when the key exists.
			int color = Utils.parseColor(map.get(MSTransparentDrawableBgKeys.KEY_BGCOLOR), 0x00000000);

			bgd.setBgColor(color);
		}

		return bgd;
	}

}
