/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): a popup shown in a
 * PopupWindow above or below popupInfo.atView, offsetY away from it, shifted by offsetX. Without
 * an anchor it is shown centred like a CenterPopupView.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.lxj.xpopup.enums.PopupPosition;

public class AttachPopupView extends BasePopupView {
    private PopupWindow window;

    public AttachPopupView(Context context) {
        super(context);
    }

    /** Extra space between the anchor and the popup. */
    int anchorGap() {
        return 0;
    }

    @Override
    void showInWindow() {
        View anchor = popupInfo.atView;
        if (anchor == null || anchor.getWindowToken() == null) {
            super.showInWindow();
            return;
        }
        int width = getPopupWidth();
        int height = getPopupHeight();
        measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED,
                height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED);
        // This PopupWindow is focusable, so the back key always closes the attached popup,
        // whatever isDismissOnBackPressed says. XPopup honours that option for attached popups
        // too.
        window = new PopupWindow(this, sizeOrWrap(width), sizeOrWrap(height), true) {
            @Override
            public void dismiss() {
                if (window == this) {
                    // Closed by the system (outside touch, back): the popup's dismiss() runs.
                    AttachPopupView.this.dismiss();
                } else {
                    super.dismiss();
                }
            }
        };
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(!Boolean.FALSE.equals(popupInfo.isDismissOnTouchOutside));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int[] position = place(location[0], location[1], anchor.getWidth(), anchor.getHeight(),
                getMeasuredWidth(), getMeasuredHeight(),
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        window.showAtLocation(anchor, Gravity.TOP | Gravity.START, position[0], position[1]);
    }

    /** The popup's top-left corner on screen, kept on the screen. */
    int[] place(int anchorX, int anchorY, int anchorWidth, int anchorHeight,
                int popupWidth, int popupHeight, int screenWidth, int screenHeight) {
        int x = (popupInfo.isCenterHorizontal ? anchorX + (anchorWidth - popupWidth) / 2 : anchorX) + popupInfo.offsetX;
        int gap = popupInfo.offsetY + anchorGap();
        boolean above = popupInfo.popupPosition == PopupPosition.Top
                || (popupInfo.popupPosition == null && anchorY > screenHeight - anchorY - anchorHeight);
        int y = above ? anchorY - popupHeight - gap : anchorY + anchorHeight + gap;
        return new int[]{clamp(x, screenWidth - popupWidth), clamp(y, screenHeight - popupHeight)};
    }

    static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    @Override
    void closeWindow() {
        if (window == null) {
            super.closeWindow();
            return;
        }
        PopupWindow shown = window;
        window = null;
        shown.dismiss();
    }
}
