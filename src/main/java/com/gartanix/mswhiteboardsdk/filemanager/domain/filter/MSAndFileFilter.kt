package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/** Filter that accepts files matched by every child filter. */
class MSAndFileFilter(private vararg val filters: MSFileFilter) : MSFileFilter {
    /**
     * With no child filters, all() returns true, so every file passes.
     */
    override fun accepts(file: MSFileReference): Boolean = filters.all { it.accepts(file) }
}
