package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/** Accepts files whose normalized MIME type matches an exact value or wildcard. */
class MSMimeTypeFileFilter(mimeTypes: Collection<String>) : MSFileFilter {
    private val acceptedMimeTypes = mimeTypes.asSequence()
        .map { it.trim().lowercase() }
        .filter { it.isNotEmpty() }
        .toSet()

    override fun accepts(file: MSFileReference): Boolean {
        // Directories never match type filters.
        if (file.isDirectory) return false

        // Lowercasing both sides lets "IMAGE/PNG" match "image/png".
        val actual = file.mimeType?.lowercase() ?: return false
        return acceptedMimeTypes.any { expected ->
            when {
                expected == WILDCARD -> true
                expected == actual -> true
                expected.endsWith(TYPE_WILDCARD_SUFFIX) -> {
                    val type = expected.substringBefore(TYPE_WILDCARD_SUFFIX)
                    actual.startsWith("$type$TYPE_SEPARATOR")
                }
                else -> false
            }
        }
    }

    private companion object {
        const val WILDCARD = "*/*"
        const val TYPE_WILDCARD_SUFFIX = "/*"
        const val TYPE_SEPARATOR = "/"
    }
}
