/*
 * Turns a graphic into a snapshot map by copying the saver's remote form, then patches the stroke
 * field for circles, polylines, polygons and ellipses. The when picks each shape's origin size,
 * local size and map key. The key is written only when the origin size is not positive and the
 * local size is; otherwise the saver's entries are left as they are.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicCircle
import com.gartanix.mswbframework.graphic.MSGraphicEllipse
import com.gartanix.mswbframework.graphic.MSGraphicPolygon
import com.gartanix.mswbframework.graphic.MSGraphicPolyline
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver
import com.gartanix.mswhiteboardsdk.view.LineConstants
import kotlin.math.roundToInt

internal class MSExistingGraphicCaptureCodec(
    override val type: Int,
    private val saver: MSGraphicSaver
) : MSWbGraphicCaptureCodec {

    override fun capture(graphic: MSGraphic): Map<String, Any> {
        // toMutableMap yields a new map, so the patch below never touches the saver's returned
        // map.
        val payload = saver.save4Remote(graphic).toMutableMap()
        val legacyStroke = when (graphic) {
            is MSGraphicCircle -> Triple(graphic.strokeSizeOrigin, graphic.strokeSize, "ps")
            is MSGraphicPolyline -> Triple(graphic.strokeSizeOrigin, graphic.strokeSize, "sz")
            is MSGraphicPolygon -> Triple(graphic.strokeSizeOrigin, graphic.strokeSize, "pgs")
            is MSGraphicEllipse -> Triple(graphic.strokeSizeOrigin, graphic.strokeSize, "es")
            else -> null
        }
        // Only the local pixel size is known: store it as its stroke code under the shape's key.
        if (legacyStroke != null && legacyStroke.first.toFloat() <= 0f && legacyStroke.second.toFloat() > 0f) {
            // Example: origin 0 and local 3.6 rounds to 4 px, and the stroke code for 4 px is
            // stored as a Float.
            payload[legacyStroke.third] =
                LineConstants.getCodeByPx(legacyStroke.second.toFloat().roundToInt()).toFloat()
        }
        return payload
    }
}
