/*
 * Applies eraser panel actions to the shared pen threshold settings and saves them after each
 * recognised action.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.utils.penthresholder.PenThresHolderData
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswhiteboardsdk.popup.PopupListener

class ErasePanelPopupListener : PopupListener {
    override fun onPopupDismissed() {
    }

    override fun onActionClick(index: Int) {
        // When no threshold data is present, the setter calls are skipped but the save still runs.
        val thresHolderData: PenThresHolderData? = PenThresSetting.get().thresHolderData
        // Codes 100 and 101 turn big-pen erasure on or off, and 102 and 103 call setErasureOpen
        // with index 0 to turn it on or off. Any other code does nothing.
        when (index) {
            100 -> {
                thresHolderData?.setBigPenErasureOpen(true)
                PenThresSetting.get().saveThresHolder()
            }
            101 -> {
                thresHolderData?.setBigPenErasureOpen(false)
                PenThresSetting.get().saveThresHolder()
            }
            102 -> {
                thresHolderData?.setErasureOpen(0, true)
                PenThresSetting.get().saveThresHolder()
            }
            103 -> {
                thresHolderData?.setErasureOpen(0, false)
                PenThresSetting.get().saveThresHolder()
            }
        }
    }
}
