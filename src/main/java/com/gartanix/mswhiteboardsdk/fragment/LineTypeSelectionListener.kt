/*
 * Applies a chosen line type, switches to the line tool, and then refreshes its properties so the
 * new type is in effect.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswhiteboardsdk.popup.LineTypeClickedListener

class LineTypeSelectionListener(private val fragment: WhiteboardFragment) : LineTypeClickedListener {
    override fun onTypeClicked(lineType: LineType) {
        fragment.mViewModel.lineType = lineType
        fragment.mViewModel.selectLineTool()
        fragment.mViewModel.updateLineToolProps()
    }
}
