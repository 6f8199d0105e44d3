/*
 * The three actions the local whiteboard menu popup can report.
 */
package com.gartanix.mswhiteboardsdk.popup

enum class LocalWhiteboardMenuAction {
    OPEN,
    SAVE,
    EXIT
}
