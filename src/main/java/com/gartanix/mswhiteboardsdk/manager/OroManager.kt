package com.gartanix.mswhiteboardsdk.manager

/**
 * Whether the board runs in ORO mode, which local whiteboard files record when saved. Nothing in
 * this app switches the mode on, so it reads as off.
 */
class OroManager private constructor() {
    fun isOroOpen(): Boolean = false

    companion object {
        val instance: OroManager by lazy { OroManager() }
    }
}
