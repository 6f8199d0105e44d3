package com.gartanix.mswhiteboardsdk.viewmodel.state

/**
 * A touch event as it travels between boards: x, y and the pointers are fractions of the sender's
 * screen size.
 */
data class SerializedMotionEvent(
    val action: Int,
    val x: Float,
    val y: Float,
    val eventTime: Long,
    val pressure: Float,
    val pointerCount: Int,
    val pointerIndex: Int,
    val pointerId: Int,
    val pointers: List<PointerData>
)
