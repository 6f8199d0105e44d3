/*
 * Maps popup action codes to named actions; fromInt returns null for any code not listed.
 */
package com.gartanix.mswhiteboardsdk.popup

enum class ActionType(val value: Int) {
    SAVE(1),
    OPEN_FILE(2),
    SHARE(3),
    EMAIL(4),
    SPLIT(5),
    BACKGROUND(6);

    companion object {
        fun fromInt(value: Int) = values().find { it.value == value }
    }
}
