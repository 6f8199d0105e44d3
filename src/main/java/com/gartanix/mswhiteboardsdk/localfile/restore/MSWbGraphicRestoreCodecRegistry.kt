/*
 * Finds the graphic codec for a type, adapts the payload's numbers and returns a non-null graphic.
 * Unknown types, null results and thrown errors all surface as MSWbRestoreException with the
 * graphic type attached. A thrown error is wrapped as GRAPHIC_DECODE_FAILED with the original
 * error as its cause, so callers handle one exception type.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswbframework.graphic.MSGraphic

class MSWbGraphicRestoreCodecRegistry(
    codecs: Collection<MSWbGraphicRestoreCodec>
) {
    private val codecsByType = codecs.registry { codec -> codec.type }

    val registeredTypes: Set<Int>
        get() = codecsByType.keys

    fun supports(type: Int): Boolean = codecsByType.containsKey(type)

    fun restore(type: Int, payload: Map<String, Any?>): MSGraphic {
        val codec = codecsByType[type] ?: throw MSWbRestoreException(
            MSWbRestoreErrorCode.UNSUPPORTED_GRAPHIC_TYPE,
            "No local restore codec for graphic type $type",
            graphicType = type
        )
        try {
            return codec.restore(MSWbLegacyPayloadAdapter.adaptMap(payload)) ?: throw MSWbRestoreException(
                MSWbRestoreErrorCode.GRAPHIC_DECODE_FAILED,
                "Graphic loader returned no object for type $type",
                graphicType = type
            )
        } catch (exception: MSWbRestoreException) {
            // Keeps the GRAPHIC_DECODE_FAILED raised for a null result from being wrapped a second
            // time by the catch-all below.
            throw exception
        } catch (error: Throwable) {
            throw MSWbRestoreException(
                MSWbRestoreErrorCode.GRAPHIC_DECODE_FAILED,
                "Failed to restore graphic type $type",
                graphicType = type,
                cause = error
            )
        }
    }
}
