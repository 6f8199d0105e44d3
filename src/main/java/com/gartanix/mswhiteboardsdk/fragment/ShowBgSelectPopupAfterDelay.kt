/*
 * Suspends for 500 ms, then shows the background selection popup.
 */
package com.gartanix.mswhiteboardsdk.fragment

import kotlinx.coroutines.delay

internal suspend fun WhiteboardFragment.showBgSelectPopupAfterDelay() {
    delay(500)
    showBgSelectPopup()
}
