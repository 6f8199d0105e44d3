/*
 * Forwards color picks from the shape panel's palette to the view model's shape color, and opens
 * the fragment's color wheel anchored on that panel's content with type 3.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner

class ShapeColorListener(private val fragment: WhiteboardLocalFragment, private val shapePanelPopup: ShapePanelPopup) : ColorItemClickListner {
        override fun onColorItemClicked(color: Int) {
                fragment.mViewModel.updateShapeColor(color)
        }


        override fun onColorWheelClicked() {
            fragment.showColorWheelPopup(shapePanelPopup.contentView, 3)
        }

    }
