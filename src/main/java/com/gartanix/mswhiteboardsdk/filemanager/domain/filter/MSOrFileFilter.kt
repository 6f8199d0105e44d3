package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/** Filter that accepts files matched by at least one child filter. */
class MSOrFileFilter(private vararg val filters: MSFileFilter) : MSFileFilter {
    /**
     * With no child filters, any() returns false, so nothing passes.
     */
    override fun accepts(file: MSFileReference): Boolean = filters.any { it.accepts(file) }
}
