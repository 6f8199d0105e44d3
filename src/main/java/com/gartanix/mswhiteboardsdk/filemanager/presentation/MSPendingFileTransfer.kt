/*
 * Holds the files picked for a pending transfer and whether that transfer is a move.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

data class MSPendingFileTransfer(val sources: List<MSFileReference>, val isMove: Boolean)
