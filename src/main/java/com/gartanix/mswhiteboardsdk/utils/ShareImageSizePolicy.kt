/*
 * Computes a share-image size at half the page dimensions, scaled down proportionally so the
 * longer side does not exceed 1920. Non-positive page sizes give null.
 */
package com.gartanix.mswhiteboardsdk.utils

import kotlin.math.roundToInt

object ShareImageSizePolicy {
    const val MAX_LONG_EDGE = 1920

    fun calculate(pageWidth: Int, pageHeight: Int): ShareImageSize? {
        if (pageWidth <= 0 || pageHeight <= 0) {
            return null
        }

        val requestedWidth = (pageWidth / 2).coerceAtLeast(1)
        val requestedHeight = (pageHeight / 2).coerceAtLeast(1)
        val requestedLongEdge = maxOf(requestedWidth, requestedHeight)
        if (requestedLongEdge <= MAX_LONG_EDGE) {
            return ShareImageSize(requestedWidth, requestedHeight)
        }

        // Example: a 5000x3000 page halves to 2500x1500, the scale is 1920/2500 = 0.768, and the
        // result is 1920x1152.
        val scale = MAX_LONG_EDGE.toFloat() / requestedLongEdge.toFloat()
        return ShareImageSize(
            width = (requestedWidth * scale).roundToInt().coerceAtLeast(1),
            height = (requestedHeight * scale).roundToInt().coerceAtLeast(1)
        )
    }
}
