/*
 * String event names for showing, hiding and cancelling the AI HUD.
 */
package com.gartanix.mswhiteboardsdk.utils

object Events {
    const val AI_HUD_SHOW = "AI_HUD_SHOW"
    const val AI_HUD_HIDE = "AI_HUD_HIDE"
    const val AI_HUD_CANCEL = "AI_HUD_CANCEL"
}
