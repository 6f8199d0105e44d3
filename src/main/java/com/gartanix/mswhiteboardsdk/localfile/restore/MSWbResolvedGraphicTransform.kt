/*
 * Holds the relative and target-absolute matrix values produced by the transform mapper.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

data class MSWbResolvedGraphicTransform(
    val relativeValues: FloatArray,
    val absoluteValues: FloatArray
)
