/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): a popup shown in
 * the middle of the screen, in a dialog.
 */
package com.lxj.xpopup.core;

import android.content.Context;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }
}
