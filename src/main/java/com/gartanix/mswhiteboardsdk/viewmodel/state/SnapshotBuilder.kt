/*
 * Defers page image snapshot loading for the online view model; execute delegates to
 * loadSnapshotsInBackground.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswhiteboardsdk.bean.SnapshotModel

/**
 * 在线白板页面图片快照导出任务。
 */
internal class SnapshotBuilder(
    private val viewModel: WhiteboardViewModel,
) {
    suspend fun execute(): ArrayList<SnapshotModel> = viewModel.loadSnapshotsInBackground()
}
