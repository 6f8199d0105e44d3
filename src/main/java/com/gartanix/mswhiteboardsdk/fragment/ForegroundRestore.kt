/*
 * Undoes a pause by telling the instrument controller to enter the foreground, then clearing the
 * pause flag and the pending restore job.
 */
package com.gartanix.mswhiteboardsdk.fragment

/**
 * 恢复前台：通知 [com.gartanix.mswbframework.instrument.MSInstrumentController] 进入前台，
 * 清除暂停标志，并复位 [WhiteboardLocalFragment.foregroundRestoreJob]。
 */
internal class ForegroundRestore(private val fragment: WhiteboardLocalFragment) {
    fun invoke() {
        // If instrumentController is null the call is skipped, but both fields are still reset.
        fragment.instrumentController?.enterForeground()
        fragment.isPause = false
        fragment.foregroundRestoreJob = null
    }
}
