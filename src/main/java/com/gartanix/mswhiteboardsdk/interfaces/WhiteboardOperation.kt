/*
 * Values WhiteboardOperationGate tracks; IDLE means no operation holds the gate.
 */
package com.gartanix.mswhiteboardsdk.interfaces

/**
 * The long operation a view model is running; only one runs at a time.
 */
enum class WhiteboardOperation {
    IDLE,
    LOADING_THUMBNAILS,
    SHARING
}
