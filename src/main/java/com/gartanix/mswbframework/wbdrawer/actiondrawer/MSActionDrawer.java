/*
 * Base for drawers that react to whiteboard drawer messages by type. Subclasses register types
 * with addActionKeys and override doingWithMessage, and isDealWithMessage tells the caller whether
 * a message's type is one of the registered keys.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer;

import java.util.ArrayList;
import java.util.List;

public class MSActionDrawer
{
    protected List<Integer> actionKeys = new ArrayList<Integer>();
    /**
     * SRC transfer mode makes bitmaps drawn with this paint replace destination pixels, alpha
     * included, instead of blending over them.
     */
    protected Paint backgroundPaint;

    public MSActionDrawer(MSAbstraceSurfaceViewDrawer msAbstraceSurfaceViewDrawer) {
        backgroundPaint = new Paint();
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public MSActionDrawer(MSWhiteboardDrawer msWhiteboardDrawer) {
        backgroundPaint = new Paint();
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

	/**
	 * Returning true makes isDealWithMessage refuse every message in remote drawer mode.
	 */
	public boolean isAccelerateDrawer() {
	    return false;
    }

    public void addActionKeys(int type) {
        actionKeys.add(type);
    }

    public void doingWithMessage(MSWBDrawerMessage mswbDrawerMessage) {
    }

    public boolean isDealWithMessage(MSWBDrawerMessage mswbDrawerMessage) {
		if (mswbDrawerMessage.isRemoteDrawerMode() && isAccelerateDrawer()) {
			return false;
		}

        boolean deal = false;
        // The loop keeps going after a match; a duplicate key gives the same answer, and an empty
        // key list always yields false.
        for (int i = 0; i < actionKeys.size(); i++) {
            if (mswbDrawerMessage.getType() == actionKeys.get(i)) {
                deal = true;
            }
        }
        return deal;
    }

    /**
     * Afterwards actionKeys and backgroundPaint are null, so addActionKeys or isDealWithMessage
     * would throw; call this only once the drawer is finished.
     */
    public void releaseResources() {
        if (actionKeys != null) {
            actionKeys.clear();
            actionKeys = null;
        }

        if (backgroundPaint != null) {
            backgroundPaint.reset();
            backgroundPaint = null;
        }
    }
}
