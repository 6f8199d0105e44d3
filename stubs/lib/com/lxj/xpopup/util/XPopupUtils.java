/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): screen metrics.
 */
package com.lxj.xpopup.util;

import android.content.Context;

public class XPopupUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
