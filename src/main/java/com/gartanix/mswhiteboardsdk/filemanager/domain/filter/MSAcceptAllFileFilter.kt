/*
 * Singleton filter that passes directories and files alike, which the category factory returns
 * as-is for ALL.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/** Filter that accepts every file. */
object MSAcceptAllFileFilter : MSFileFilter {
    override fun accepts(file: MSFileReference): Boolean = true
}
