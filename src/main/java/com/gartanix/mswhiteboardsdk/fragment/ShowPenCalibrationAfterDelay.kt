/*
 * Suspends 300 ms, then opens the pen calibration dialog; cancelling the coroutine during the wait
 * skips the dialog.
 */
package com.gartanix.mswhiteboardsdk.fragment

import kotlinx.coroutines.delay

internal suspend fun WhiteboardLocalFragment.showPenCalibrationAfterDelay() {
    delay(300)
    showPenCalibrationDialog()
}
