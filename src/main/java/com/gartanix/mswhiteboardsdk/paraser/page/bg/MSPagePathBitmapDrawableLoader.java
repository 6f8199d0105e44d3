/*
 * Restores a path-based bitmap background from a saved map. The "p" entry becomes the download URL
 * string, and the background color is always set, falling back to DefaultBgColors.DarkBgColor.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.DefaultBgColors;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.Map;

public class MSPagePathBitmapDrawableLoader implements MSPageBgLoader{

	public MSPagePathBitmapDrawableLoader(MSLoaderContext loaderContext) {

    }

	@Override
	public MSPageBgDrawable load(Map<String, Object> map) {
		MSPagePathBitmapDrawable bgd = new MSPagePathBitmapDrawable();

        if (map.containsKey(MSPagePathBitmapDrawableKeys.KEY_PATH)) {
            // The value must be a String or null; any other type throws ClassCastException here.
            bgd.setDownloadUrlString((String) map.get(MSPagePathBitmapDrawableKeys.KEY_PATH));
        }
        if (map.containsKey(MSPagePathBitmapDrawableKeys.KEY_BGCOLOR)) {
			Object value = map.get(MSPagePathBitmapDrawableKeys.KEY_BGCOLOR);
			int bgColor = Utils.parseColor(value, DefaultBgColors.DarkBgColor);
            bgd.setBgColor(bgColor);
        } else {
            bgd.setBgColor(DefaultBgColors.DarkBgColor);
        }


		return bgd;
	}
    
}
