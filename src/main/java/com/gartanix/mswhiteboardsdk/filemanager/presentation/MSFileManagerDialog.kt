/*
 * Its only kind, Overwrite, holds the transfer that is waiting for the user's answer.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

/**
 * A confirmation the dialog is showing over the listing.
 */
sealed interface MSFileManagerDialog {
    data class Overwrite(val transfer: MSOverwriteTransfer) : MSFileManagerDialog
}
