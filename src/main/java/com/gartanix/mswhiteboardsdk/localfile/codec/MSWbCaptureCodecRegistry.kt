/*
 * Indexes items by type into a read-only map in input order, failing with IllegalArgumentException
 * on a repeated type.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

internal fun <T> buildRegistry(items: Collection<T>, typeOf: (T) -> Int): Map<Int, T> {
    val result = LinkedHashMap<Int, T>(items.size)
    items.forEach { item ->
        val type = typeOf(item)
        require(result.put(type, item) == null) { "Duplicate codec for type $type" }
    }
    return result.toMap()
}
