/*
 * Recursively rewrites a payload before it reaches the loaders. Nested maps are copied in order
 * and must have string keys, lists are mapped element by element, and whole-number doubles become
 * Int or Long. A non-string key throws, and the registries report that as a decode failure.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

internal object MSWbLegacyPayloadAdapter {
    fun adaptMap(source: Map<String, Any?>): Map<String, Any?> {
        return source.mapValues { (_, value) -> adapt(value) }
    }

    private fun adapt(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> value.entries.associateTo(linkedMapOf()) { (key, item) ->
                require(key is String) { "Payload key must be a string" }
                key to adapt(item)
            }
            is List<*> -> value.map(::adapt)
            is Double -> integralNumberOrSelf(value)
            else -> value
        }
    }

    // Whole-number doubles become Int or Long when they fit; anything else stays a Double.
    private fun integralNumberOrSelf(value: Double): Number {
        if (!value.isFinite() || value % 1.0 != 0.0) {
            return value
        }
        return when {
            // For example, 3.0 becomes 3 and 5e9 becomes a Long, while 2.5, NaN, infinity and
            // values beyond the Long range stay Double.
            value in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble() -> value.toInt()
            value in Long.MIN_VALUE.toDouble()..Long.MAX_VALUE.toDouble() -> value.toLong()
            else -> value
        }
    }
}
