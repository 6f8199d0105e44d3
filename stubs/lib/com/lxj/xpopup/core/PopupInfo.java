/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): the options of one
 * popup, set by XPopup.Builder and by the popup itself in onCreate.
 */
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.enums.PopupPosition;

public class PopupInfo {
    /** The view an attached popup is placed beside. */
    public View atView;
    /** Horizontal shift, and the gap between an attached popup and its anchor, in pixels. */
    public int offsetX;
    public int offsetY;
    public Boolean isDismissOnTouchOutside = true;
    public Boolean isDismissOnBackPressed = true;
    public boolean autoFocusEditText = true;
    public Boolean autoOpenSoftInput = false;
    /** Null places an attached popup above its anchor when there is more room there. */
    public PopupPosition popupPosition;
    public PopupAnimation popupAnimation;
    /** Centres an attached popup over its anchor instead of aligning their left edges. */
    public boolean isCenterHorizontal;
    /** Dims the screen behind the popup. */
    public Boolean hasShadowBg = true;
    /**
     * Nothing here reads this field or enableDrag. XPopup uses them for status-bar handling and
     * dragging.
     */
    public boolean hasStatusBar = true;
    public Boolean enableDrag = true;
}
