/*
 * String keys for message fields, grouped into sender and ack data, pen and line style,
 * background, page indexes and ids, and dark mode. Each is a const val, so it is inlined where
 * used.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

object MessageConstants {
    const val EXTRA = "extra"
    const val SID = "sid"
    /**
     * The constant's name and value differ: the key sent is "ackSeq".
     */
    const val ACK_KEY = "ackSeq"
    const val MOTION_EVENT = "motionEvent"

    const val PEN_TYPE = "penType"
    const val PEN_STROKE = "penStroke"
    const val PEN_COLOR = "penColor"

    const val LINE_TYPE = "lineType"
    const val LINE_STROKE = "lineStroke"
    const val LINE_COLOR = "lineColor"

    const val BG_TYPE = "bgType"

    const val SELECT_PAGE_INDEX = "selectPageIndex"
    const val DELETE_PAGE_INDEX = "deletePageIndex"
    const val SEND_NUMBER = "sendNumber"
    const val SEND_NICKNAME = "sendNickname"
    const val SEND_ROLE_TYPE = "sendRoleType"
    const val OWNER_NUMBER = "ownerNumber"

    const val CHANGE_BG_PAGE_INDEX = "changeBgPageIndex"
    const val PAGE_ID = "pageID"
    const val GESTURE_INDEX = "gestureIndex"

    const val DARK_MODE_ENABLE = "darkModeEnable"
}
