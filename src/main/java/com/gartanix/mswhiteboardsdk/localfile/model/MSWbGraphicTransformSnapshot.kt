/*
 * Immutable snapshot of a graphic's six transform values, checked once when it is built.
 */
package com.gartanix.mswhiteboardsdk.localfile.model

data class MSWbGraphicTransformSnapshot(
    val scaleX: Float,
    val skewX: Float,
    val skewY: Float,
    val scaleY: Float,
    val translationXRatio: Float,
    val translationYRatio: Float
) {
    init {
        // isFinite rejects NaN and both infinities in any field, so a value such as skewY =
        // Float.NaN throws IllegalArgumentException.
        require(
            listOf(
                scaleX,
                skewX,
                skewY,
                scaleY,
                translationXRatio,
                translationYRatio
            ).all { it.isFinite() }
        ) { "Graphic transform values must be finite" }
    }
}
