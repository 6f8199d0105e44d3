/*
 * Describes a file write: the target directory and file name, an optional required extension, the
 * content to write, and a conflict policy that defaults to ASK.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent

data class MSSafeWriteFileRequest(
    val directory: MSFileReference,
    val fileName: String,
    val requiredExtension: String? = null,
    val content: MSFileWriteContent,
    val conflictPolicy: MSConflictPolicy = MSConflictPolicy.ASK,
)
