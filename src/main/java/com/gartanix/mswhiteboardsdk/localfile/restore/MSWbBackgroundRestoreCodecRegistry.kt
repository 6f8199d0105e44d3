/*
 * Finds the background codec for an integer type and restores a drawable from a payload, after the
 * legacy payload adapter has normalized its numbers and nested maps. Every failure comes out as an
 * MSWbRestoreException: an unknown type gives UNSUPPORTED_BACKGROUND_TYPE, and a null result or
 * any thrown error gives BACKGROUND_DECODE_FAILED, with the original error kept as the cause.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswbframework.page.MSPageBgDrawable

class MSWbBackgroundRestoreCodecRegistry(
    codecs: Collection<MSWbBackgroundRestoreCodec>
) {
    private val codecsByType = codecs.registry { codec -> codec.type }

    val registeredTypes: Set<Int>
        get() = codecsByType.keys

    fun supports(type: Int): Boolean = codecsByType.containsKey(type)

    fun restore(type: Int, payload: Map<String, Any?>): MSPageBgDrawable {
        val codec = codecsByType[type] ?: throw MSWbRestoreException(
            MSWbRestoreErrorCode.UNSUPPORTED_BACKGROUND_TYPE,
            "No local restore codec for background type $type"
        )
        try {
            return codec.restore(MSWbLegacyPayloadAdapter.adaptMap(payload)) ?: throw MSWbRestoreException(
                MSWbRestoreErrorCode.BACKGROUND_DECODE_FAILED,
                "Background loader returned no object for type $type"
            )
        } catch (exception: MSWbRestoreException) {
            // This exception is rethrown unchanged so that the code set for a null result is not
            // wrapped again by the catch-all below.
            throw exception
        } catch (error: Throwable) {
            throw MSWbRestoreException(
                MSWbRestoreErrorCode.BACKGROUND_DECODE_FAILED,
                "Failed to restore background type $type",
                cause = error
            )
        }
    }
}
