package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * Keeps directories visible for filters that are meant for file categories.
 *
 * Directories are always accepted; other files are decided by [delegate].
 */
class MSDirectoryAlwaysVisibleFilter(
    private val delegate: MSFileFilter
) : MSFileFilter {
    /**
     * Directories short-circuit here, so the delegate is never asked about them.
     */
    override fun accepts(file: MSFileReference): Boolean =
        file.isDirectory || delegate.accepts(file)
}
