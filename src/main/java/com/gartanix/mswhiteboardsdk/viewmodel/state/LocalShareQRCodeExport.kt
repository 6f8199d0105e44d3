/*
 * Holds a share type and page list for the local view model and passes both unchanged to its share
 * exporter when execute runs.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswhiteboardsdk.interfaces.ShareOperationResult

/**
 * 本地白板二维码分享导出任务。
 */
internal class LocalShareQRCodeExport(
    private val viewModel: WhiteboardLocalViewModel,
    private val type: Int,
    private val pages: List<MSPage>,
) {
    suspend fun execute(): ShareOperationResult = viewModel.shareExporter.exportAndUpload(type, pages)
}
