/*
 * Interaction phases of the file manager; MSDialogDismissPolicy allows dismissal only in BROWSING
 * and SEARCHING.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

enum class MSFileManagerInteractionState {
    BROWSING,
    SEARCHING,
    EDITING_NAME,
    CONFIRMING,
    OPERATING
}
