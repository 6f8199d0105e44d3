package com.gartanix.mswhiteboardsdk.localfile.model

/**
 * A page background: its drawable type and the payload its codec saved.
 */
data class MSWbBackgroundSnapshot(
  val type: Int,
  val payload: Map<String, Any?>,
)
