/*
 * Picks the first usable local file from a list of asset references and describes it with a
 * checked extension and a MIME type. resolve walks the references in order, turns each into a File
 * through toFileOrNull, and stops at the first readable regular file; mimeType maps the extension
 * it settles on.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

import java.io.File
import java.net.URI
import java.util.Locale

class MSWbFileAssetSourceResolver : MSWbAssetSourceResolver {
    override fun resolve(references: List<String>): MSWbResolvedAssetSource? {
        references.asSequence()
            .filter { reference -> reference.isNotBlank() }
            .forEach { reference ->
                val file = reference.toFileOrNull()
                // Missing files, directories and unreadable files fall through to the next
                // reference.
                if (file?.isFile == true && file.canRead()) {
                    // An extension outside the pattern, such as an empty one or one longer than
                    // ten characters, becomes bin, which maps to application/octet-stream.
                    val extension = file.extension.lowercase(Locale.ROOT)
                        .takeIf { value -> EXTENSION_PATTERN.matches(value) }
                        ?: "bin"
                    return MSWbResolvedAssetSource(
                        file = file,
                        mimeType = mimeType(extension),
                        extension = extension,
                        sourceReference = reference,
                    )
                }
            }
        // Reached for an empty list, all-blank entries, or when no reference resolves.
        return null
    }

    // Accepts file: URIs and plain paths; references with any other scheme are skipped.
    private fun String.toFileOrNull(): File? =
        runCatching {
            when {
                // A malformed file URI throws here, and runCatching turns that into null instead
                // of aborting the search.
                startsWith("file:", ignoreCase = true) -> File(URI(this))
                contains("://") -> null
                else -> File(this)
            }
        }.getOrNull()

    private fun mimeType(extension: String): String =
        when (extension) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            else -> "application/octet-stream"
        }

    companion object {
        private val EXTENSION_PATTERN = Regex("[a-z0-9]{1,10}")
    }
}
