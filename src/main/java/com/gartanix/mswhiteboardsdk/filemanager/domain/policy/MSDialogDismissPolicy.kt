/*
 * Decides whether the file-manager dialog may close, and only browsing and searching allow it.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

class MSDialogDismissPolicy {
    fun canDismiss(state: MSFileManagerInteractionState): Boolean {
        // There is no else branch, so a new interaction state fails to compile until it is placed
        // in one of these groups.
        return when (state) {
            MSFileManagerInteractionState.BROWSING,
            MSFileManagerInteractionState.SEARCHING -> true
            MSFileManagerInteractionState.EDITING_NAME,
            MSFileManagerInteractionState.CONFIRMING,
            MSFileManagerInteractionState.OPERATING -> false
        }
    }
}
