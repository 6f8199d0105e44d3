/*
 * Relays the shape panel's type and transparency choices straight to the fragment's view model,
 * which holds the shape settings the panel is seeded from.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.graphic.MSShapeTransparentType
import com.gartanix.mswhiteboardsdk.popup.ShapeTypeClickedListener

class ShapeTypeListener(private val fragment: WhiteboardLocalFragment) : ShapeTypeClickedListener {
        override fun onTypeClicked(shapeType: Int) {
                fragment.mViewModel.updateShapeType(shapeType)
        }

        override fun onAlphaTypeClicked(type: MSShapeTransparentType) {
                fragment.mViewModel.updateShapeTransparentType(type)
        }
    }
