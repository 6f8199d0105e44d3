/*
 * Saves a transparent page background as a one-entry map holding the color2Hex form of its
 * background color under "c".
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.bg.TransparentDrawable;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.util.HashMap;
import java.util.Map;

public class MSTransparentDrawableSaver implements MSPageBgSaver {

	private MSSaverContext saverContext;

	public MSTransparentDrawableSaver(MSSaverContext saverContext) {
		this.saverContext = saverContext;
	}

	@Override
	public Map<String, Object> save(MSPageBgDrawable background) {
		Map<String, Object> map = new HashMap<>();
	    // The argument must be a TransparentDrawable; any other background makes this cast throw
	    // ClassCastException.
	    TransparentDrawable drawable = (TransparentDrawable) background;
		map.put(MSTransparentDrawableBgKeys.KEY_BGCOLOR, ParserUtils.color2Hex(drawable.getBgColor()));
		return map;
	}

}
