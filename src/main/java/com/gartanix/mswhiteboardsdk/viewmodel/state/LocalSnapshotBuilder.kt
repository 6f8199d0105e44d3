/*
 * Defers building page image snapshots for the local view model; execute simply delegates to its
 * buildSnapshots.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswhiteboardsdk.bean.SnapshotModel

/**
 * 本地白板页面图片快照导出任务。
 */
internal class LocalSnapshotBuilder(
    private val viewModel: WhiteboardLocalViewModel,
) {
    suspend fun execute(): ArrayList<SnapshotModel> = viewModel.buildSnapshots()
}
