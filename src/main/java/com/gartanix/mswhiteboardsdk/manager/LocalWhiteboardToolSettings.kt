/*
 * Immutable snapshot of the whiteboard tool settings; LocalWhiteboardToolSettingStore saves every
 * field and rebuilds it with copy, using an existing instance as the defaults.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswbframework.graphic.MSShapeTransparentType

data class LocalWhiteboardToolSettings(
    val penType: Int,
    val penColor: Int,
    val penStrokeCode: Int,
    val smallPenType: Int,
    val smallPenColor: Int,
    val smallPenStrokeCode: Int,
    val lineType: LineType,
    val lineColor: Int,
    val lineStrokeCode: Int,
    val shapeType: Int,
    val shapeColor: Int,
    val shapeStrokeCode: Int,
    val shapeTransparentType: MSShapeTransparentType,
)
