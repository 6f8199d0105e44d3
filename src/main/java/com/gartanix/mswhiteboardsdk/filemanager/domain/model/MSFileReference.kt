/*
 * Describes one file or directory; the computed properties are derived from the stored fields on
 * each read. For example, an extension of "PDF" gives normalizedExtension "pdf", and Locale.ROOT
 * keeps the lowercasing free of device-locale rules.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.model

import java.util.Locale

/**
 * One file or directory as seen by the file manager.
 */
data class MSFileReference(
    val id: String,
    val locator: MSStorageLocator,
    val name: String,
    val mimeType: String?,
    val extension: String?,
    val isDirectory: Boolean,
    val size: Long?,
    val lastModified: Long?,
    val canRead: Boolean,
    val canWrite: Boolean,
    val storageLocationId: String = ""
) {
    /** Identity kept across listings of the same item. */
    val stableId: String get() = id

    val displayName: String get() = name

    /** The extension in lower case, without a dot. */
    val normalizedExtension: String? get() = extension?.lowercase(Locale.ROOT)
}
