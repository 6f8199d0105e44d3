/*
 * Defers a save into a callback. The returned lambda captures the dialog, the request, the
 * exporter and the optional onSaved. It hands them to the fragment's performLocalWhiteboardSave
 * only when invoked.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialog
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardFileExporter
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveRequest

private fun localWbSaveCallback(
    fragment: WhiteboardLocalFragment,
    dialog: LocalWhiteboardSaveDialog,
    request: LocalWhiteboardSaveRequest,
    exporter: LocalWhiteboardFileExporter,
    onSaved: (() -> Unit)?
): () -> Unit = {
    fragment.performLocalWhiteboardSave(dialog, request, exporter, onSaved)
}
