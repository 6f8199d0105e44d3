package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * Filter that accepts files whose known size does not exceed [maxBytes].
 *
 * Directories and files whose size is unknown are rejected.
 */
class MSMaxFileSizeFilter(private val maxBytes: Long) : MSFileFilter {
    init {
        // Zero is allowed and still accepts files of size 0.
        require(maxBytes >= 0) { "Maximum file size cannot be negative" }
    }

    override fun accepts(file: MSFileReference): Boolean {
        if (file.isDirectory) return false
        // An unknown size is rejected, not assumed to fit.
        val size = file.size ?: return false
        return size <= maxBytes
    }
}
