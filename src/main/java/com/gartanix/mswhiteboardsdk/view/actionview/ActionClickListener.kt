/*
 * Callbacks for an action click and whether that action needs a popup.
 */
package com.gartanix.mswhiteboardsdk.view.actionview

interface ActionClickListener {
    fun onActionClick(actionType: ActionType)

    fun onResult2Popup(actionType: ActionType, isNeedPopup: Boolean)
}
