package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * Filter that decides whether a file reference is accepted.
 */
fun interface MSFileFilter {
    /**
     * Returns true iff [file] is accepted by this filter.
     */
    fun accepts(file: MSFileReference): Boolean
}
