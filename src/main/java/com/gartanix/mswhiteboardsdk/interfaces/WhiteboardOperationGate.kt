/*
 * Guards long operations with one field behind @Synchronized methods, so the check and the set
 * inside tryStart are atomic across threads.
 */
package com.gartanix.mswhiteboardsdk.interfaces

/**
 * Lets one operation run at a time: tryStart fails while another operation holds the gate, and
 * finish releases it only for the operation that holds it.
 */
class WhiteboardOperationGate {
    private var active = WhiteboardOperation.IDLE

    @Synchronized
    fun tryStart(operation: WhiteboardOperation): Boolean {
        if (active != WhiteboardOperation.IDLE) {
            return false
        }
        active = operation
        return true
    }

    @Synchronized
    fun finish(operation: WhiteboardOperation) {
        // For example, while SHARING holds the gate, finish(LOADING_THUMBNAILS) changes nothing.
        if (active == operation) {
            active = WhiteboardOperation.IDLE
        }
    }

    @Synchronized
    fun current(): WhiteboardOperation = active
}
