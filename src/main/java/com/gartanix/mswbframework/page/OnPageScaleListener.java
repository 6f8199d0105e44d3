/*
 * Single-method callback fired when a page's scale changes.
 */
package com.gartanix.mswbframework.page;

public interface OnPageScaleListener {
    void onPageScaleChange(MSPage page);
}
