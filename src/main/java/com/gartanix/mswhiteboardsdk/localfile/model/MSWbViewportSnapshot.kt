package com.gartanix.mswhiteboardsdk.localfile.model

/**
 * Viewport scale and affine matrix values.
 *
 * All values must be finite and the scale must be positive.
 */
data class MSWbViewportSnapshot(
  val currentScale: Float,
  val scaleX: Float,
  val skewX: Float,
  val skewY: Float,
  val scaleY: Float,
  val translationXRatio: Float,
  val translationYRatio: Float,
) {
  init {
    // isFinite is needed because positive infinity passes the greater-than check; NaN fails both.
    require(currentScale.isFinite() && currentScale > 0f) { "Viewport scale must be positive" }
    // Rejects NaN and infinities.
    listOf(scaleX, skewX, skewY, scaleY, translationXRatio, translationYRatio).forEach {
      require(it.isFinite()) { "Viewport matrix values must be finite" }
    }
  }
}
