/*
 * Dispatches a background to the codec registered for its type and normalizes the codec's map with
 * MSWbValueNormalizer. Every failure surfaces as MSWbCaptureException.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbCaptureErrorCode
import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbCaptureException

internal class MSWbBackgroundCaptureCodecRegistry(
    codecs: Collection<MSWbBackgroundCaptureCodec>
) {
    /**
     * Built once at construction; two codecs with the same type make construction fail through
     * require.
     */
    private val codecsByType = buildRegistry(codecs) { it.type }

    fun supports(type: Int): Boolean = type in codecsByType

    val registeredTypes: Set<Int>
        get() = codecsByType.keys

    fun capture(background: MSPageBgDrawable): Map<String, Any?> {
        // An unknown type raises UNSUPPORTED_BACKGROUND_TYPE before any codec runs.
        val codec = codecsByType[background.type]
            ?: throw MSWbCaptureException(
                MSWbCaptureErrorCode.UNSUPPORTED_BACKGROUND_TYPE,
                "No local snapshot codec for background type ${background.type}"
            )
        try {
            return MSWbValueNormalizer.normalizeMap(codec.capture(background))
        } catch (error: MSWbCaptureException) {
            throw error
        } catch (error: Throwable) {
            throw MSWbCaptureException(
                MSWbCaptureErrorCode.ENCODE_FAILED,
                "Failed to capture background type ${background.type}",
                cause = error
            )
        }
    }
}
