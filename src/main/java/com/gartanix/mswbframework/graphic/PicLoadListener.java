/*
 * Callbacks reporting that an MSGraphic's picture loaded, failed to load with a reason, or was
 * removed.
 */
package com.gartanix.mswbframework.graphic;

public interface PicLoadListener {
    void onPicLoadSuccess(MSGraphic ms);

    void onPicLoadFailed(MSGraphic ms, String reason);

    void onPicLoadRemoved(MSGraphic ms);
}
