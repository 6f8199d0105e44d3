/*
 * Resolves a graphic's 3x3 transform into two forms: a relative one, with translation as a
 * fraction of canvas size, and an absolute one for the target canvas. A snapshot already holds
 * ratios and takes priority over legacy absolute values, which are divided by the source canvas
 * size. With neither input, or fewer than nine legacy values, it returns null.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicTransformSnapshot

object MSWbGraphicTransformMapper {
    // Indices of the translation components in a 3x3 matrix value array.
    private const val TRANSLATE_X = 2
    private const val TRANSLATE_Y = 5

    fun resolve(
        snapshot: MSWbGraphicTransformSnapshot?,
        legacyAbsoluteValues: FloatArray?,
        sourceCanvasWidth: Int,
        sourceCanvasHeight: Int,
        targetCanvasWidth: Int,
        targetCanvasHeight: Int
    ): MSWbResolvedGraphicTransform? {
        require(sourceCanvasWidth > 0 && sourceCanvasHeight > 0)
        require(targetCanvasWidth > 0 && targetCanvasHeight > 0)

        val relative = when {
            snapshot != null -> floatArrayOf(
                snapshot.scaleX, snapshot.skewX, snapshot.translationXRatio,
                snapshot.skewY, snapshot.scaleY, snapshot.translationYRatio,
                0f, 0f, 1f
            )

            legacyAbsoluteValues != null && legacyAbsoluteValues.size >= 9 -> legacyAbsoluteValues.copyOf().also { values ->
                values[TRANSLATE_X] /= sourceCanvasWidth.toFloat()
                values[TRANSLATE_Y] /= sourceCanvasHeight.toFloat()
            }

            else -> return null
        }

        // For example, a legacy translate x of 300 on a 1200-wide source becomes 0.25, so an
        // 800-wide target gets 200, while scale and skew pass through unchanged.
        val absolute = relative.copyOf().also { values ->
            values[TRANSLATE_X] *= targetCanvasWidth.toFloat()
            values[TRANSLATE_Y] *= targetCanvasHeight.toFloat()
        }
        return MSWbResolvedGraphicTransform(relative, absolute)
    }
}
