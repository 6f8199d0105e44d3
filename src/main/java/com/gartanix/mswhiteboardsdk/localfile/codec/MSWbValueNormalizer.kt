/*
 * Recursively converts captured values into a small set of plain types: strings, booleans,
 * numbers, string-keyed maps and lists. Anything else is rejected with UNSUPPORTED_VALUE.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbCaptureErrorCode
import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbCaptureException

internal object MSWbValueNormalizer {
    /**
     * Keeps the source's iteration order. A single non-string key, including null, fails the whole
     * map.
     */
    fun normalizeMap(source: Map<*, *>): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>(source.size)
        for ((rawKey, rawValue) in source) {
            val key = rawKey as? String
                ?: throw unsupported("Map key must be a string")
            result[key] = normalize(rawValue)
        }
        // toMap hands back a read-only copy, so the working LinkedHashMap never escapes this
        // function.
        return result.toMap()
    }

    /**
     * Example: an enum constant RED becomes "RED", intArrayOf(1, 2) becomes the list [1, 2], and
     * charArrayOf('a') becomes ["a"]. Elements of object arrays and iterables go through this
     * function again.
     */
    fun normalize(value: Any?): Any? = when (value) {
        null,
        is String,
        is Boolean,
        is Number,
        -> value

        is Enum<*> -> value.name
        is Map<*, *> -> normalizeMap(value)
        is Iterable<*> -> value.map(::normalize)
        is Array<*> -> value.map(::normalize)
        is FloatArray -> value.map { it }
        is DoubleArray -> value.map { it }
        is IntArray -> value.map { it }
        is LongArray -> value.map { it }
        is ShortArray -> value.map { it }
        is ByteArray -> value.map { it }
        is BooleanArray -> value.map { it }
        is CharArray -> value.map { it.toString() }
        else -> throw unsupported("Unsupported snapshot value: ${value::class.java.name}")
    }

    /**
     * Only builds the error and does not throw it. The exception carries no graphic id.
     */
    private fun unsupported(message: String): MSWbCaptureException =
        MSWbCaptureException(
            code = MSWbCaptureErrorCode.UNSUPPORTED_VALUE,
            message = message,
        )
}
