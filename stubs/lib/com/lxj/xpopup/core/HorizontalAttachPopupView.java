/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): an attached popup
 * placed beside its anchor, on the right (PopupPosition.Right, or when there is more room there)
 * or on the left, centred on it vertically.
 */
package com.lxj.xpopup.core;

import android.content.Context;

import com.lxj.xpopup.enums.PopupPosition;

public class HorizontalAttachPopupView extends AttachPopupView {
    public HorizontalAttachPopupView(Context context) {
        super(context);
    }

    @Override
    int[] place(int anchorX, int anchorY, int anchorWidth, int anchorHeight,
                int popupWidth, int popupHeight, int screenWidth, int screenHeight) {
        int gap = popupInfo.offsetX + anchorGap();
        boolean right = popupInfo.popupPosition == PopupPosition.Right
                || (popupInfo.popupPosition == null && screenWidth - anchorX - anchorWidth > anchorX);
        int x = right ? anchorX + anchorWidth + gap : anchorX - popupWidth - gap;
        int y = anchorY + (anchorHeight - popupHeight) / 2 + popupInfo.offsetY;
        return new int[]{clamp(x, screenWidth - popupWidth), clamp(y, screenHeight - popupHeight)};
    }
}
