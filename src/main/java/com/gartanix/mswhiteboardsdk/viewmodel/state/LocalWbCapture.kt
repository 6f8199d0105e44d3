/*
 * Captures the local board into a .wb snapshot and pairs it with the view model's revision number,
 * after ending any active gesture.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbDocumentState

/**
 * 本地 `.wb` 快照采集任务。
 */
internal class LocalWbCapture(
    private val viewModel: WhiteboardLocalViewModel,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val currentState: MSLocalWbDocumentState,
) {
    suspend fun execute(): Pair<Long, MSWbSnapshot> {
        // Runs before capture so that no gesture is in progress while the pages are read.
        viewModel.stopActiveGesture()
        // The left side of to is evaluated first, so the revision is read before capture starts;
        // the document id comes from the state given at construction.
        return viewModel.localWbRevision to viewModel.localWbService.capture(
            viewModel.pageManager,
            canvasWidth,
            canvasHeight,
            currentState.documentId,
        )
    }
}
