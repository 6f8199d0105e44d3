/*
 * Contract for turning one graphic of a fixed type into a key-value snapshot map.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.graphic.MSGraphic

internal interface MSWbGraphicCaptureCodec {
    val type: Int

    fun capture(graphic: MSGraphic): Map<String, Any?>
}
