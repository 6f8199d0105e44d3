/*
 * Callback contract through which the shape panel reports chosen shape type and transparency.
 */
package com.gartanix.mswhiteboardsdk.popup

import com.gartanix.mswbframework.graphic.MSShapeTransparentType

interface ShapeTypeClickedListener {
    fun onTypeClicked(shapeType: Int)
    fun onAlphaTypeClicked(msShapeTransparentType: MSShapeTransparentType)
}
