/*
 * No-op callback: cancelling calibration leaves the stored thresholds untouched.
 */
package com.gartanix.mswhiteboardsdk.fragment

object PenCalibrationCancelAction : () -> Unit {
    override fun invoke() = Unit
}
