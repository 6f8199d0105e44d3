/*
 * Accepts only non-directory files whose normalizedExtension is in a set built from the given
 * extensions.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/** Accepts files whose normalized extension matches the accepted set. */
class MSExtensionFileFilter(extensions: Collection<String>) : MSFileFilter {
    /**
     * Each entry is trimmed, stripped of one leading dot and lowercased, so " .PNG " becomes png;
     * blank entries are dropped, so an empty list rejects every file.
     */
    private val acceptedExtensions = extensions.asSequence()
        .map { it.trim().removePrefix(".").lowercase() }
        .filter { it.isNotEmpty() }
        .toSet()

    override fun accepts(file: MSFileReference): Boolean =
        !file.isDirectory && file.normalizedExtension in acceptedExtensions
}
