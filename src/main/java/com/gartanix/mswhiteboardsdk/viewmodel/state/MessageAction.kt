/*
 * String names of whiteboard message actions. They cover opening and joining a board, drawing and
 * page edits, undo and redo, background and page changes, sync, status, screen source and canvas
 * size.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

object MessageAction {
    const val OPEN_BOARD = "openBoard"
    const val CLOSE_BOARD = "closeBoard"
    const val JOIN_BOARD = "joinBoard"
    const val LEFT_BOARD = "leftBoard"

    const val DRAW = "draw"
    const val ERASE = "erase"
    const val LASER_PEN = "laserPen"
    const val ADD_PAGE = "addPage"
    const val DEL_PAGE = "delPage"
    /**
     * The value sent is "clear", which is shorter than the constant's name.
     */
    const val CLEAR_BOARD = "clear"
    const val VERSION_CONFLICT = "versionConflict"
    const val REDO = "redo"
    const val UNDO = "undo"

    const val CHANGE_BG = "changeBg"
    const val TO_PAGE = "toPage"

    const val SYNC_ACTION_DATA = "syncActionData"

    const val UPDATE_WB_STATUS = "updateWbStatus"

    const val CHANGE_SCREEN_SOURCE = "changeScreenSource"

    const val UPDATE_WB_CANVAS_SIZE = "updateCanvasSize"
}
