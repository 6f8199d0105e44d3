package com.gartanix.mswhiteboardsdk.localfile.model

/**
 * Canvas size in pixels at capture time.
 */
data class MSWbCanvasSnapshot(
  val width: Int,
  val height: Int,
)
