package com.gartanix.mswhiteboardsdk.localfile.session

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * The open `.wb` document: its id and file once saved or opened, unsaved edits, a save or open
 * running.
 */
data class MSLocalWbDocumentState(
    val documentId: String? = null,
    val file: MSFileReference? = null,
    val isDirty: Boolean = false,
    val isBusy: Boolean = false
)
