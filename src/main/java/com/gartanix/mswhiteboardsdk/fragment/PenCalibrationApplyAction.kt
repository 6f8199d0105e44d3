/*
 * Writes three calibration values into the shared threshold settings and then persists them.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting

object PenCalibrationApplyAction : (Float, Float, Float) -> Unit {
    override fun invoke(thin: Float, thick: Float, palm: Float) {
        // With no threshold data loaded, the values are dropped and nothing is saved.
        val data = PenThresSetting.get().getThresHolderData() ?: return
        data.setPenThreasHolder(0, thin)
        data.setPenThreasHolder(1, thick)
        data.setRectErasureThreasHolder(0, palm)
        PenThresSetting.get().saveThresHolder()
    }
}
