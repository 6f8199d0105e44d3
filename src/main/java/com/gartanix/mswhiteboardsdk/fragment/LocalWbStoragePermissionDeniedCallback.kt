/*
 * Builds the callback for a denied storage permission. It clears the dialog's saving state first,
 * then shows the fragment's localized denial message.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialog

private fun localWbStoragePermissionDeniedCallback(
    dialog: LocalWhiteboardSaveDialog,
    fragment: WhiteboardLocalFragment
): () -> Unit = {
    dialog.setSaving(false)
    fragment.showLocalWbMessage(
        fragment.getString(R.string.local_save_storage_permission_denied)
    )
}
