/*
 * Declares a callback for video-content rectangle changes, plus calls that start, end and reset a
 * transform.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.graphics.RectF

interface IWBFragment4PhoneScreenMode {
    fun onVideoContentRectChanged(rect: RectF)

    fun startTransform()
    fun endTransform()
    fun resetTransformState()
}
