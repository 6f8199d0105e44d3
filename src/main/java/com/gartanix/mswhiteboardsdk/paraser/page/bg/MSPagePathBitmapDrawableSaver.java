/*
 * Writes a path-based bitmap background as a two-entry map of its download URL string and
 * color2Hex background color, using the keys its loader reads back.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSPagePathBitmapDrawableSaver implements MSPageBgSaver {
    protected MSSaverContext saverContext;

	public MSPagePathBitmapDrawableSaver(MSSaverContext context) {
		saverContext = context;
	}

	@Override
	public Map<String, Object> save(MSPageBgDrawable background) {
        // Non-bitmap backgrounds yield null instead of failing the cast.
        if (!(background instanceof MSPagePathBitmapDrawable)) {
            return null;
        }
		MSPagePathBitmapDrawable pageBitBgd = (MSPagePathBitmapDrawable) background;
        HashMap<String, Object> object = new HashMap<String, Object>();
        // The URL is stored as returned, so a null URL becomes a null value under "p". The
        // loader's containsKey check still passes that null on to setDownloadUrlString.
        object.put(MSPagePathBitmapDrawableKeys.KEY_PATH, pageBitBgd.getDownloadUrlString());
        object.put(MSPagePathBitmapDrawableKeys.KEY_BGCOLOR, ParserUtils.color2Hex(pageBitBgd.getBgColor()));

		return object;
	}
}
