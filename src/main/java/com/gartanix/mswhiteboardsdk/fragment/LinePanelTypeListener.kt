/*
 * Relays the line type chosen in the line panel to the view model; no view is refreshed here.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswhiteboardsdk.popup.LineTypeClickedListener

class LinePanelTypeListener(
    private val fragment: WhiteboardLocalFragment
) : LineTypeClickedListener {
    override fun onTypeClicked(lineType: LineType) {
        fragment.mViewModel.updateLineType(lineType)
    }
}
