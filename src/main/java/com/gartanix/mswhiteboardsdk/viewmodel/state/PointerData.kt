/*
 * One pointer sample with relative position, pressure and pointer id; as a data class it gets
 * value equality and copy.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

data class PointerData(
    val relativeX: Float,
    val relativeY: Float,
    val pressure: Float,
    val pointerId: Int
)
