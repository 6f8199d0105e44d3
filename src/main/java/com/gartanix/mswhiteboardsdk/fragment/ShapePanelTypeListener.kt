/*
 * Writes shape panel picks to the fragment's view model. A new shape type reselects the shape
 * tool, while a transparency type only refreshes the current tool's properties.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.graphic.MSShapeTransparentType
import com.gartanix.mswhiteboardsdk.popup.ShapeTypeClickedListener

class ShapePanelTypeListener(private val fragment: WhiteboardFragment) :
    ShapeTypeClickedListener {
    override fun onTypeClicked(shapeType: Int) {
        fragment.mViewModel.shapeType = shapeType
        fragment.mViewModel.selectShapeTool()
    }

    override fun onAlphaTypeClicked(type: MSShapeTransparentType) {
        fragment.mViewModel.shapeTransparentType = type
        fragment.mViewModel.updateShapeToolProps()
    }

}
