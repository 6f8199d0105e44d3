/*
 * Runs one local whiteboard save as a suspend sequence. It waits, optionally prepares a source
 * save through the view model, exports the pages, and then reports the outcome through the dialog
 * and fragment messages. Only SOURCE requests call prepareLocalWbSave, and a Busy or Failure there
 * returns before export. Every non-success path calls setSaving(false) and leaves the dialog
 * undismissed, while success dismisses it.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialog
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardExportResult
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardFileExporter
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveAction
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveRequest
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveType
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbOperationResult
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedSave
import kotlinx.coroutines.delay

internal suspend fun saveLocalWhiteboard(
    request: LocalWhiteboardSaveRequest,
    fragment: WhiteboardLocalFragment,
    canvasWidth: Int,
    canvasHeight: Int,
    dialog: LocalWhiteboardSaveDialog,
    exporter: LocalWhiteboardFileExporter,
    onSaved: (() -> Unit)?
) {
    // Waits before any work. If the coroutine is cancelled during this wait, the save ends with
    // nothing prepared or exported.
    delay(LOCAL_WB_LOADING_FRAME_DELAY_MS)
    // preparedSave stays null for non-SOURCE types, so export runs without a prepared save and
    // completeLocalWbSave is later skipped.
    val preparedSave: MSLocalWbPreparedSave? = if (request.type == LocalWhiteboardSaveType.SOURCE) {
        // Preparation uses the passed canvas size. A Success value is cast to
        // MSLocalWbPreparedSave, and a result outside the handled cases yields null, so export
        // still proceeds.
        when (val prepared = fragment.mViewModel.prepareLocalWbSave(canvasWidth, canvasHeight)) {
            is MSLocalWbOperationResult.Success -> prepared.value as MSLocalWbPreparedSave
            // Returning here skips export entirely, so the user has to start the save again.
            MSLocalWbOperationResult.Busy -> {
                dialog.setSaving(false)
                fragment.showLocalWbMessage(
                    fragment.getString(R.string.local_whiteboard_operation_busy)
                )
                return
            }

            is MSLocalWbOperationResult.Failure -> {
                Log.e(fragment.TAG, "Unable to prepare local .wb save", prepared.cause)
                dialog.setSaving(false)
                fragment.showLocalWbMessage(
                    fragment.getString(R.string.local_whiteboard_save_failed)
                )
                return
            }

            else -> null
        }
    } else {
        null
    }
    // Exports a copy of the current page list, taken with toList, together with the prepared save,
    // which may be null.
    val exportResult = exporter.export(
        request,
        fragment.mViewModel.pageManager.pages.toList(),
        preparedSave
    )
    when (exportResult) {
        is LocalWhiteboardExportResult.Success -> {
            val sourceReference = exportResult.sourceReference
            // Completion runs only when a source save was prepared and the exporter returned a
            // reference. A success without a reference leaves the prepared save uncompleted.
            if (preparedSave != null && sourceReference != null) {
                fragment.mViewModel.completeLocalWbSave(preparedSave, sourceReference)
            }
            dialog.dismissAfterSave()
            fragment.showLocalWbMessage(
                fragment.getString(R.string.local_whiteboard_save_success)
            )
            // For SAVE_AND_EXIT, the success message is held for LOCAL_WB_MESSAGE_DURATION_MS and
            // dismissed before onSaved runs.
            if (request.action == LocalWhiteboardSaveAction.SAVE_AND_EXIT) {
                delay(LOCAL_WB_MESSAGE_DURATION_MS)
                fragment.dismissLocalWbMessage()
            }
            // onSaved is optional and runs only on the success path.
            onSaved?.invoke()
        }

        // Duplicate and InvalidFileName keep the dialog with saving cleared, so a different name
        // can be tried.
        LocalWhiteboardExportResult.Duplicate -> {
            dialog.setSaving(false)
            fragment.showLocalWbMessage(
                fragment.getString(R.string.local_save_duplicate_name)
            )
        }

        LocalWhiteboardExportResult.InvalidFileName -> {
            dialog.setSaving(false)
            fragment.showLocalWbMessage(
                fragment.getString(R.string.local_save_invalid_name)
            )
        }

        is LocalWhiteboardExportResult.Failure -> {
            Log.e(fragment.TAG, "Local whiteboard export failed", exportResult.cause)
            dialog.setSaving(false)
            fragment.showLocalWbMessage(
                fragment.getString(R.string.local_whiteboard_save_failed)
            )
        }
    }
}
