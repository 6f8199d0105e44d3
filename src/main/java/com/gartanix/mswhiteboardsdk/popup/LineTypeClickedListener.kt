/*
 * Callback contract reporting which line style the user tapped in the panel.
 */
package com.gartanix.mswhiteboardsdk.popup

import com.gartanix.mswbframework.gesture.LineType

interface LineTypeClickedListener {
    fun onTypeClicked(lineType: LineType)
}
