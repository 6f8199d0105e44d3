/*
 * Finds the capture codec for a graphic by its type and returns that codec's map after
 * MSWbValueNormalizer has processed it. Every failure surfaces as an MSWbCaptureException.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbCaptureErrorCode
import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbCaptureException

internal class MSWbGraphicCaptureCodecRegistry(
    codecs: Collection<MSWbGraphicCaptureCodec>,
) {
    /**
     * Keyed by each codec's type through buildRegistry. The constructor's collection is used only
     * here and is not kept afterwards.
     */
    private val codecsByType: Map<Int, MSWbGraphicCaptureCodec> = buildRegistry(codecs) {
        it.type
    }

    val registeredTypes: Set<Int>
        get() = codecsByType.keys

    fun supports(type: Int): Boolean = codecsByType.containsKey(type)

    fun capture(graphic: MSGraphic): Map<String, Any?> {
        // Unknown types fail here, before any codec runs, with the graphic's id and type attached
        // to the exception.
        val codec = codecsByType[graphic.type]
            ?: throw MSWbCaptureException(
                MSWbCaptureErrorCode.UNSUPPORTED_GRAPHIC_TYPE,
                "No local snapshot codec for graphic type ${graphic.type}",
                graphicId = graphic.id,
                graphicType = graphic.type,
            )

        return try {
            MSWbValueNormalizer.normalizeMap(codec.capture(graphic))
        } catch (exception: MSWbCaptureException) {
            // Rethrown unchanged so that codes such as UNSUPPORTED_VALUE from the normalizer are
            // not rewrapped as ENCODE_FAILED.
            throw exception
        } catch (error: Throwable) {
            // Any other error from the codec or the normalizer becomes ENCODE_FAILED, with the
            // original error kept as its cause.
            throw MSWbCaptureException(
                code = MSWbCaptureErrorCode.ENCODE_FAILED,
                message = "Failed to capture graphic ${graphic.id}",
                graphicId = graphic.id,
                graphicType = graphic.type,
                cause = error,
            )
        }
    }
}
