/*
 * Indexes items by type, rejects duplicates with IllegalArgumentException, and keeps insertion
 * order in the returned map.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

internal fun <T> Collection<T>.registry(typeOf: (T) -> Int): Map<Int, T> {
    val result = linkedMapOf<Int, T>()
    for (item in this) {
        val type = typeOf(item)
        require(result.put(type, item) == null) { "Duplicate restore codec for type $type" }
    }
    return result.toMap()
}
