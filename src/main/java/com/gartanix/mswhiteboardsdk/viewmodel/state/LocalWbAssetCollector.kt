/*
 * Collects the assets referenced by one captured .wb snapshot through the local view model's
 * service.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbCaptureBundle
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot

/**
 * 本地 `.wb` 附件采集任务。
 */
internal class LocalWbAssetCollector(
    private val viewModel: WhiteboardLocalViewModel,
    private val snapshot: MSWbSnapshot,
) {
    /**
     * The page manager is read from the view model when execute runs, not when the task is built.
     */
    suspend fun execute(): MSWbCaptureBundle = viewModel.localWbService.collectAssets(snapshot, viewModel.pageManager)
}
