/*
 * Routes a color from the wheel by its stored type code. Pen colors go to the small or big pen
 * according to isLeft and refresh the pen UI, while line and shape colors only update the view
 * model.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.OnColorSelectedListener

class WhiteboardLocalColorWheelListener(
    private val fragment: WhiteboardLocalFragment,
    private val type: Int,
    private val isLeft: Boolean
) : OnColorSelectedListener {
    // type: 1 = pen, 2 = line, 3 = shape
    override fun onColorSelected(color: Int) {
        // Codes other than 1, 2 and 3 drop the color silently.
        when (type) {
            1 -> {
                if (isLeft) fragment.mViewModel.updateSmallPenColor(color)
                else fragment.mViewModel.updateBigPenColor(color)
                fragment.refreshPenPanelForCurrentLocalState()
                fragment.updateLocalPenMenuIcon()
                fragment.mViewBind.instrumentOverlayLocal.invalidate()
            }
            2 -> fragment.mViewModel.updateLineColor(color)
            3 -> fragment.mViewModel.updateShapeColor(color)
        }
    }
}
