/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): an attached popup
 * on a rounded bubble of its own colour, with a shadow, set arrowHeight further from its anchor.
 */
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

public class BubbleAttachPopupView extends AttachPopupView {
    private final GradientDrawable bubble = new GradientDrawable();
    private int arrowHeight;

    public BubbleAttachPopupView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        bubble.setCornerRadius(8 * density);
        setBackground(bubble);
        setElevation(6 * density);
    }

    public void setBubbleBgColor(int color) {
        bubble.setColor(color);
    }

    public void setBubbleShadowColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineSpotShadowColor(color);
            setOutlineAmbientShadowColor(color);
        }
    }

    public void setArrowHeight(int height) {
        arrowHeight = height;
    }

    /**
     * This only widens the gap to the anchor and no arrow is drawn. XPopup's bubble popup draws an
     * arrow pointing at the anchor.
     */
    @Override
    int anchorGap() {
        return arrowHeight;
    }
}
